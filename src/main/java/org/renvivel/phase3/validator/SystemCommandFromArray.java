package org.renvivel.phase3.validator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.renvivel.util.misc.StreamConsumer;
import org.renvivel.util.misc.ThreadWatchdog;

/**
 * The class SystemCommandFromArray encapsulates functionality for the execution of an operating-system command.
 *
 * The command to be executed is described by an array of strings in the same form as is required by the getRuntime().exec() method.
 * The element at array index 0 specifies the full path of the executable to execute, while any subsequent elements at positive index values specify the arguments to pass to the executable.
 *
 * When the getRuntime().exec() method is used, callers must read the process's output and error streams to ensure that the process does not block.
 * This class takes care of ensuring that such reads always occur.
 *
 * <ul>
 *  <li>The method isExecuting() may be used to determine if a SystemCommandFromArray is executing.</li>
 *  <li>An executing SystemCommandFromArray may be terminated with the interrupt() method, and the awaitCompletion() method may be called to block the calling thread until the executing SystemCommandFromArray has completed.</li>
 *  <li>A SystemCommandFromArray's attributes may be modified by the commandLine, timeout, and workingDirectory setters and read by the corresponding getters.</li>
 *  <li>Any attempt to execute an instantiated SystemCommandFromArray that does not have a commandLine attribute value set will fail.</li>
 * </ul>
 *
 * All data emitted by a command on its standard output and error streams is accumulated in memory,
 * so commands executed by this class should only emit such data if it is actually needed.
 */
public class SystemCommandFromArray {
    /**
     * The Log4J logger for this class.
     */
    static final Logger logger = Logger.getLogger(SystemCommandFromArray.class);
    /**
     * The class name for use in log messages.
     */
    private static final String classLogName = "SystemCommandFromArray";
    /**
     * The command to be executed.
     * The command line is described by an array of strings in the same form as is required by the getRuntime().exec() method.
     * The element at array index 0 specifies the full path of the executable to execute, whilst subsequent elements at positive index values specify the arguments to pass to the process.
     * Set by the constructors and the {@link #setCommandLine(java.lang.String[]) } setter.
     */
    private volatile String[] commandLine = null;
    /**
     * A binary semaphore that determines if the receiving SystemCommandFromArray has completed execution.
     *
     * No permit is available when a SystemCommandFromArray is instantiated.
     * The permit is obtained when the {@link #execute() } method is re-entered and released prior to that call's return.
     */
    private final Semaphore commandResultPermit = new Semaphore(0);
    /**
     * The exit status of the receiving SystemCommandFromArray.
     */
    private int exitStatus = 0;
    /**
     * Used to interrupt the command execution.
     * This is used either explicitly by the user method interrupt(), or set as the watchdog timeout.
     */
    private volatile ThreadWatchdog.Interrupt interrupt = null;
    /**
     * Flag to indicate whether there is a current execution in progress.
     * True when inside the execute() method, otherwise false.
     */
    private volatile boolean isExecuting = false;
    /**
     * True until such time as execute() is first called.
     * Protected using the intrinsic lock.
     */
    private boolean newSystemCommand = true;
    /**
     * Monitors the standard error stream for the encapsulated system command.
     */
    private final StreamConsumer standardErrorConsumer;
    /**
     * The error data for the receiving SystemCommandFromArray, collected once the command has executed.
     */
    private String standardErrorString = "";
    /**
     * Monitors the standard output stream for the encapsulated system command.
     */
    private final StreamConsumer standardOutputConsumer;
    /**
     * The output data for the receiving SystemCommandFromArray, collected once the command has executed.
     */
    private String standardOutputString = "";
    /**
     * Internal field used to encode a user-supplied timeout.
     * A positive value means the user specified a timeout of n seconds.
     * Otherwise no timeout should be applied. Set with setTimeout().
     */
    private volatile long timeout = 0;
    /**
     * Used to indicate whether there is an on-going timeout
     * (used such that explicit user interrupt cancels the timeout counting).
     */
    private volatile boolean timeoutCounting = false;
    /**
     * The working directory that should be used when initiating the command's execution.
     * If this attribute is null, then the working directory should be set to be the same as that of the currently executing Java process.
     */
    private volatile File workingDirectory = null;

