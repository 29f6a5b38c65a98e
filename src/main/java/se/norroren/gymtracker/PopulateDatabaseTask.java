/*
 * Background task that names its worker thread and runs the helper's sample exercise template
 * population off the calling thread.
 */
package se.norroren.gymtracker;

import android.os.AsyncTask;

final class PopulateDatabaseTask extends AsyncTask<Void, Void, Void> {
	private DatabaseHelper helper;
	
	public PopulateDatabaseTask(DatabaseHelper helper) {
		super();
		this.helper = helper;
	}
	
	@Override
	protected final Void doInBackground(Void... params) {
		Thread.currentThread().setName("PopulateDatabaseTask");
		
		this.helper.populateSampleExerciseTemplates();

		return null;
	}
	
	@Override
	protected final void onPostExecute(final Void result) {
		super.onPostExecute(result);
	}
}
