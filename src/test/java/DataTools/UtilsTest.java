/*
 * Tests which Utils.debug messages are printed and logged under each switch and level, and
 * provides captureOut, which StorageTest also uses to read printed messages. The switches and
 * debug level are static fields shared by every test, so restoreSwitches resets them after each
 * test.
 */
package DataTools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

public class UtilsTest {

    /**
     * Run a job and return what it printed to the console
     * @param job the code to run
     * @return the console output
     */
    public static String captureOut(Runnable job) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on so that each message reaches the buffer when it is printed.
        System.setOut(new PrintStream(out, true));
        try {
            job.run();
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    @After
    public void restoreSwitches() {
        Utils.loggingEnabled = true;
        Utils.debugEnabled = true;
        Utils.logWarningsEnabled = true;
        Utils.debugLevel = 1;
    }

    @Test
    public void debugLevelsAndSwitchesDecideWhatIsPrintedAndLogged() throws Exception {
        // The time-based tag makes every message unique, so lines left in the log file by earlier
        // runs cannot satisfy the log assertions.
        String tag = "t" + System.nanoTime();
        String out = captureOut(() -> {
            Utils.debug(tag + "-info");
            Utils.debug(tag + "-level1", 1);
            Utils.debug(tag + "-level2", 2);
            Utils.debug(tag + "-warn", "warning");
            Utils.debug(tag + "-error", "error");
            // The switches are turned off one after another, so each later call runs with all
            // earlier switches already off.
            Utils.logWarningsEnabled = false;
            Utils.debug(tag + "-warnOff", "warning");
            Utils.debugEnabled = false;
            Utils.debug(tag + "-quiet", 1);
            Utils.loggingEnabled = false;
            Utils.debug(tag + "-unlogged", "error");
        });
        assertTrue(out.contains("[INFO] ") && out.contains(tag + "-info"));
        assertTrue(out.contains("[DEBUG1] ") && out.contains(tag + "-level1"));
        assertTrue(out.contains("[WARNING] ") && out.contains(tag + "-warn"));
        assertTrue(out.contains("[ERROR] ") && out.contains(tag + "-error"));
        assertFalse(out.contains(tag + "-level2"));
        assertFalse(out.contains(tag + "-warnOff"));
        assertFalse(out.contains(tag + "-quiet"));
        assertTrue(out.contains(tag + "-unlogged"));

        // The test expects "-quiet" to be logged but not printed, and "-unlogged", an error, to be
        // printed but not logged.
        String log = new String(Files.readAllBytes(Paths.get("sensjector.log")), "UTF-8");
        for (String logged : new String[]{"-info", "-level1", "-warn", "-error", "-quiet"}) {
            assertTrue(logged, log.contains(tag + logged));
        }
        assertFalse(log.contains(tag + "-level2"));
        assertFalse(log.contains(tag + "-unlogged"));
    }

    @Test
    public void debugLevelNumbersAboveThreeCountAsThree() {
        Utils.debugLevel = 3;
        // With the level set to 3, a message at level 9 is printed as "[DEBUG3] ".
        assertTrue(captureOut(() -> Utils.debug("high", 9)).contains("[DEBUG3] "));
    }
}
