/*
 * Drives RfidReader end to end over a Comm_Bluetooth link to a StandInSled that holds three tags
 * with different RSSI values. setUp builds the sled and tags before createReader connects and
 * wraps a Reader, so every test starts from a fresh sled with the same three tags and a reset
 * Common.regionId. The tests cover single and continuous inventory, region and hop-table settings,
 * power, session and profile, version and temperature queries, tag memory access, locking,
 * killing, input checks, the transceiver reset after empty reads, and firmware loading.
 * expectFailure counts a refused call as a pass only when it throws RfidReaderException.
 */
package com.honeywell.rfidservice.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static sled.Host.MAC;
import static sled.Host.connect;
import static sled.Host.waitFor;

import com.honeywell.rfidservice.Common;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import com.miderix.api.cls.Comm_Bluetooth;
import com.norrilin.ParamNames;
import com.norrilin.Reader;
import com.norrilin.ReaderType;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sled.Host;
import sled.StandInSled;
import sled.StandInTag;

/** RfidReader over a Reader made as RfidService makes it, on a link to the stand-in sled. */
@RunWith(RobolectricTestRunner.class)
public class RfidReaderTest {
    /**
     * EPC1 and EPC2 differ only in their last byte, and EPC3 is a separate code; the tests match
     * reads by these exact upper-case hex strings.
     */
    private static final String EPC1 = "E28011700000020A1B2C3D01";
    private static final String EPC2 = "E28011700000020A1B2C3D02";
    private static final String EPC3 = "300833B2DDD9014000000003";

    /**
     * Holds the firmware image file for firmwareIsLoadedThroughTheBootloader, and JUnit deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private StandInSled sled;
    private Comm_Bluetooth comm;
    private RfidReader reader;
    private StandInTag tag1;
    private StandInTag tag2;
    private StandInTag tag3;

    @Before
    public void setUp() throws Exception {
        // Reset before each test because Common.regionId is static, so a region set by an earlier
        // test would otherwise carry over.
        Common.regionId = -1;
        sled = new StandInSled(MAC, "RFID sled");
        tag1 = tag(EPC1, -40);
        tag2 = tag(EPC2, -55);
        tag3 = tag(EPC3, -61);
        // Only tag1 gets TID and user data, and the TID read in the first test expects exactly
        // these TID bytes.
        tag1.setTid("E2801170200000000A1B2C3D");
        tag1.setUser("CAFE0001");
        // createReader and the firmware test both use this same link object, and the firmware test
        // changes its parameters directly.
        comm = new Comm_Bluetooth(RuntimeEnvironment.getApplication());
        reader = createReader(0);
    }

    @After
    public void tearDown() {
        reader.release();
        sled.close();
    }

    /**
     * Adds the tag to the sled's module, so it answers inventories from then on until it is taken
     * out of the field.
     */
    private StandInTag tag(String epc, int rssi) {
        StandInTag t = new StandInTag(epc);
        t.setRssi(rssi);
        sled.module().addTag(t);
        return t;
    }

    /** As RfidService.createReader and setSilionReader do it. */
    private RfidReader createReader(int mode) throws Exception {
        connect(comm);
        comm.Comm_SetParam(ParamNames.Communication_mode, mode);
        Reader r = Reader.Create(ReaderType.AntTypeE.valueOf(1), comm);
        RfidReader rr = new RfidReader();
        // setSilionReader is private, so it is reached by reflection; invoke wraps anything it
        // throws in InvocationTargetException, which fails setUp.
        Method m = RfidReader.class.getDeclaredMethod("setSilionReader", Reader.class);
        m.setAccessible(true);
        m.invoke(rr, r);
        return rr;
    }

    /**
     * Sorting makes comparisons ignore the order in which tags are reported, while a tag reported
     * twice still shows up twice.
     */
    private static List<String> epcs(TagReadData[] trds) {
        return Arrays.stream(trds).map(TagReadData::getEpcHexStr).sorted().collect(Collectors.toList());
    }

    @Test
    public void syncReadGivesEachTagOnceWithItsReadsAndBankData() {
        // A read count above 1 with one entry per EPC shows that repeated reads of a tag are
        // merged into a single TagReadData.
        TagReadData[] trds = reader.syncRead(400);
        assertEquals(Arrays.asList(EPC1, EPC2, EPC3).stream().sorted().collect(Collectors.toList()), epcs(trds));
        for (TagReadData t : trds) {
            assertTrue(t.getReadCount() > 1);
            assertEquals(1, t.getAntenna());
        }
        // RSSI comes back exactly as set on the tag, -40 for tag1.
        assertEquals(-40, Arrays.stream(trds).filter(t -> t.getEpcHexStr().equals(EPC1)).findFirst().get().getRssi());

        // With only tag1 left in the field, the TID read can come only from the tag whose TID was
        // set in setUp.
        tag2.setInField(false);
        tag3.setInField(false);
        trds = reader.syncRead(TagAdditionData.TID_BANK, 300);
        assertEquals(1, trds.length);
        // The expected bytes are the TID hex string from setUp, two hex digits per byte.
        assertArrayEquals(new byte[] {(byte) 0xE2, (byte) 0x80, 0x11, 0x70, 0x20, 0, 0, 0, 0x0A, 0x1B, 0x2C, 0x3D},
                trds[0].getAdditionData());
    }

