package com.zenmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static sled.Host.MAC;
import static sled.Host.connect;

import com.communication.inf.CommunicationException;
import com.miderix.api.cls.Comm_Bluetooth;
import com.norrilin.EventSourceObject;
import com.norrilin.HardWareDetector.Module_Type;
import com.zenmelio.SLBthReader.ADDRESS;
import com.zenmelio.SLBthReader.Param_Protocol;
import com.zenmelio.SLBthReader.Param_ReaderConf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sled.StandInSled;

/** The module settings that SLBthReader offers beyond what the Reader uses, against the stand-in sled. */
@RunWith(RobolectricTestRunner.class)
public class SLBthReaderSettingsTest {

    @Test
    public void settingsAreStoredReadBackAndReset() throws Exception {
        StandInSled sled = new StandInSled(MAC, "RFID sled");
        Comm_Bluetooth comm = new Comm_Bluetooth(RuntimeEnvironment.getApplication());
        connect(comm);
        SLBthReader slb = new SLBthReader(comm);

        slb.AsyncStopReading__(false); // no receive loop: the stop's one reply is read here
        assertTrue(slb.ParamSet(ADDRESS.Q_VALUE, "4"));
        assertEquals(4, slb.ParamGet(ADDRESS.Q_VALUE).GetValue());
        assertTrue(slb.ParamSet(ADDRESS.TARGET, "3"));
        assertEquals(3, slb.ParamGet(ADDRESS.TARGET).GetValue());
        assertTrue(slb.ParamSet_oncemore(ADDRESS.Q_VALUE, "6"));
        assertEquals(6, slb.ParamGet_oncemore(ADDRESS.Q_VALUE).GetValue());
        assertTrue(slb.ParamSet(ADDRESS.APP_SIGN, "51400")); // 0xC8C8
        assertTrue(slb.ResetSettings(false));
        assertEquals(51400, slb.ParamGet(ADDRESS.APP_SIGN).GetValue());
        assertTrue(slb.ResetSettings(true));

        assertTrue(slb.Set_Baudrate(460800));
        assertEquals(460800, slb.Get_Baudrate());
        slb.ReadyToUpdate();
        assertEquals(460800, slb.Get_Baudrate());
        try {
            slb.Set_Baudrate(1234);
            fail("an invalid baud rate was taken");
        } catch (ReaderCodeException e) {
            assertEquals(SLBthReader.StatusE.INVAILDPAM.value(), e.getCode());
        }
        assertTrue(slb.Set_AutoApp(true));
        assertTrue(slb.Get_AutoApp());
        slb.Set_ReaderConfig(Param_ReaderConf.Check_Antenna_Connection, 1, false);
        assertEquals(1, slb.Get_ReaderConfig(Param_ReaderConf.Check_Antenna_Connection));
        slb.Set_ProtocolConfig(Param_Protocol.Gen2_Q, 5, false);
        assertEquals(5, slb.Get_ProtocolConfig(Param_Protocol.Gen2_Q));
        slb.Set_ProtocolConfig(Param_Protocol.Gen2_Target, 3, false);
        assertEquals(3, slb.Get_ProtocolConfig(Param_Protocol.Gen2_Target));

        slb.Set_default();
        assertEquals(115200, slb.Get_Baudrate());
        assertFalse(slb.Get_AutoApp());
        assertEquals(-1, slb.Get_ProtocolConfig(Param_Protocol.Gen2_Q));
        sled.close();
    }

    @Test
    public void aReplyAfterAStrayByteIsReadAtOnce() throws Exception {
        StandInSled sled = new StandInSled(MAC, "RFID sled");
        boolean[] stray = {false};
        Comm_Bluetooth comm = new Comm_Bluetooth(RuntimeEnvironment.getApplication()) {
            @Override
            public int Comm_Read(byte[] buf, int offset, int length) throws CommunicationException {
                if (!stray[0]) {
                    return super.Comm_Read(buf, offset, length);
                }
                stray[0] = false;
                buf[offset] = 0x00; // one byte ahead of the reply's 0xFF
                return 1 + super.Comm_Read(buf, offset + 1, length - 1);
            }
        };
        connect(comm);
        SLBthReader slb = new SLBthReader(comm);
        stray[0] = true;
        long start = System.currentTimeMillis();
        assertEquals(115200, slb.Get_Baudrate());
        assertTrue(System.currentTimeMillis() - start < 3000); // not waiting out the link's read timeout
        assertTrue(slb.Set_AutoApp(true));
        sled.close();
    }

    @Test
    public void aFailedFirmwareLoadWithoutAListenerThrows() throws Exception {
        StandInSled sled = new StandInSled(MAC, "RFID sled");
        Comm_Bluetooth comm = new Comm_Bluetooth(RuntimeEnvironment.getApplication());
        connect(comm);
        File fw = File.createTempFile("firmware", ".bin");
        fw.deleteOnExit();
        Files.write(fw.toPath(), new byte[6]); // not whole 4-byte words: the load fails
        try {
            new SLBthReader(comm).FirmwareLoad_slrmodule(fw.getPath(), (EventSourceObject) comm.Comm_EventObject(),
                    Module_Type.MODOULE_SLR5300, null);
            fail("a failed load returned as if it had finished");
        } catch (Exception expected) {
            assertEquals("File length exception!", expected.getMessage());
        }
        sled.close();
    }
}
