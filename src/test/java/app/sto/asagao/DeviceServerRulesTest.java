/*
 * Checks two DeviceServer helpers without a device: the Modbus CRC of its query frames and the
 * byte decoding of CalDouble.
 */
package app.sto.asagao;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class DeviceServerRulesTest {

    @Test
    public void crc16FillsTheQueryFramesLowByteFirst() {
        DeviceServer server = new DeviceServer();
        for (byte[] frame : new byte[][]{server.selectinfo, server.selectset}) {
            byte[] copy = Arrays.copyOf(frame, 8);
            // Zeroing the CRC bytes and recomputing over the first six bytes must rebuild the
            // stored frame, low byte at 6.
            copy[6] = copy[7] = 0;
            DeviceServer.crc16(6, copy);
            assertArrayEquals(frame, copy);
        }
    }

    @Test
    public void calDoubleReadsSignedAndUnsignedValues() {
        DeviceServer server = new DeviceServer();
        int[] two = {0, 0xFF, 0x9C};
        // 0xFF9C is -100 signed or 65436 unsigned, divided by 10.
        assertEquals(-10.0, server.CalDouble(two, 1, 2, true, 10), 0);
        assertEquals(6543.6, server.CalDouble(two, 1, 2, false, 10), 1e-9);
        int[] four = {0, 0xFF, 0xFF, 0xFF, 0xFE};
        assertEquals(-2.0, server.CalDouble(four, 1, 4, true, 1), 0);
        assertEquals(4294967294.0, server.CalDouble(four, 1, 4, false, 1), 0);
    }
}
