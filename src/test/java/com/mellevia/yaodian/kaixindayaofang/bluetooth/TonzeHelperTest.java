/*
 * Checks how TonzeHelper.dispatch parses single notification packets. heard() turns ints into
 * bytes and passes a dynamic proxy as the listener, which records each callback as its method name
 * and argument, with the two data objects flattened to slash-joined fields. In the expected
 * strings 0x01 0x22 reads as 290 and 0x01 0x04 as 260, high byte first. Packets too short for
 * their type, or of an unknown type, come back hex-printed through meterOtherData.
 */
package com.mellevia.yaodian.kaixindayaofang.bluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class TonzeHelperTest {

    /** What one packet makes the helper tell its listener. */
    private static String heard(int... packet) {
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            // The cast keeps the low 8 bits, so 0xFF becomes byte -1 yet is expected back as FF.
            bytes[i] = (byte) packet[i];
        }
        List<String> calls = new ArrayList<>();
        TonzeHelper.dispatch(bytes, (TonzeHelper.ITonzeBLEListener) Proxy.newProxyInstance(
                TonzeHelper.class.getClassLoader(), new Class<?>[]{TonzeHelper.ITonzeBLEListener.class}, (proxy, method, args) -> {
                    // Listener methods without parameters get null args, hence the trailing space
                    // in "meterClose ".
                    Object arg = args == null ? "" : args[0];
                    if (arg instanceof MeterProcessData) {
                        MeterProcessData d = (MeterProcessData) arg;
                        arg = d.isHasHeartBeat() + "/" + d.getPressureValue();
                    } else if (arg instanceof MeterResultData) {
                        MeterResultData d = (MeterResultData) arg;
                        arg = d.isHasHeartRate() + "/" + d.getHighPressure() + "/" + d.getLowPressure() + "/" + d.getHeartRate();
                    }
                    calls.add(method.getName() + " " + arg);
                    return null;
                }));
        return String.join(", ", calls);
    }

    @Test
    public void packetsAreParsedByType() {
        assertEquals("meterProcessData true/290", heard(0x01, 1, 0x01, 0x22));
        assertEquals("meterResultData false/260/95/0", heard(0x02, 0, 0x01, 0x04, 0x00, 95, 0));
        assertEquals("meterResultData true/120/80/200", heard(0x02, 1, 0, 120, 0, 80, 200));
        assertEquals("powerValue 100", heard(0x03, 100));
        assertEquals("meterErrorData E2", heard(0x04, 2));
        assertEquals("meterClose ", heard(0x05));
        assertEquals("meterOtherData 0101", heard(0x01, 1));
        assertEquals("meterOtherData 09FF", heard(0x09, 0xFF));
        assertEquals("meterOtherData ", heard());
    }
}
