package com.norrilin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.communication.imp.NetPort;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/** r902Command's frame parts, and the command itself over a local network port. */
public class R902CommandTest {

    private final r902Command cmd = new r902Command();

    /** A link whose address names a serial port is the one that Init keeps and Open opens. */
    @Test
    public void serialLinkGivenToInitIsOpened() throws Exception {
        try (ServerSocket port = new ServerSocket(0)) {
            cmd.Init(null, new NetPort("127.0.0.1:" + port.getLocalPort()) {
                @Override
                public String Comm_GetAddr() {
                    // Open must succeed over this link despite the serial-port name.
                    return "COM3";
                }
            });
            cmd.Open();
            cmd.Close();
        }
    }

    /** A stand-in module on a local port keeps the 20 bytes of a set frame and sends them back on a get. */
    @Test
    public void networkSettingsAreSetAndReadBack() throws Exception {
        try (ServerSocket port = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = port.accept()) {
                    byte[] settings = new byte[20];
                    // A frame is header, length and command, then the length's data bytes and 2
                    // CRC bytes.
                    for (byte[] head; (head = s.getInputStream().readNBytes(3)).length == 3; ) {
                        byte[] rest = s.getInputStream().readNBytes((head[1] & 0xFF) + 2);
                        // Command 0x17 sets; any other frame is answered as a get.
                        if (head[2] == 0x17) {
                            settings = Arrays.copyOf(rest, 20);
                        } else {
                            // Header, length, command, status 0, the settings and two CRC bytes,
                            // which GetUrlAddr does not check.
                            byte[] reply = Arrays.copyOf(new byte[] {(byte) 0xAA, 20, 0x18, 0}, 26);
                            // Settings start at byte 4, after header, length, command and status;
                            // 4 + 20 + 2 = 26.
                            System.arraycopy(settings, 0, reply, 4, 20);
                            s.getOutputStream().write(reply);
                        }
                    }
                } catch (IOException ignored) {
                }
            }).start();
            cmd.Init(null, new NetPort("127.0.0.1:" + port.getLocalPort()));
            cmd.Open();
            // The MAC is given as six dotted decimal numbers and comes back in that form.
            cmd.SetUrlAddr(new ReaderIpInfo("192.168.1.200", "0.17.34.51.68.200", "255.255.255.0",
                    "192.168.1.1", 8080));
            ReaderIpInfo got = cmd.GetUrlAddr();
            cmd.Close();
            assertEquals("192.168.1.200 255.255.255.0 192.168.1.1 0.17.34.51.68.200 8080",
                    got.IP() + " " + got.Subnet() + " " + got.GateWay() + " " + got.Mac() + " " + got.Port());
        }
    }

    /** Option bit 0x10 puts a metadata flag and metadata (here RSSI 0xC5) before the data read. */
    @Test
    public void readMemoryReplyKeepsMetadataOutOfTheData() throws Exception {
        byte[] reply = {(byte) 0xFF, 0, 0x10, 0, 1, 0, 0x02, (byte) 0xC5, 0x12, 0x34};
        r902Command.R902ReadMemOpRevData read = cmd.new R902ReadMemOpRevData(reply);
        assertArrayEquals(new byte[] {0x12, 0x34}, read.ReadData());
        assertEquals((byte) 0xC5, read.r902tm.rssi);
    }

    /** A write reply's metadata (a read count in one, a frequency in the other) follows its flag at byte 3. */
    @Test
    public void writeReplyMetadataIsParsed() throws Exception {
        // Flag 0x0001 brings a 2-byte read count.
        byte[] count = {0x10, 0, 1, 0, 0x01, 0, 7};
        assertArrayEquals(new byte[] {0, 7}, cmd.new R902WriteOpRevData(count).r902tm.tagreadcountbyte);
        // 0x0D35A4 = 13*65536 + 0x35A4 = 851968 + 13732 = 865700.
        byte[] frequency = {0x10, 0, 1, 0, 0x08, 0, 0x0D, 0x35, (byte) 0xA4};
        assertEquals(865700, cmd.new R902WriteOpRevData(frequency).frequcency);
    }

    /** Antennas 1-8 go to the low (second) byte and 9-16 to the high byte, as the module's reply has them. */
    @Test
    public void antennasGoToTheirOwnBits() {
        byte[] ants = cmd.new R902AntsUse(new int[] {9, 2}).To_CmdData();
        // Antenna 9 is bit 0 of the first byte, antenna 2 bit 1 of the second; Ants gives them
        // back in order.
        assertArrayEquals(new byte[] {0x01, 0x02}, ants);
        assertArrayEquals(new int[] {2, 9}, cmd.new R902AntsUse(ants).Ants());
    }

    /** A GPIO set command flags the pins it sets: all 16 for an output word, else the pins given. */
    @Test
    public void gpioSetCommandFlagsThePinsToSet() {
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, 0, 5}, cmd.new R902GPIO(5).To_CmdData());
        GPioPin[] pins = {new GPioPin(1, true), new GPioPin(3, false)};
        // Pins 1 and 3 are bits 0 and 2: mask 0x0005, and only pin 1 high gives 0x0001.
        assertArrayEquals(new byte[] {0, 5, 0, 1}, cmd.new R902GPIO(pins).To_CmdData());
    }
}
