package org.renvivel.phase3.validator;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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

    @Test
    public void progressBarDrawsItsBars() throws Exception {
        String out = output(() -> ProgressBar.main(new String[0]));
        assertTrue(out, out.contains("Progress bar (blinking a bit at ~ 66%) of length=80"));
        assertTrue(out, out.contains(ProgressBar.FRAME_CHAR + ProgressBar.DONE_CHAR));
    }
}