    /**
     * Creates a new instance of SystemCommandFromArray that will use the same working directory as the currently executing Java process, and will have no command line (and so is not suitable for immediate execution).
     */
    public SystemCommandFromArray() {
        String methodLogName = classLogName + "::" + "SystemCommandFromArray()";
        logger.trace(methodLogName);

        // Leaves commandLine null, so execute() throws IllegalStateException until
        // setCommandLine() is called.
        this.standardOutputConsumer = new StreamConsumer();
        this.standardErrorConsumer = new StreamConsumer();
    }

    /**
     * Creates a new instance of SystemCommandFromArray that will use the given executable and will execute within the given working directory.
     * No timeout is applied.
     *
     * @param workingDirectory     The working directory within which to execute the command.
     *                             If this parameter is set to null, then the command will execute in the same working directory as the currently executing Java process.
     * @param commandLineComponent The command to execute described by an array of strings in true command-line form,
     *                             i.e. the element at array index 0 specifies the full path of the executable to execute, whilst the elements at positive index values specify any arguments.
     * @throws NullPointerException If {@code commandLineComponent} is null (see {@link #setCommandLine(java.lang.String[]) }).
     */
    public SystemCommandFromArray(File workingDirectory, String[] commandLineComponent) throws NullPointerException {
        String methodLogName = classLogName + "::" + "SystemCommandFromArray(File, String)";
        logger.trace(methodLogName);

        this.standardOutputConsumer = new StreamConsumer();
        this.standardErrorConsumer = new StreamConsumer();
        // A null array makes setCommandLine() throw NullPointerException, which propagates out of
        // this constructor.
        setCommandLine(commandLineComponent);
        setWorkingDirectory(workingDirectory);
    }

    /**
     * Creates a new instance of SystemCommandFromArray that will use the given executable, working directory and timeout.
     *
     * @param workingDirectory     The working directory within which to execute the command.
     *                             If this parameter is set to null, then the command will execute in the same working directory as the currently executing Java process.
     * @param commandLineComponent The command to execute described by an array of strings in true command-line form,
     *                             i.e. the element at array index 0 specifies the full path of the executable to execute, whilst the elements at positive index values specify any arguments.
     * @param timeoutArg           The number of seconds after which the command should be terminated.
     * @throws IllegalArgumentException If {@code timeoutArg} is negative (see {@link #setTimeout(long) }).
     * @throws NullPointerException     If {@code commandLineComponent} is null (see {@link #setCommandLine(java.lang.String[]) }).
     */
    public SystemCommandFromArray(File workingDirectory, String[] commandLineComponent, long timeoutArg) throws IllegalArgumentException, NullPointerException {
        String methodLogName = classLogName + "::" + "SystemCommandFromArray(File, String, String)";
        logger.trace(methodLogName);

        this.standardOutputConsumer = new StreamConsumer();
        this.standardErrorConsumer = new StreamConsumer();
        setCommandLine(commandLineComponent);
        setWorkingDirectory(workingDirectory);
        setTimeout(timeoutArg);
    }

