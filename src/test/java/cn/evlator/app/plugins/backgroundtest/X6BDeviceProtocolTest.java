/*
 * Checks X6BDeviceProtocol's byte-level rules: how commands are built with BCD values and a
 * checksum, how incoming data is classed as partial or complete for the types expected, how
 * fixed-length answers are read and rejected, and which device types the factory accepts. The
 * bytes and frame helpers build inputs from int literals, so values such as 0xFF can be written
 * without casts.
 */
package cn.evlator.app.plugins.backgroundtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class X6BDeviceProtocolTest {
    private final X6BDeviceProtocol protocol = new X6BDeviceProtocol();

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0xFF becomes -1 and 0x100 becomes 0.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** A 16-byte frame: the given leading bytes, then zeros. */
    private static byte[] frame(int... leading) {
        byte[] frame = new byte[16];
        // The leading values are copied to the start of the frame and the rest stays zero; more
        // than 16 values would overflow the array.
        System.arraycopy(bytes(leading), 0, frame, 0, leading.length);
        return frame;
    }

    @Test
    public void commandsAreBcdFramesWithAChecksum() {
        byte[] command = protocol.getCommand(0x53, 1, 0, 0, 26, 12, 31, 23, 59, 7);
        // Each decimal value becomes one BCD byte (26 becomes 0x26, 31 becomes 0x31), and zeros
        // fill the frame up to byte 15. Byte 16 is the low byte of the sum of the first 15:
        // 0x53+0x01+0x26+0x12+0x31+0x23+0x59+0x07 = 0x140, so 0x40.
        assertEquals("53010000261231235907000000000040", protocol.bytesToHexString(command));

        byte[] outOfRange = protocol.getCommand(0x55, 100, -1, 42);
        // Values outside 0 to 99 (here 100 and -1) become 0x00, while 42 becomes 0x42; the
        // checksum is 0x55+0x42 = 0x97.
        assertArrayEquals(bytes(0x55, 0x00, 0x00, 0x42, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x97), outOfRange);

        // A command code that does not fit in one byte is refused.
        assertThrows(IllegalArgumentException.class, () -> protocol.getCommand(0x100));
        assertEquals("null", protocol.bytesToHexString(null));
    }

    @Test
    public void parsingTellsCompleteAnswersFromPartialOnes() {
        Set<Integer> battery = Collections.singleton(0x13);
        // A frame whose type is not among the expected ones gets a null type.
        assertNull(protocol.parseBluetoothData(frame(0x13), Collections.singleton(0x55)).type);
        assertTrue(protocol.parseBluetoothData(frame(0x13, 50), battery).isEnd);
        // Two bytes of an expected fixed-length type are recognised by type but not treated as
        // complete until all 16 bytes have arrived.
        DeviceProtocol.ParseResult shortFixed = protocol.parseBluetoothData(bytes(0x13, 50), battery);
        assertEquals(Integer.valueOf(0x13), shortFixed.type);
        assertFalse(shortFixed.isEnd);

        Set<Integer> heartRate = Collections.singleton(0x55);
        // A 10-byte record whose BCD time bytes 26 12 02 08 30 15 read as 2026-12-02 08:30:15,
        // checked below in the default zone.
        byte[] record = bytes(0x55, 0x00, 0x01, 0x26, 0x12, 0x02, 0x08, 0x30, 0x15, 0x48);
        DeviceProtocol.ParseResult partial = protocol.parseBluetoothData(record, heartRate);
        assertFalse(partial.isEnd);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(partial.timestamp);
        assertEquals(2026, time.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, time.get(Calendar.MONTH));
        assertEquals(8, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, time.get(Calendar.SECOND));

        byte[] withEnd = bytes(0x55, 0x00, 0x01, 0x26, 0x12, 0x02, 0x08, 0x30, 0x15, 0x48, 0x55, 0xFF);
        // A record followed by the type byte and 0xFF is complete, and so is the two-byte marker
        // on its own.
        assertTrue(protocol.parseBluetoothData(withEnd, heartRate).isEnd);
        assertTrue(protocol.parseBluetoothData(bytes(0x55, 0xFF), heartRate).isEnd);
    }

    @Test
    public void fixedAnswersAreReadAndCheckedForLengthAndCommand() {
        // The battery level is the byte after the 0x13 command, read from a full 16-byte frame.
        assertEquals(87, X6BDeviceProtocol.parseBatteryResponse(frame(0x13, 87)));
        assertEquals("C0:11:22:33:44:55",
                X6BDeviceProtocol.parseMacAddressResponse(frame(0x22, 0xC0, 0x11, 0x22, 0x33, 0x44, 0x55)));
        assertEquals("2026-12-31 23:59:07",
                X6BDeviceProtocol.parseCurrentTime(frame(0x41, 0x26, 0x12, 0x31, 0x23, 0x59, 0x07)));

        // A frame that is too short, or whose first byte is the wrong command, is refused rather
        // than read.
        assertThrows(IllegalArgumentException.class, () -> X6BDeviceProtocol.parseBatteryResponse(bytes(0x13, 87)));
        assertThrows(IllegalArgumentException.class, () -> X6BDeviceProtocol.parseMacAddressResponse(frame(0x13)));
        assertThrows(IllegalArgumentException.class, () -> X6BDeviceProtocol.parseCurrentTime(frame(0x22)));
    }

    @Test
    public void theFactoryServesX6AndX3Only() {
        assertTrue(DeviceProtocolFactory.getProtocol("X6") instanceof X6BDeviceProtocol);
        assertTrue(DeviceProtocolFactory.getProtocol("X3") instanceof X6BDeviceProtocol);
        assertThrows(IllegalArgumentException.class, () -> DeviceProtocolFactory.getProtocol("X9"));
        // A null type is refused with the same exception as an unknown one.
        assertThrows(IllegalArgumentException.class, () -> DeviceProtocolFactory.getProtocol(null));
    }
}
