/*
 * Work GameTick runs per game tick and per frame until isDone.
 */
package telnoRix;

public interface PeriodicTask {
	abstract boolean isDone();
	abstract void framePeriodic();
	abstract void gameTickPeriodic();
}
