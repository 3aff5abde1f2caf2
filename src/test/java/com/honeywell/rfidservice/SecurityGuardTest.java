/*
 * Checks SecurityGuard's device authentication over a Comm_Bluetooth link already connected to a
 * StandInSled. It uses three sled answers: genuine, wrong and silent. Each test passes result::set
 * as the callback and reads the outcome back.
 */
package com.honeywell.rfidservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sled.Host.MAC;
import static sled.Host.connect;
import static sled.Host.waitFor;

import com.miderix.api.cls.Comm_Bluetooth;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sled.Host;
import sled.StandInSled;

@RunWith(RobolectricTestRunner.class)
public class SecurityGuardTest {
    private StandInSled sled;
    private Comm_Bluetooth comm;
    private SecurityGuard guard;
    /**
     * Null until the callback runs; atomic because it may run on another thread.
     */
    private final AtomicReference<Boolean> result = new AtomicReference<>();

    @Before
    public void setUp() {
        sled = new StandInSled(MAC, "RFID sled");
        comm = new Comm_Bluetooth(RuntimeEnvironment.getApplication());
        guard = new SecurityGuard(RuntimeEnvironment.getApplication());
        connect(comm);
    }

    @After
    public void tearDown() {
        // The guard is released before the sled closes.
        guard.release();
        sled.close();
    }

    @Test
    public void aGenuineSledPassesAndAcceptsTheApp() {
        assertTrue(guard.startDeviceAuthentication(comm, result::set));
        waitFor("auth", () -> result.get() != null);
        assertTrue(result.get());
        // A pass must also leave the sled seeing the app as authenticated, which may come slightly
        // later.
        waitFor("sled's check", sled::appAuthenticated);
    }

    @Test
    public void aWrongAnswerFails() {
        sled.setAuthAnswer(StandInSled.AuthAnswer.WRONG);
        guard.startDeviceAuthentication(comm, result::set);
        waitFor("auth", () -> result.get() != null);
        assertFalse(result.get());
        // A wrong answer must not lead the sled to accept the app.
        assertFalse(sled.appAuthenticated());
    }

    @Test
    public void noAnswerFailsAfterThreeSeconds() {
        sled.setAuthAnswer(StandInSled.AuthAnswer.SILENT);
        guard.startDeviceAuthentication(comm, result::set);
        // At 2900 ms of Host time there is no result yet; 200 ms more, past 3000, gives FALSE.
        Host.pass(Duration.ofMillis(2900));
        assertNull(result.get());
        Host.pass(Duration.ofMillis(200));
        assertEquals(Boolean.FALSE, result.get());
    }
}
