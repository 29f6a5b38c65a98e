/*
 * Runnable that creates and starts a new WaitForLoadDatabaseTask for the fetcher and runnable;
 * each run starts a separate task.
 */
package se.norroren.gymtracker;


final class WaitForLoadDatabaseTaskStarter implements Runnable {
	private DatabaseFetcher fetcher;
	private Runnable runnable;
	
	WaitForLoadDatabaseTaskStarter(DatabaseFetcher fetcher, Runnable runnable) {
		this.fetcher = fetcher;
		this.runnable = runnable;
	}
	
	@Override
	public final void run() {
		new WaitForLoadDatabaseTask(this.fetcher, this.runnable).execute();
	}
}
