/*
 * Runs real commands through SystemCommandFromArray on a system that provides sh and sleep,
 * checking the exit status, separately captured standard output and error, the timeout path and
 * the interrupt path. Each path ends with the watchdog no longer acting on the calling thread.
 */
package org.renvivel.phase3.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * Running a command: its output, its timeout and its interruption, both through the watchdog.
 */
public class SystemCommandFromArrayTest {

    @Test
    public void aCommandEndingInTimeGivesItsOutputAndIsNotInterruptedLater() throws Exception {
        // The shell writes "out" to stdout and "err" to stderr and exits 3; execute returns that
        // exit status, and each stream is kept apart.
        final SystemCommandFromArray c = new SystemCommandFromArray(null,
                new String[] {"sh", "-c", "echo out; echo err >&2; exit 3"}, 1, "probe");
        assertEquals(3, c.execute());
        assertEquals("out\n", c.getStandardOutputString());
        assertEquals("err\n", c.getStandardErrorString());
        // the cancelled watchdog must not interrupt this thread when the timeout would have expired
        Thread.sleep(1500);
        assertFalse(Thread.currentThread().isInterrupted());
    }

    @Test(timeout = 20000)
    public void aCommandPastItsTimeoutIsStoppedKeepingItsOutput() throws Exception {
        // exec makes sleep replace the shell, so the stopped process is the sleeper itself and no
        // leftover child holds the output pipe open.
        final SystemCommandFromArray c = new SystemCommandFromArray(null,
                new String[] {"sh", "-c", "echo started; exec sleep 30"}, 1);
        try {
            c.execute();
            fail("no timeout");
        } catch (TimeoutException e) {
            // expected
        }
        // A stopped command reports -1, while output written before the timeout is kept.
        assertEquals(-1, c.getExitStatus());
        assertEquals("started\n", c.getStandardOutputString());
    }

    @Test(timeout = 20000)
    public void interruptStopsARunningCommand() throws Exception {
        final SystemCommandFromArray c = new SystemCommandFromArray(new String[] {"sleep", "30"});
        // Carries whatever execute throws from the runner thread to the test thread.
        final AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
        final Thread runner = new Thread(() -> {
            try {
                c.execute();
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        runner.start();
        // interrupt() acts only once the command runs under the watchdog
        while (runner.isAlive()) {
            // Repeats every 100 ms until the runner ends, since a call made before execute starts
            // has no effect.
            c.interrupt();
            runner.join(100);
        }
        // String.valueOf shows "null" in the failure message when nothing was thrown.
        assertTrue(String.valueOf(thrown.get()), thrown.get() instanceof InterruptedException);
        assertEquals(-1, c.getExitStatus());
    }
}