    @Test
    public void continuousReadStreamsTagsUntilStopped() {
        // The listener may add from another thread while the test thread polls the size, so a
        // copy-on-write list is used.
        List<TagReadData> seen = new CopyOnWriteArrayList<>();
        reader.setOnTagReadListener(trds -> seen.addAll(Arrays.asList(trds)));
        TagReadOption option = new TagReadOption();
        option.setRssi(true);
        option.setFrequency(true);
        assertTrue(reader.read(option));
        waitFor("tags", () -> seen.size() >= 6);
        assertTrue(reader.stopRead());
        int after = seen.size();
        // Once stopRead returns, no more reads may arrive, so the count must stay the same across
        // the pause.
        Host.sleep(200);
        assertEquals(after, seen.size());
        assertTrue(seen.stream().anyMatch(t -> t.getEpcHexStr().equals(EPC2) && t.getRssi() == -55));
        // setFrequency(true) asks for frequencies, and every one reported must lie between 902000
        // and 928000 inclusive.
        assertTrue(seen.stream().allMatch(t -> t.getFrequency() >= 902000 && t.getFrequency() <= 928000));
    }

    @Test
    public void regionAndHopTablesReachTheModuleAndTheFlash() throws Exception {
        reader.setRegion(Region.Korea);
        assertEquals(Region.Korea, reader.getRegion());
        assertArrayEquals(FreqHopTable.get(Region.Korea), reader.getFreqHopTable());
        // the flash record: region index, then one bit per entry of ALL_AVAILABLE
        waitFor("flash", () -> sled.flashUserArea()[0] == Region.Korea.ordinal());

        Thread.sleep(60);
        // The region can also be set by name: "Hong Kong" maps to Region.HongKong.
        reader.setRegion("Hong Kong");
        assertEquals(Region.HongKong, reader.getRegion());
        // getEntireFreqHopTable returns the full table of the region passed in, here NA, not the
        // table of the current region.
        assertArrayEquals(FreqHopTable.get(Region.NA), reader.getEntireFreqHopTable(Region.NA));

        Thread.sleep(60);
        List<Integer> table = Arrays.asList(920250, 921250, 922750);
        // A given list replaces the region's table and comes back in the same order as an int
        // array.
        reader.setFreqHopTable(table);
        assertArrayEquals(new int[] {920250, 921250, 922750}, reader.getFreqHopTable());
    }

    @Test
    public void powerSessionAndProfileAreKept() throws Exception {
        // One entry set gives one entry back, with read power 2500 and write power 2200 kept as
        // given.
        reader.setAntennaPower(new AntennaPower[] {new AntennaPower(1, 2500, 2200)});
        AntennaPower[] aps = reader.getAntennaPower();
        assertEquals(1, aps.length);
        assertEquals(2500, aps[0].getReadPower());
        assertEquals(2200, aps[0].getWritePower());

        reader.setSession(Gen2.Session.Session2);
        assertEquals(Gen2.Session.Session2, reader.getSession());
        reader.setProfile(3);
        assertEquals(3, reader.getProfile());
    }

    @Test
    public void versionsAndTemperatureComeFromTheModule() throws Exception {
        // The values are set on the module after the reader was made, so the getters must report
        // the module's current values.
        sled.module().setHardwareVersion("1.5.0.2");
        sled.module().setSoftwareVersion("3.1.4.1");
        sled.module().setTemperature(41);
        assertEquals("1.5.0.2", reader.getHardwareVersion());
        assertEquals("3.1.4.1", reader.getSoftwareVersion());
        assertEquals(41f, reader.getTemperature(), 0f);
    }

    @Test
    public void tagMemoryIsWrittenAndReadBack() throws Exception {
        // The arguments are EPC, bank, start word, then the data or a word count, then the access
        // password; bank 3 is Gen2 user memory, and 2 words read give 8 hex digits.
        reader.writeTagData(EPC2, 3, 4, null, "1234ABCD");
        assertEquals("1234ABCD", reader.readTagData(EPC2, 3, 4, 2, null));
        // tag1's user memory at word 4 was never written, so it reads as zeros; setUp filled only
        // its first two words.
        assertEquals("00000000", reader.readTagData(EPC1, 3, 4, 2, null));
        // Bank 1 from word 2 is the EPC itself after the CRC and PC words, so two words equal the
        // first 8 hex digits of EPC1.
        assertEquals(EPC1.substring(0, 8), reader.readTagData(EPC1, 1, 2, 2, null));

        // Bank 0 from word 2 is the Gen2 access password, so the read that follows must pass the
        // newly written value as its password.
        reader.writeTagData(EPC2, 0, 2, "00000000", "11223344");
        assertEquals("11223344", reader.readTagData(EPC2, 0, 2, 2, "11223344"));
    }

