/*
 * On comeIntoRange it reports its device to the app's scans, adds the meter's service to the app's
 * newest link and wraps the app's callback so each write is answered. A power command gets a
 * battery packet, and a start command gets timed pressure packets ending in the result. send,
 * error and switchOff need comeIntoRange to have run first.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.mellevia.yaodian.kaixindayaofang.bluetooth.TonzeHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bluetooth LE blood pressure meter (and the phone's Bluetooth under it), speaking
 * TonzeHelper's protocol through Robolectric's Bluetooth shadows. Its packets come on the main
 * looper, one every 100 ms of looper time.
 */
public class MeterStandIn {

    public static final String ADDRESS = "00:11:22:33:AA:BB";
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int battery;
    private int high, low, heartRate;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public MeterStandIn(int battery) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(TonzeHelper.METER_NAME);
        this.battery = battery;
    }

    /** The reading that the next start command ends with; a heart rate of 0 is none measured. */
    public void setReading(int high, int low, int heartRate) {
        this.high = high;
        this.low = low;
        this.heartRate = heartRate;
    }

    /** Shows itself to the app's running scans, and accepts the link the app then asks for. */
    public void comeIntoRange() {
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.isEmpty() || gatts.get(gatts.size() - 1) == gatt) {
            return;
        }
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(TonzeHelper.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(TonzeHelper.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(TonzeHelper.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(TonzeHelper.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        app = shadowOf(gatt).getGattCallback();
        // The meter hears what the app writes, after the app has been told of the write.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                answer(characteristic.getValue()[0]);
            }
        });
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    private void answer(byte command) {
        if (command == TonzeHelper.CMD_POWER) {
            later(0, 0x03, battery);
        } else if (command == TonzeHelper.CMD_START) {
            // The cuff fills to 30 past the high pressure, then lets out down to the low one.
            int at = 0;
            for (int p = 0; p <= high + 30; p += 30) {
                later(at++, 0x01, 0, p >> 8, p & 0xFF);
            }
            for (int p = high + 30; p >= low; p -= 10) {
                later(at++, 0x01, 1, p >> 8, p & 0xFF);
            }
            later(at, 0x02, heartRate > 0 ? 1 : 0, high >> 8, high & 0xFF, low >> 8, low & 0xFF, heartRate);
        }
    }

    private void later(int step, int... packet) {
        handler.postDelayed(() -> send(packet), 100L * (step + 1));
    }

    /** Notifies one packet to the linked app. */
    public void send(int... packet) {
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            bytes[i] = (byte) packet[i];
        }
        notify.setValue(bytes);
        app.onCharacteristicChanged(gatt, notify, bytes);
    }

    public void error(int code) {
        send(0x04, code);
    }

    /** Says it is switching off, then drops the link. */
    public void switchOff() {
        send(0x05);
        handler.removeCallbacksAndMessages(null);
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }
}
