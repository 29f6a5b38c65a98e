/*
 * Runnable that, when run, invokes the callback stored on the given WaitForLoadDatabaseTask.
 */
package se.norroren.gymtracker;

final class WaitTaskCallback implements Runnable {
	private WaitForLoadDatabaseTask task;
	
	WaitTaskCallback(WaitForLoadDatabaseTask task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		this.task.callback.run();
	}
}