    @Test
    public void aLockedBankNeedsTheAccessPassword() throws Exception {
        // TEMPORARY_LOCK on USER makes writes there need the access password, so both of the other
        // passwords are refused.
        tag1.setAccessPassword(0x11223344);
        reader.lockTag(EPC1, Gen2.LockBank.USER, Gen2.LockType.TEMPORARY_LOCK, "11223344");
        expectFailure(() -> reader.writeTagData(EPC1, 3, 0, "00000000", "BEEF"));
        expectFailure(() -> reader.writeTagData(EPC1, 3, 0, "55555555", "BEEF"));
        reader.writeTagData(EPC1, 3, 0, "11223344", "BEEF");
        assertEquals("BEEF", reader.readTagData(EPC1, 3, 0, 1, null));

        // UNLOCK makes writes open again, so a null password works for the next write.
        reader.lockTag(EPC1, Gen2.LockBank.USER, Gen2.LockType.UNLOCK, "11223344");
        reader.writeTagData(EPC1, 3, 0, null, "0001");
        assertEquals("0001", reader.readTagData(EPC1, 3, 0, 1, null));
    }

    @Test
    public void aKilledTagLeavesTheField() throws Exception {
        // The kill password must match exactly; one that differs in its last digit is refused.
        tag3.setKillPassword(0x0A0B0C0D);
        expectFailure(() -> reader.killTag(EPC3, "0A0B0C0E"));
        reader.killTag(EPC3, "0A0B0C0D");
        assertTrue(tag3.isKilled());
        // A killed tag no longer answers an inventory.
        assertFalse(epcs(reader.syncRead(300)).contains(EPC3));
    }

    @Test
    public void badHexAndUnknownTagsAreRefused() {
        // Each of these must throw RfidReaderException: a non-hex EPC, non-hex data, a non-hex
        // password, and an EPC no tag in the field has, for both read and write.
        expectFailure(() -> reader.readTagData("E2G0", 3, 0, 1, null));
        expectFailure(() -> reader.writeTagData(EPC1, 3, 0, null, "12X4"));
        expectFailure(() -> reader.killTag(EPC1, "ZZ000000"));
        expectFailure(() -> reader.readTagData("AAAAAAAAAAAAAAAAAAAAAAAA", 3, 0, 1, null));
        expectFailure(() -> reader.writeTagData("AAAAAAAAAAAAAAAAAAAAAAAA", 3, 0, null, "0001"));
    }

    @Test
    public void fiveEmptyReadsResetTheTransceiverOnce() {
        for (StandInTag t : new StandInTag[] {tag1, tag2, tag3}) {
            t.setInField(false);
        }
        // Four empty reads leave the transceiver alone. The fifth causes exactly one reset, which
        // may happen after syncRead returns, hence the waitFor.
        for (int i = 0; i < 4; i++) {
            assertEquals(0, reader.syncRead(60).length);
        }
        assertEquals(0, sled.module().getTransceiverResets());
        assertEquals(0, reader.syncRead(60).length);
        waitFor("reset", () -> sled.module().getTransceiverResets() == 1);
    }

    @Test
    public void firmwareIsLoadedThroughTheBootloader() throws Exception {
        // The image is filled with a pattern of i times 7, cut to a byte, so a misplaced or
        // dropped chunk shows in the comparison.
        File fw = dir.newFile("fw.bin");
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        Files.write(fw.toPath(), image);
        List<String> events = new CopyOnWriteArrayList<>();
        RfidFirmwareUpdateListener l = Host.firmwareListener(events);
        // Mode 2 and an explicit module type are set on the link before a new Reader is made for
        // the load, separate from the RfidReader.
        comm.Comm_SetParam(ParamNames.Communication_mode, 2);
        comm.Comm_SetParam(ParamNames.Communication_module, com.norrilin.HardWareDetector.Module_Type.MODOULE_SLR5300);
        Reader.Create(ReaderType.AntTypeE.valueOf(1), comm).FirmwareLoad(fw.getPath(), l);
        waitFor("update", () -> events.contains("finished") || events.contains("failed"));
        // The 300 bytes report progress 42, 85 and 100, then finished, and the image arrives whole
        // at start address 0x08003000.
        assertEquals(Arrays.asList("42", "85", "100", "finished"), events);
        assertArrayEquals(image, sled.module().getFirmwareImage());
        assertEquals(0x08003000, sled.module().getFirmwareStartAddress());

        // One extra byte makes a 301-byte image that the load reports as failed and never as
        // finished.
        Files.write(fw.toPath(), Arrays.copyOf(image, 301));
        events.clear();
        Reader.Create(ReaderType.AntTypeE.valueOf(1), comm).FirmwareLoad(fw.getPath(), l);
        waitFor("update", () -> events.contains("failed"));
        assertNull(events.stream().filter("finished"::equals).findAny().orElse(null));
    }

    /**
     * Works like Runnable but may throw checked exceptions, so calls that declare them can be
     * passed as lambdas.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws RfidReaderException. If the call returns normally the test
     * fails, and any other exception becomes an AssertionError with it as the cause.
     */
    private static void expectFailure(Call c) {
        try {
            c.run();
            fail("no RfidReaderException");
        } catch (RfidReaderException e) {
            // expected
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
