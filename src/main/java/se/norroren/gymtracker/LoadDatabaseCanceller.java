/*
 * Runnable that tells the fetcher to cancel its load-database task.
 */
package se.norroren.gymtracker;


final class LoadDatabaseCanceller implements Runnable {
	private DatabaseFetcher fetcher;
	
	LoadDatabaseCanceller(DatabaseFetcher fetcher) {
		this.fetcher = fetcher;
	}
	
	@Override
	public final void run() {
		this.fetcher.cancelLoadDatabaseTask();
	}
}
