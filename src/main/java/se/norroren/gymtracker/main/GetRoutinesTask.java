/*
 * Reads the active profile's exercise routines on a background thread. It then passes
 * ExerciseRoutinesLoadedRunnable to the database helper's waitForLoadDatabaseTask instead of
 * changing views itself. MainFragment creates one task per load and cancels the previous one.
 */
package se.norroren.gymtracker.main;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import se.norroren.gymtracker.model.ExerciseRoutine;

class GetRoutinesTask extends AsyncTask<Void, Double, ArrayList<ExerciseRoutine>> {
	private long startTime;
	final MainFragment mainFragment;

	private ArrayList<ExerciseRoutine> exerciseRoutines = new ArrayList<ExerciseRoutine>();

	public GetRoutinesTask(MainFragment fragment) {
		super();
		mainFragment = fragment;
	}

	@Override
	protected ArrayList<ExerciseRoutine> doInBackground(Void... arg0) {
		Thread.currentThread().setName("GetRoutinesTask");
		startTime = System.currentTimeMillis();
		HashMap days = mainFragment.databaseHelper.getExerciseRoutines();
		// Returns null when cancelled during the query; AsyncTask then calls onCancelled instead
		// of onPostExecute, so null never reaches the runnable.
		ArrayList<ExerciseRoutine> exerciseRoutines = null;
		if(!isCancelled()) {
			exerciseRoutines = new ArrayList<ExerciseRoutine>(days.values());
		}
		return exerciseRoutines;
	}

	/**
	 * Reports true until onPostExecute stores the result, because the field starts as an empty
	 * list.
	 */
	public boolean isExerciseRoutinesListEmpty() {
		return exerciseRoutines.isEmpty();
	}

	@Override
	protected void onPostExecute(ArrayList<ExerciseRoutine> exerciseRoutines) {
		super.onPostExecute(exerciseRoutines);
		this.exerciseRoutines = exerciseRoutines;
		mainFragment.databaseHelper.waitForLoadDatabaseTask(
				new ExerciseRoutinesLoadedRunnable(this, exerciseRoutines));
	}
}
