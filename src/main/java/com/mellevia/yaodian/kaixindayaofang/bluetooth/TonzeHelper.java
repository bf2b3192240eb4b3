/*
 * Drives one Bluetooth LE link to the meter, from finding it to tearing it down, and turns each
 * notified packet into a listener call. initBluetooth checks for an adapter and LE support, then
 * starts a five-second scan. The first advert bearing the meter's name stops the scan and opens a
 * GATT link. Its callbacks discover the service and switch on notifications by writing the CCCD,
 * and only then report connectResult(true). From then on dispatch decodes every packet, while
 * startMeter and getPower write one-byte commands. The gatt field marks the live link: lost and
 * destroyBLE both clear it, and only a link it still names is reported as dropped.
 */
package com.mellevia.yaodian.kaixindayaofang.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Finds, links and talks to the blood pressure meter over Bluetooth LE.
 *
 * The meter's protocol: it advertises the name {@link #METER_NAME}; its service {@link #SERVICE}
 * has a characteristic {@link #NOTIFY} that notifies packets and a characteristic {@link #WRITE}
 * that takes one-byte commands: {@link #CMD_START} starts a measurement, {@link #CMD_POWER} asks
 * for the battery. A packet's first byte is its type; pressures are two bytes, high byte first:
 * <pre>
 * 0x01 heartbeat(0/1) pressure(2)             live cuff pressure
 * 0x02 hasHeartRate(0/1) high(2) low(2) rate  final reading
 * 0x03 percent                                battery
 * 0x04 code                                   error
 * 0x05                                        meter switching off
 * </pre>
 * Anything else, or a packet shorter than its type needs, is passed on as other data.
 */
public class TonzeHelper {

    public static final String METER_NAME = "BP-METER";
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte CMD_START = (byte) 0xA1;
    public static final byte CMD_POWER = (byte) 0xA2;

    public interface ITonzeBLEListener {
        void notSupportBLE();

        void notFoundDevices();

        void startScan();

        void matchResult(int result);

        void connectResult(boolean connected);

        void powerValue(int percent);

        void meterProcessData(MeterProcessData meterProcessData);

        void meterResultData(MeterResultData meterResultData);

        void meterErrorData(String msg);

        void meterOtherData(String msg);

        void meterClose();
    }

    private final Context context;
    private final ITonzeBLEListener listener;
    /**
     * The scan timeout is posted to the main thread; stopScanLeDevice removes it, so a pending
     * timeout is dropped once a match stops the scan or a new scan begins.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    /**
     * The link in use, or null before a match and after lost or destroyBLE; lost compares against
     * it to tell the current link from an ended one.
     */
    private BluetoothGatt gatt;
    /**
     * True only between startScan and the matching stopScan. It keeps stopScan from running twice
     * and makes onScanResult ignore adverts that arrive after the scan ended.
     */
    private boolean scanning;

    public TonzeHelper(Context context, ITonzeBLEListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void initBluetooth() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter found = manager == null ? null : manager.getAdapter();
        // A missing adapter and a device without the LE feature both end here with notSupportBLE,
        // and adapter is left as it was.
        if (found == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            listener.notSupportBLE();
            return;
        }
        adapter = found;
        scanLeDevice(5000);
    }

    public void scanLeDevice(long ms) {
        // Stopping first keeps at most one scan running and restarts the timeout from now, not
        // from an earlier scan.
        stopScanLeDevice();
        // No scanner while Bluetooth is off.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.notSupportBLE();
            return;
        }
        listener.startScan();
        scanning = true;
        scanner.startScan(scanCallback);
        // With initBluetooth's 5000, the timeout reports no meter five seconds from here unless a
        // match or stopScanLeDevice removes it first.
        handler.postDelayed(scanTimeout, ms);
    }

    public void stopScanLeDevice() {
        handler.removeCallbacks(scanTimeout);
        if (scanning) {
            scanning = false;
            scanner.stopScan(scanCallback);
        }
    }

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScanLeDevice();
            listener.notFoundDevices();
            // 2 reports that no meter was matched; onScanResult sends 1 on a match.
            listener.matchResult(2);
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Matches by advertised name alone; getName() can return null, and
            // METER_NAME.equals(null) is simply false.
            if (scanning && METER_NAME.equals(device.getName())) {
                // Stopping the scan also cancels the timeout and clears scanning, so only the
                // first matching advert opens a link.
                stopScanLeDevice();
                listener.matchResult(1);
                // autoConnect false asks for a direct connection now; the returned object is kept
                // so lost can recognise callbacks for this link.
                gatt = device.connectGatt(context, false, gattCallback);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Any failing status or any state other than connected, including a later disconnect,
            // drops the link through lost.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else {
                lost(g);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY);
            // A missing service or characteristic, or a refused local notification switch, counts
            // as a failed link.
            if (notify == null || !g.setCharacteristicNotification(notify, true)) {
                lost(g);
                return;
            }
            // Enabling notification locally does not make the meter send; the CCCD write asks the
            // meter itself to notify, and its outcome arrives in onDescriptorWrite.
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The link is reported as connected only here, after the CCCD write, so
            // connectResult(true) means packets can flow.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listener.connectResult(true);
            } else {
                lost(g);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Each notified value is decoded as one whole packet; dispatch is static and
            // package-visible, so it takes any byte array.
            dispatch(characteristic.getValue(), listener);
        }
    };

    private void lost(BluetoothGatt g) {
        // The callback's own object is closed whether or not it is still the current link.
        g.close();
        // A link that destroyBLE ended is not reported.
        if (gatt == g) {
            gatt = null;
            listener.connectResult(false);
        }
    }

    /** Hands one packet from the meter to the listener, by the protocol above. */
    static void dispatch(byte[] v, ITonzeBLEListener listener) {
        // v[0] is a signed byte, so a type of 0x80 or above comes out negative and, like an empty
        // packet, falls through to other data.
        int type = v.length == 0 ? -1 : v[0];
        // Each branch checks the length its fields need. 0x01 reads bytes 1 to 3, so 01 01 00 64
        // gives heartbeat true and pressure 100, while a three-byte 0x01 packet goes to other data
        // as hex.
        if (type == 0x01 && v.length >= 4) {
            listener.meterProcessData(new MeterProcessData(v[1] != 0, word(v, 2)));
        } else if (type == 0x02 && v.length >= 7) {
            // For 02 00 00 80 00 52 00 the word at offset 2 is 128, the one at offset 4 is 82 and
            // the rate is 0. & 0xFF reads the rate as 0 to 255 rather than as a signed byte.
            listener.meterResultData(new MeterResultData(v[1] != 0, word(v, 4), word(v, 2), v[6] & 0xFF));
        } else if (type == 0x03 && v.length >= 2) {
            listener.powerValue(v[1] & 0xFF);
        } else if (type == 0x04 && v.length >= 2) {
            // The error code is read unsigned and prefixed with E, so code 3 reaches the listener
            // as E3.
            listener.meterErrorData("E" + (v[1] & 0xFF));
        } else if (type == 0x05) {
            // Type 0x05 carries no payload, so it matches at any length.
            listener.meterClose();
        } else {
            // Other data is the whole packet as upper-case hex, two digits a byte, so 06 FF
            // becomes 06FF.
            StringBuilder text = new StringBuilder();
            for (byte b : v) {
                text.append(String.format("%02X", b));
            }
            listener.meterOtherData(text.toString());
        }
    }

    private static int word(byte[] v, int at) {
        // Big-endian and unsigned: bytes 0x01 0x2C give 256 + 44 = 300. Without & 0xFF a byte such
        // as 0x80 would sign-extend and spoil the sum.
        return (v[at] & 0xFF) << 8 | (v[at + 1] & 0xFF);
    }

    public void startMeter() {
        write(CMD_START);
    }

    public void getPower() {
        write(CMD_POWER);
    }

    private void write(byte command) {
        // Without a link, or before discovery has found the service, the command is dropped
        // silently.
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE);
        // Every command is a single byte; any answer comes back as a notification through
        // dispatch.
        characteristic.setValue(new byte[]{command});
        gatt.writeCharacteristic(characteristic);
    }

    public void destroyBLE() {
        // Stopping the scan and its timeout first means no not-found report or new link follows
        // teardown.
        stopScanLeDevice();
        BluetoothGatt g = gatt;
        // Clearing gatt before disconnect is what keeps lost silent for this link; cleared
        // afterwards, the disconnect callback could still find it current and report a loss.
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }
}
