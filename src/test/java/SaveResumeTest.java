/*
 * Runs the program twice, each in a child JVM that shares one temporary user.home, and checks that
 * the second run reports the values the first run saved. run starts the child with this test's
 * classpath, parses every "name=value" output line into properties, and fails with the full log on
 * a nonzero exit. Between runs, store searches the emulator's directory tree for the record store
 * file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Save and resume across restarts: the program runs twice, each time in a JVM of its
 * own, on one file record store (MicroEmulator's, under a temporary user.home). What the first run
 * leaves (options, exhibition settings, matches started and won, a saved career, a cup after its
 * first match) is what the second run shows.
 */
public class SaveResumeTest {
    @Test
    public void settingsCareerAndCupFoundAgainAfterARestart() throws Exception {
        // A unique temp name is deleted and remade as a directory, so each test starts from an
        // empty home.
        File home = File.createTempFile("rms", "");
        home.delete();
        home.mkdirs();
        Properties first = run(home, "first");
        assertTrue("one store file", new File(home, ".microemulator").isDirectory()
                && store(new File(home, ".microemulator")) != null);
        Properties second = run(home, "second");

        assertEquals("1", first.getProperty("cup.currentRound"));
        assertEquals("ADG", first.getProperty("career.playerName"));
        assertEquals("speed units", "1", first.getProperty("options.flagsArr").split(",")[4]);
        for (Enumeration e = first.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            // Boot counters and the state path change from run to run, so they are skipped here
            // and checked on their own below.
            if (name.startsWith("boot.") || name.equals("path")) {
                continue;
            }
            assertEquals(name, first.getProperty(name), second.getProperty(name));
        }
        assertEquals("matches started", "2", second.getProperty("boot.poolCount"));
        assertEquals("achievements and statistics (record 14)", "1", second.getProperty("boot.matchesWon"));
        // The second run's state path must contain 6, 20, an optional 99, then 11, 23, and must
        // end with 6, 53, 57.
        assertTrue(second.getProperty("path"), second.getProperty("path").matches(".*6, 20, (99, )?11, 23, .*6, 53, 57\\]"));
    }

    private static File store(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Searches depth first and returns the first matching file found.
            File found = files[i].isDirectory() ? store(files[i]) : files[i].getName().equals("rms_wb08.rs") ? files[i] : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Properties run(File home, String mode) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + home.getAbsolutePath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "SaveResumeRun", mode);
        // Stderr joins stdout, so stack traces land in the failure log.
        builder.redirectErrorStream(true);
        final Process process = builder.start();
        Thread watchdog = new Thread() {
            public void run() {
                Host.sleep(300000);
                process.destroy();
            }
        };
        // As a daemon, the watchdog never keeps the test JVM alive after the test ends.
        watchdog.setDaemon(true);
        watchdog.start();
        Properties values = new Properties();
        StringBuffer log = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = in.readLine()) != null;) {
            log.append(line).append('\n');
            int eq = line.indexOf('=');
            // Keeps only keys with no space: "cup.currentRound=1" is kept, while "a b=c" and "=x"
            // (eq 0) are dropped.
            if (eq > 0 && line.substring(0, eq).indexOf(' ') < 0) {
                values.setProperty(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroy();
        }
        assertEquals(mode + " run:\n" + log, 0, process.exitValue());
        return values;
    }
}