    /**
     * Creates a new instance of SystemCommandFromArray that will use the given executable, working directory and timeout,
     * naming the threads that consume the command's output streams with the given prefix.
     *
     * @param workingDirectory     The working directory within which to execute the command.
     *                             If this parameter is set to null, then the command will execute in the same working directory as the currently executing Java process.
     * @param commandLineComponent The command to execute described by an array of strings in true command-line form,
     *                             i.e. the element at array index 0 specifies the full path of the executable to execute, whilst the elements at positive index values specify any arguments.
     * @param timeoutArg           The number of seconds after which the command should be terminated.
     * @param threadNamePrefix     A string to prefix onto the names of threads used to consume the command's standard output and error streams.
     * @throws IllegalArgumentException If {@code timeoutArg} is negative (see {@link #setTimeout(long) }).
     * @throws NullPointerException     If {@code commandLineComponent} is null (see {@link #setCommandLine(java.lang.String[]) }).
     * @throws NullPointerException     If {@code threadNamePrefix} is null.
     */
    public SystemCommandFromArray(File workingDirectory, String[] commandLineComponent, long timeoutArg, String threadNamePrefix) throws IllegalArgumentException, NullPointerException {
        String methodLogName = classLogName + "::" + "SystemCommandFromArray(File, String, String)";
        logger.trace(methodLogName);

        // Checked before the consumers are created, since both are final and their names need the
        // prefix.
        if (threadNamePrefix == null) {
            String message = methodLogName + " - " + "threadNamePrefix must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        // For example, prefix "job1" gives thread names "job1[STDOUT]" and "job1[STDERR]".
        this.standardOutputConsumer = new StreamConsumer(threadNamePrefix + "[STDOUT]");
        this.standardErrorConsumer = new StreamConsumer(threadNamePrefix + "[STDERR]");
        setCommandLine(commandLineComponent);
        setWorkingDirectory(workingDirectory);
        setTimeout(timeoutArg);
    }

    /**
     * Creates a new instance of SystemCommandFromArray that will use the same working directory as the currently executing Java process.
     * No timeout is applied.
     *
     * @param commandLineComponent The command to execute described by an array of strings in true command-line form,
     *                             i.e. the element at array index 0 specifies the full path of the executable to execute, whilst the elements at positive index values specify arguments.
     * @throws NullPointerException If {@code commandLineComponent} is null (see setCommandLine()).
     */
    public SystemCommandFromArray(String[] commandLineComponent) throws NullPointerException {
        String methodLogName = classLogName + "::" + "SystemCommandFromArray(String)";
        logger.trace(methodLogName);

        this.standardOutputConsumer = new StreamConsumer();
        this.standardErrorConsumer = new StreamConsumer();
        setCommandLine(commandLineComponent);
    }

    /**
     * Blocks the calling thread until the receiving SystemCommandFromArray has completed its execution (or has been explicitly interrupted).
     */
    public void awaitCompletion() {
        String methodLogName = classLogName + "::" + "awaitCompletion()";
        logger.trace(methodLogName);

        // See the comment for commandResultPermit re a general explanation for this implementation.

        commandResultPermit.acquireUninterruptibly();
        // The permit exists only after an execute() call has returned or thrown. Until then this
        // blocks, indefinitely if execute() is never called, and interrupting the waiting thread
        // does not end the wait.
        if (0 != commandResultPermit.availablePermits()) {
            String message = methodLogName + " - " + "[commandResultPermit] binary semaphore violation detected.";
            logger.fatal(message);
            throw new AssertionError(message);
        }
        // Hand the permit straight back so other waiters and the next execute() can proceed; the
        // count returns to one.
        commandResultPermit.release();
    }

    /**
     * Executes the command as encapsulated by the receiving SystemCommandFromArray.
     * The standard output and error streams of the executed command are collected before execute() returns.
     *
     * If a timeout is specified, then the execution of the command is subject to that timeout.
     * Any command that exceeds that timeout is forcibly terminated.
     * In such an incomplete execution, any output data that was available up until the timeout occurred will be available.
     *
     * Use the interrupt() method to interrupt command execution.
     * An interrupt can cause one of the following situations:
     * <ul>
     *  <li>command execution was not yet in progress or has already terminated: no action will be taken;</li>
     *  <li>command is currently underway: the command will be terminated immediately, and an InterruptedException will be thrown.</li>
     * </ul>
     *
     * @return The exit status of the underlying command.
     * @throws IllegalStateException If the commandLine given to the receiving SystemCommandFromArray is null.
     * @throws IOException If there was an I/O-related problem in starting the command's execution (ENOMEM, etc).
     * @throws InterruptedException If command execution had to be terminated prematurely.
     * @throws TimeoutException If command execution exceeds the specified timeout period.
     */
    public synchronized int execute() throws IllegalStateException, InterruptedException, IOException, TimeoutException {
        String methodLogName = classLogName + "::" + "execute()";
        logger.trace(methodLogName);

        // Rejected before any permit handling, so a failed call leaves the semaphore untouched and
        // the next call still counts as the first.
        if (null == commandLine) {
            String message = methodLogName + " - " + "command line has not been set yet.";
            logger.fatal(message);
            throw new IllegalStateException(message);
        }

        // The semaphore starts with zero permits, so only the first call may skip the acquire.
        // Every later call takes the permit released by the previous execute().
        if (newSystemCommand) {
            logger.debug(methodLogName + " - " + "this is a new SystemCommandFromArray.");
            newSystemCommand = false; // no permit exists yet on the first call to execute()
        } else {
            // See the comment for commandResultPermit re a general explanation for this implementation.
            commandResultPermit.acquireUninterruptibly();
        }
        // Assertion(s)
        if (0 != commandResultPermit.availablePermits()) {
            // After the acquire the count must be zero; any other value means a permit was
            // released twice.
            String message = methodLogName + " - " + "[commandResultPermit] binary semaphore violation detected.";
            logger.fatal(message);
            throw new AssertionError(message);
        }

        // While this call holds the permit, the result getters and awaitCompletion() block until
        // it finishes.
        isExecuting = true;

        standardOutputString = "";
        standardErrorString = "";
        // -1 remains the exit status whenever this run ends with an exception instead of a
        // completed waitFor().
        exitStatus = -1;

        Process process;
        Runtime runtime = Runtime.getRuntime();
        process = null;
        logger.debug(methodLogName + " - " + "preparing to execute command [" + Arrays.toString(commandLine) + "] in working directory [" + workingDirectory + (timeout > 0 ? "] with a " + timeout + " second timeout." : "]."));

        try {
            // A null environment makes the child inherit this Java process's environment. A null
            // workingDirectory runs it in the current directory.
            process = runtime.exec(commandLine, null, workingDirectory);
        } catch (IOException ioe) {
            // Restore the instance to a ready state, ready for the next re-attempted execution.
            logger.error(methodLogName + " - " + "I/O error [" + ioe.getMessage() + "] whilst attempting to execute command.");
            // The permit must be returned here, or every getter, awaitCompletion() and the next
            // execute() would block forever. They will see -1 and empty output.
            isExecuting = false;
            commandResultPermit.release();

            // Re-propagate the IOException to our caller.
            throw ioe;
        }

        logger.debug(methodLogName + " - " + "command execution in progress.");
        // The consumers start before waitFor() so the child cannot stall on full output pipes.
        standardOutputConsumer.consumeStream(process.getInputStream());
        standardErrorConsumer.consumeStream(process.getErrorStream());

        // Clears an interrupt that was pending on entry so it cannot abort waitFor(). It is
        // remembered and restored on both the normal and the watchdog exit paths.
        boolean unexpectedInterrupt = Thread.interrupted();

        // A watchdog is registered even without a timeout so that interrupt() has a handle to act
        // on.
        if (timeout > 0) {
            interrupt = ThreadWatchdog.register(Thread.currentThread(), timeout, TimeUnit.SECONDS);
            timeoutCounting = true;
        } else {
            interrupt = ThreadWatchdog.register(Thread.currentThread());
            timeoutCounting = false;
        }

        do {
            try {
                // Wait for the underlying process to terminate.
                this.exitStatus = process.waitFor();

                // Cancelled so the watchdog cannot interrupt this thread after the process has
                // already ended.
                interrupt.cancel();

                break; // The process finished without an interrupt
            } catch (InterruptedException ie) {
                // Only an interrupt issued through the watchdog ends the wait. Any other interrupt
                // is noted and the wait resumes.
                if (interrupt.executed()) { // Interrupted by timeout or explicit interrupt
                    // Output read before termination is kept and collected below.
                    process.destroy();

                    // restore interrupt status prior to throwing anything
                    if (unexpectedInterrupt) {
                        Thread.currentThread().interrupt();
                    }

                    // Collected before the permit is released so the getters return the partial
                    // output.
                    standardOutputString = standardOutputConsumer.getConsumedString();
                    standardErrorString = standardErrorConsumer.getConsumedString();

                    // To support re-entrancy in awaitCompletion().
                    commandResultPermit.release();

                    isExecuting = false;

                    // This is only true if the timeout counter is running.
                    if (timeoutCounting) {
                        // timeoutCounting is still true only if a timeout was set and interrupt()
                        // did not clear it. A user interrupt during a timed run therefore yields
                        // InterruptedException. For example, timeout 1 logs "1 second." and 5 logs
                        // "5 seconds."
                        String logMessage = methodLogName + " - " + "command timeout exceeded after " + timeout + (0 == timeout || 1 < timeout ? " seconds." : " second.") + " Command terminated.";

                        logger.error(logMessage);
                        throw new TimeoutException(logMessage);
                    } else {
                        logger.debug(methodLogName + " - " + "command explicitly interrupted.");

                        throw new InterruptedException(methodLogName + " - " + "command explicitly interrupted.");
                    }
                } else {
                    logger.debug(methodLogName + " - " + "unexpected interrupt received whilst waiting for command execution to finish.");
                    // Recorded so the thread's interrupt status is restored before returning.
                    unexpectedInterrupt = true;
                }
            }
        } while (true);

        // Cleared so interrupt() calls after completion do nothing.
        interrupt = null;

        if (unexpectedInterrupt) {
            Thread.currentThread().interrupt();
        }

        // Read only after the process has exited, then published to the getters by the release
        // below.
        standardOutputString = standardOutputConsumer.getConsumedString();
        standardErrorString = standardErrorConsumer.getConsumedString();
        // To support re-entrancy in awaitCompletion().
        commandResultPermit.release();

        logger.debug(methodLogName + " - " + "command execution complete.");

        isExecuting = false;

        // The process has already exited at this point.
        process.destroy();

        return exitStatus;
    }

    /**
     * Returns the command as encapsulated by the receiving SystemCommandFromArray.
     *
     * @return The executable command line described by an array of strings in the same form as is required by the getRuntime().exec()
     *         method. The element at array index 0 specifies the full path of the executable to execute, whilst any subsequent elements
     *         at positive array indexes specify the arguments to pass to the executable. May be null.
     */
    public String[] getCommandLine() {
        String methodLogName = classLogName + "::" + "getCommandLine()";
        logger.trace(methodLogName);

        // Returns the internal copy made by setCommandLine(), so changing its elements changes
        // what the next execute() runs.
        return this.commandLine;
    }

    /**
     * Returns the exit status for a command execution.
     *
     * A negative value is a signal that the command was either aborted for some reason, or that it has not completed.
     *
     * @return The exit status of the most recent attempt at executing the command described by this object. A value of -1 indicates that the receiving SystemCommandFromArray could not complete its execution.
     */
    public int getExitStatus() {
        String methodLogName = classLogName + "::" + "getExitStatus()";
        logger.trace(methodLogName);

        // See the comment for commandResultPermit re a general explanation for this implementation.

        commandResultPermit.acquireUninterruptibly();
        if (0 != commandResultPermit.availablePermits()) {
            String message = methodLogName + " - " + "[commandResultPermit] binary semaphore violation detected.";
            logger.fatal(message);
            throw new AssertionError(message);
        }

        // Copied while holding the permit, so the value never comes from a run still in progress.
        int result = exitStatus;
        commandResultPermit.release();
        return result;
    }

    /**
     * Returns the standard-error string produced by the most recent execution attempt for this object.
     *
     * @return The string that the receiving SystemCommandFromArray's standard error stream consumed after it had executed the command.
     */
    public String getStandardErrorString() {
        String methodLogName = classLogName + "::" + "getStandardErrorString()";
        logger.trace(methodLogName);

        // See the comment for commandResultPermit re a general explanation for this implementation.

        commandResultPermit.acquireUninterruptibly();
        if (0 != commandResultPermit.availablePermits()) {
            String message = methodLogName + " - " + "[commandResultPermit] binary semaphore violation detected.";
            logger.fatal(message);
            throw new AssertionError(message);
        }

        // Read under the permit, like getExitStatus().
        String result = standardErrorString;
        commandResultPermit.release();
        return result;
    }

    /**
     * Returns the standard-output string produced by the most recent execution attempt for this object.
     *
     * @return The string that the receiving SystemCommandFromArray's standard output stream consumed after it had executed the command.
     */
    public String getStandardOutputString() {
        String methodLogName = classLogName + "::" + "getStandardOutputString()";
        logger.trace(methodLogName);

        // See the comment for commandResultPermit re a general explanation for this implementation.

        commandResultPermit.acquireUninterruptibly();
        if (0 != commandResultPermit.availablePermits()) {
            String message = methodLogName + " - " + "[commandResultPermit] binary semaphore violation detected.";
            logger.fatal(message);
            throw new AssertionError(message);
        }

        // Read under the permit, like getExitStatus().
        String result = standardOutputString;
        commandResultPermit.release();
        return result;
    }

    /**
     * Returns the timeout period.
     *
     * @return The number of seconds until which the command, if not yet completed, should be terminated. Zero if no timeout has
     *         been specified.
     */
    public long getTimeout() {
        String methodLogName = classLogName + "::" + "getTimeout()";
        logger.trace(methodLogName);

        // Zero means no timeout is applied.
        return this.timeout;
    }

    /**
     * Returns the working directory that will be used for command execution.
     *
     * @return The working directory that the command will be executed in. A null value indicates that the working directory of the currently executing Java process will be used.
     */
    public File getWorkingDirectory() {
        String methodLogName = classLogName + "::" + "getWorkingDirectory()";
        logger.trace(methodLogName);

        return this.workingDirectory;
    }

    /**
     * Interrupts the receiving SystemCommandFromArray's execution, if an execution is currently in-progress.
     * If no execution is underway, then no action is taken.
     */
    public void interrupt() {
        String methodLogName = classLogName + "::" + "isExecuting()";
        logger.trace(methodLogName);

        // intentionally do not use "synchronized", so we don't wait for execute() to finish
        // also do not wait for the interrupt to be properly executed

        // first get a reference to the object, then inspect that object
        ThreadWatchdog.Interrupt interrupt = this.interrupt;
        // The field is read once into a local, so the null check and execute() apply to the same
        // object even if execute() clears the field meanwhile.
        if (null != interrupt) {
            // Must be cleared before triggering, so execute() reports InterruptedException instead
            // of TimeoutException.
            timeoutCounting = false;
            // Returns without waiting for the command to stop; use awaitCompletion() for that.
            interrupt.execute();
        }
    }

    /**
     * Ascertains whether the receiving SystemCommandFromArray currently has a command in-progress.
     * This method by itself provides only a snapshot of the receiving SystemCommandFromArray's processing status, so if the caller needs to make an explicit determination of the receiving SystemCommandFromArray's processing status, then it needs to provide its own external synchronisation.
     *
     * @return {@code true} if the receiving SystemCommandFromArray is currently executing a command,
     *         {@code false} if the receiving SystemCommandFromArray is currently not executing a command.
     */
    public boolean isExecuting() {
        String methodLogName = classLogName + "::" + "isExecuting()";
        logger.trace(methodLogName);

        // Only a snapshot; it may change as soon as it is returned.
        return this.isExecuting;
    }

    /**
     * Sets the command encapsulated by the receiving SystemCommandFromArray.
     *
     * @param commandLineComponent The executable command line described by an array of strings in the same form as is required by the getRuntime().exec()
     *                             method. The element at array index 0 specifies the full path of the executable to execute, whilst
     *                             subsequent elements at array index positions >= 1 specify zero or more arguments to pass to the
     *                             executable. Must be a non-null array (without any set elements being null values).
     * @throws NullPointerException If {@code commandLineComponent} is null.
     */
    public synchronized void setCommandLine(String[] commandLineComponent) throws NullPointerException {
        String methodLogName = classLogName + "::" + "setCommandLine()";
        logger.trace(methodLogName);

        // This setter and the other setters are synchronized like execute(), so they wait for a
        // running execution to return and only affect the next run.
        if (null == commandLineComponent) {
            String message = methodLogName + " - " + "commandLine must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        // copy, so that later changes to the caller's array have no effect
        this.commandLine = Arrays.copyOf(commandLineComponent, commandLineComponent.length);
    }

    /**
     * Sets the timeout for this command.
     *
     * @param timeoutArg The number of seconds after which the command should be interrupted and terminated; zero for no timeout.
     * @throws IllegalArgumentException If {@code timeoutArg} is negative.
     */
    public synchronized void setTimeout(long timeoutArg) throws IllegalArgumentException {
        String methodLogName = classLogName + "::" + "setTimeout()";
        logger.trace(methodLogName);

        // Zero is accepted and disables the timeout.
        if (timeoutArg < 0) {
            String message = methodLogName + " - " + "timeout [" + timeoutArg + "] must not be negative.";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }

        this.timeout = timeoutArg;
    }

    /**
     * Sets the working directory that the encapsulated system command should execute within.
     *
     * @param workingDirectory The working directory that should be used when the encapsulated command
     *                         is initiated as a separate process.
     *                         A null value implies that the working directory of the current process should be used. May be null.
     */
    public synchronized void setWorkingDirectory(File workingDirectory) {
        String methodLogName = classLogName + "::" + "setWorkingDirectory()";
        logger.trace(methodLogName);

        // Null is allowed and means the current process's working directory.
        this.workingDirectory = workingDirectory;
    }
}
