package sled;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import com.honeywell.rfidservice.SecurityGuard;
import com.miderix.api.cls.Comm_Bluetooth;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests do as the host: run the main looper while the sled and workers answer. */
public class Host {
    public static final String MAC = "00:11:22:33:44:55";

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper's clock and runs what falls due. */
    public static void pass(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A listener that notes each call in events: the percent, "failed" or "finished". */
    public static RfidFirmwareUpdateListener firmwareListener(List<String> events) {
        return new RfidFirmwareUpdateListener() {
            @Override
            public void onProgressChanged(int percent) {
                events.add(String.valueOf(percent));
            }

            @Override
            public void onUpdateFailed() {
                events.add("failed");
            }

            @Override
            public void onUpdateFinished() {
                events.add("finished");
            }
        };
    }

    /** Connects comm to the sled over BLE and binds the module's characteristics, as the service does. */
    public static void connect(Comm_Bluetooth comm) {
        assertTrue(comm.Connect(MAC, 4) == 0);
        waitFor("link", () -> comm.ConnectState() == Comm_Bluetooth.CONNECTED);
        assertTrue(comm.FindServices(2000) != null);
        assertTrue(comm.SetServiceUUIDs(SecurityGuard.SERVICE_STR, SecurityGuard.READ_CHAR_STR, SecurityGuard.WRITE_CHAR_STR));
        comm.SetFrameParams(20, 100);
    }
}
