/*
 * Background task that blocks until the fetcher's load task has ended, then, in onPostExecute on
 * the main thread, passes the helper's waitForPopulateDatabaseTask a WaitTaskCallback that runs
 * the stored runnable. With no load task set, the wait returns at once.
 */
package se.norroren.gymtracker;

import android.os.AsyncTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;


final class WaitForLoadDatabaseTask extends AsyncTask<Void, Void, Void> {
	private DatabaseFetcher fetcher;
	final Runnable callback;
	
	public WaitForLoadDatabaseTask(DatabaseFetcher fetcher, final Runnable runnable) {
		super();
		this.fetcher = fetcher;
		this.callback = runnable;
	}

	private Void runInBackground() {
		Thread.currentThread().setName("WaitForLoadDatabaseTask");
		
		waitForLoadTask();
		
		return null;
	}
	
	private void waitForLoadTask() {
		if (this.fetcher.loadDatabaseTask != null) {
			try {
				this.fetcher.loadDatabaseTask.get();
			} catch (InterruptedException exception) {
				// An interrupted wait sleeps 100 ms and waits again, recursively, until get
				// returns or the load task ends in failure or cancellation.
				retryWait();
			} catch (ExecutionException | CancellationException exception) {
				// The load task has ended: a failed or cancelled load is not waited on again.
			}
		}
	}
	
	private void retryWait() {
  	try {
			Thread.sleep(100L);
		} catch (InterruptedException exception) {
			this.fetcher.databaseHelper.logException(exception, "db");
		}
  	waitForLoadTask();
	}
	
	@Override
	protected final Void doInBackground(Void... params) {
		return runInBackground();
	}
	
	@Override
	protected final void onPostExecute(final Void result) {
		super.onPostExecute(result);
		
		this.fetcher.databaseHelper.waitForPopulateDatabaseTask(new WaitTaskCallback(this));
	}
}
