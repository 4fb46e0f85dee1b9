// Stand-in for the utility library's ThreadWatchdog: interrupts a registered thread when its
// timeout expires, or at once on demand, unless the registration was cancelled first.
package org.renvivel.util.misc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Interrupts registered threads at their timeout, from one daemon timer thread.
 */
public final class ThreadWatchdog {

    private static final Logger logger = Logger.getLogger(ThreadWatchdog.class);

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread t = new Thread(r, "ThreadWatchdog");
        t.setDaemon(true);
        return t;
    });

    private ThreadWatchdog() {
    }

    /**
     * @return the registration, which interrupts the thread after the timeout unless cancelled
     */
    public static Interrupt register(final Thread thread, final long timeout, final TimeUnit unit) {
        final Interrupt interrupt = new Interrupt(thread);
        synchronized (interrupt) {
            interrupt.timer = TIMER.schedule(interrupt::execute, timeout, unit);
        }
        return interrupt;
    }

    /**
     * @return the registration, which interrupts the thread only on execute()
     */
    public static Interrupt register(final Thread thread) {
        return new Interrupt(thread);
    }

    /**
     * A registered thread: execute() interrupts it once, cancel() prevents that.
     */
    public static final class Interrupt {

        private final Thread thread;
        private ScheduledFuture<?> timer;
        private boolean cancelled;
        private boolean executed;

        private Interrupt(final Thread thread) {
            this.thread = thread;
        }

        /** Stops the timeout; neither the timer nor execute() interrupts the thread afterwards. */
        public synchronized void cancel() {
            cancelled = true;
            if (timer != null) {
                timer.cancel(false);
            }
        }

        /** Interrupts the thread, unless cancelled or done already. */
        public synchronized void execute() {
            if (!cancelled && !executed) {
                executed = true;
                logger.debug("Interrupting thread " + thread.getName());
                thread.interrupt();
            }
        }

        /** @return whether the thread was interrupted by this registration */
        public synchronized boolean executed() {
            return executed;
        }
    }
}
