/*
 * Background task that marks a fixed list of cardio exercises as time-based. It first blocks on
 * the helper's populate task, if one is set, so the sample templates it edits are in place before
 * it reads them. It then changes the matching sample templates and exercise templates of the first
 * category named Cardio, persisting each change. When no such category is found, nothing is
 * changed.
 */
package se.norroren.gymtracker;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.SampleExerciseTemplate;

final class UpgradeToV39Task extends AsyncTask<Void, Void, Void> {
	private DatabaseHelper helper;
	
	public UpgradeToV39Task(DatabaseHelper helper) {
		super();
		this.helper = helper;
	}
	
	private Void upgradeToV39() {
		Thread.currentThread().setName("UpgradeToV39Task");
		
		if (helper.populateDatabaseTask != null) {
			try {
				// Interruption or failure of the populate task is only logged; the upgrade
				// proceeds anyway.
				helper.populateDatabaseTask.get();
			} catch (InterruptedException exception) {
				helper.logException(exception, "upgrade to 39");
			} catch (ExecutionException exception) {
				helper.logException(exception, "upgrade to 39");
			}
		}
		
		// Matching is by exact, case-sensitive name through List.contains. Example: "Jump Rope"
		// matches, but "jump rope" does not.
		final List<String> TIME_EXERCISES = new ArrayList<String>();
		TIME_EXERCISES.add("Jump Rope");
		TIME_EXERCISES.add("Running Treadmill");
		TIME_EXERCISES.add("Step Machine");
		TIME_EXERCISES.add("Cross Trainer");
		TIME_EXERCISES.add("Burpee");
		TIME_EXERCISES.add("Jumping Jack");
		
		final List<ExerciseCategory> categories = helper.getCategories("Cardio");

		if (categories != null && !categories.isEmpty()) {
			// Only the first returned category is used when several share the name.
			final ExerciseCategory category = categories.get(0);
			
			final List<SampleExerciseTemplate> sampleExercises = helper.lookupSampleExerciseTemplatesForCategory(category);
			
			for (SampleExerciseTemplate sampleExerciseTemplate : sampleExercises) {
				if (TIME_EXERCISES.contains(sampleExerciseTemplate.getName())) {
					sampleExerciseTemplate.setTimeExerciseType();
					helper.updateSampleExerciseTemplate(sampleExerciseTemplate);
				}
			}
			
			final List<ExerciseTemplate> exerciseTemplatesForCategory = helper.lookupExerciseTemplatesForCategory(category);
			
			for (ExerciseTemplate exerciseTemplate : exerciseTemplatesForCategory) {
				if (TIME_EXERCISES.contains(exerciseTemplate.getName())) {
					exerciseTemplate.setTimeExerciseType();
					helper.updateExerciseTemplate(exerciseTemplate);
				}
			}
		}
		
		return null;
	}
	
	@Override
	protected final Void doInBackground(Void... params) {
		return upgradeToV39();
	}
	
	@Override
	protected final void onPostExecute(final Void result) {
		super.onPostExecute(result);
	}
}
