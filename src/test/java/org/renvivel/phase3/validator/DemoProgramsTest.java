package org.renvivel.phase3.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The two demo programs, DependencyCheck and ProgressBar, run as their main methods.
 */
public class DemoProgramsTest {

    interface Main {
        void run() throws Exception;
    }

    static String output(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void dependencyCheckPrintsTheLoopsOfItsSecondMap() throws Exception {
        String out = output(() -> DependencyCheck.main(new String[0]));
        assertTrue(out, out.contains("Loops in OkMap (should be empty): []"));
        String loops = out.substring(out.indexOf("Loops in NOkMap"));
        assertTrue(out, loops.contains("e1") && loops.contains("s") && !loops.contains("a2"));
    }

    /**
     * The demo runs in its own JVM until its second bar, of increments too small to show before
     * many blinks, is drawn.
     */
    @Test
    public void progressBarDrawsItsBars() throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), ProgressBar.class.getName()).redirectErrorStream(true).start();
        // a bar that never ends is cut off after 30 s
        CompletableFuture.runAsync(p::destroy, CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS));
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String out = "";
            for (String line = in.readLine(); line != null && !out.contains("of length=78"); line = in.readLine()) {
                out += line + "\n";
            }
            // a blink writes a backspace and a char over the last char
            out = out.replaceAll("[^\b]\b", "");
            assertTrue(out, out.contains("increments = 0.1\n\nINIT      PARSE HEADERS"));
            assertTrue(out, out.matches("(?s).*\n\\|\\.{80}\\|\n.*= 1.0E-5\n\nINIT.*\n\\|\\.{80}\\|\n.*"));
        } finally {
            p.destroy();
        }
    }

    /**
     * The release parsers blink right after an increment: the blink keeps what the increments
     * carry over.
     */
    @Test
    public void aBlinkKeepsTheIncrementsNotYetShown() {
        ProgressBar bar = new ProgressBar();
        bar.setPrintStream(new PrintStream(new ByteArrayOutputStream()));
        bar.setBlink(false);
        bar.start(80, 0, Consts.PROGRESS_BAR_MIN_DELTA_MSEC);
        for (int i = 0; i < 100; i++) {
            bar.increment(1);
            bar.blink();
        }
        assertEquals(100, bar.getLastPercent());
    }
}
