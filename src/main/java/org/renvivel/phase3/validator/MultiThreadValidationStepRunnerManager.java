/*
 * Runs ValidationStep objects on a fixed thread pool, feeding them from an input queue and
 * collecting finished steps in an output queue. Steps enqueued before start() wait in the input
 * queue. start(), and each enqueue after it, drains that queue by building one
 * ValidationStepRunner per element; the runner's constructor takes its step on the calling thread
 * before the runner is handed to the executor. Each runner runs its step, marks the report ERROR
 * if the step throws, advances the shared progress bar, and puts the step into the output queue
 * for dequeue(). stop() flushes the remaining input and shuts the executor down. acceptedSteps and
 * returnedSteps let queueIsEmpty report completion after stop.
 */
package org.renvivel.phase3.validator;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * A ValidationStepRunnerManager that uses multiple threads to execute ValidationStep objects.
 * The input queue is set up internally, is accessed via the 'enqueue' method. Similarly, the output
 * queue is not accessible by the client, but all ValidationStep objects enqueued via 'enqueue()' are later
 * available via 'dequeue()'.
 *
 */
public class MultiThreadValidationStepRunnerManager implements ValidationStepRunnerManager{

    /**
     * Each runner is bound to exactly one step, which it takes at construction.
     */
    class ValidationStepRunner implements Runnable {
        private final ValidationStep vs;

        public ValidationStepRunner() throws InterruptedException {
            long start;
            String threadName = Thread.currentThread().getName();

            start = System.currentTimeMillis();
            // take() blocks on an empty queue; the shown callers construct a runner only after
            // seeing the input queue non-empty.
            vs = inputBq.take();
            logger.debug(threadName + " created the ValidationStepRunner in " +
                        (System.currentTimeMillis() - start) + " ms for " + vs.toString());

        }

        public void run() {
            logger.trace("");
            long start;
            String threadName = Thread.currentThread().getName();

            logger.debug(threadName + " - Starting validation for  " + vs.toString());
            start = System.currentTimeMillis();
            try {
                vs.runValidation();
            } catch (Throwable e) {
                // A step that throws still goes to the output queue, with its report marked ERROR.
                vs.validationReport().attemptStatus(ValidationReport.STATUS.ERROR, e.toString());
                logger.error(threadName + " - " + e.toString());
            }

            logger.debug(threadName + " - Finished validation in " +
                        (System.currentTimeMillis() - start) + " ms for " + vs.toString());
            // Called for failed steps too, so the bar moves exactly once per finished step.
            incProgressBar();
            try {
                start = System.currentTimeMillis();
                // With LinkedBlockingQueue's default capacity, put does not wait for space here.
                outputBq.put(vs);
                logger.debug(threadName + " Time spent to put in output queue: " + (System.currentTimeMillis() - start) + " ms");
            } catch (InterruptedException e) {
                // If the put is interrupted, the step never reaches the output queue, and only its
                // report records the error.
                vs.validationReport().attemptStatus(ValidationReport.STATUS.ERROR, e.getMessage());
                logger.error(threadName + " - " + e.toString());
            }
        }
    }

    private static final Logger logger = Logger.getLogger(MultiThreadValidationStepRunnerManager.class);

    private final BlockingQueue<ValidationStep> inputBq = new LinkedBlockingQueue<ValidationStep>();
    private final BlockingQueue<ValidationStep> outputBq = new LinkedBlockingQueue<ValidationStep>();

    /**
     * acceptedSteps counts steps that reached the input queue and returnedSteps counts dequeued
     * steps; after stop, queueIsEmpty compares the two.
     */
    private int acceptedSteps = 0;
    private int returnedSteps = 0;

    private boolean started = false;
    private boolean stopped = false;

    /**
     * Amount added to the progress bar per finished step; for example, 0.5 advances the bar by 5
     * after 10 steps.
     */
    private final double incPerStep;
    private final ProgressBar progressBar;

    private final ExecutorService threadExecutor;

    public MultiThreadValidationStepRunnerManager(double incPerStep, ProgressBar progressBar, int howManyThreads) {
        this.incPerStep = incPerStep;
        this.progressBar =  progressBar;
        // Caps how many steps run at once; further runners wait in the executor's own queue.
        this.threadExecutor = Executors.newFixedThreadPool(howManyThreads);
    }

    /**
     * Synchronized because pool threads call it concurrently on the shared bar.
     */
    private synchronized void incProgressBar() {
        if (progressBar == null) return;
        progressBar.increment(incPerStep);
    }

    public ValidationStep dequeue() throws InterruptedException {
        logger.trace("");
        ValidationStep vs;
        // Blocks until some runner has finished; steps come out in completion order, not enqueue
        // order.
        vs = outputBq.take();
        returnedSteps ++;
        return vs;
    }

    public void enqueue(ValidationStep vs) {
        logger.trace("");
        if (vs == null) {
            logger.error("Null input argument: vs");
            throw new IllegalArgumentException("Null input argument: vs");
        }
        if (stopped) {
            String msg = "ValidationStepRunnerManager was already stopped.";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        try {
            inputBq.put(vs);
            // Counted only after put succeeds, so a failed put leaves the counts unchanged.
            acceptedSteps ++;
            // Before start, the step simply waits in inputBq until start() drains it.
            if (started) {
                // Loops until the queue is empty, so it can also dispatch steps that other threads
                // added in the meantime.
                while (!inputBq.isEmpty()) {
                    threadExecutor.execute(new ValidationStepRunner());
                }
            }
        } catch (Throwable e) {
            // On failure the step's report is marked ERROR instead of the exception reaching the
            // caller.
            vs.validationReport().attemptStatus(ValidationReport.STATUS.ERROR, e.getMessage());
            logger.error(e.toString());
        }
    }

    public boolean queueIsEmpty() {
        logger.trace("");
        // Before start, the manager counts as empty when nothing waits in the input queue.
        if (!started) {
            return inputBq.isEmpty();
        }
        if (!stopped) {
            // While running, it never reports empty, since steps may still be in flight.
            return false;
        } else {
            // After stop, the manager counts as empty once every accepted step has been dequeued,
            // for example 10 accepted and 10 returned.
            return returnedSteps == acceptedSteps;
        }
    }

    public void start() {
        logger.trace("");
        if (started) {
            String msg = "ValidationStepRunnerManager was already started.";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // Set before draining, so any enqueue from this point on dispatches its own step.
        started = true;
        // if any element is already in the queue, do start it
        while (!inputBq.isEmpty()) {
            try {
                threadExecutor.execute(new ValidationStepRunner());
            } catch (InterruptedException e) {
                logger.error(e.toString());
            }
        }

    }

    public void stop() {
        logger.trace("");
        // Set first, so enqueue rejects new steps while the flush below runs.
        stopped = true;
        // Flush the pending queue
        while (!inputBq.isEmpty()) {
            try {
                threadExecutor.execute(new ValidationStepRunner());
            } catch (InterruptedException e) {
                logger.error(e.toString());
            }
        }
        // Accepted steps minus those already dequeued and those waiting in the output queue; 10
        // accepted with 2 dequeued and 3 waiting logs 5.
        int pending = acceptedSteps - returnedSteps - outputBq.size();
        logger.info("The pending " + pending + " ValidationStep will be executed, no additional ones will be enqueued.");
        // shutdown lets submitted runners finish but does not wait for them; callers collect
        // results through dequeue.
        threadExecutor.shutdown();
    }

}
