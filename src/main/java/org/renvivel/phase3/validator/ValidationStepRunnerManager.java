/*
 * Contract for a queue of validation steps: add, remove, check emptiness, and start or stop
 * processing.
 */
package org.renvivel.phase3.validator;

public interface ValidationStepRunnerManager
{
	public void enqueue(ValidationStep vs);
	public void start();
	public void stop();
	public boolean queueIsEmpty();
	public ValidationStep dequeue() throws InterruptedException;
}
