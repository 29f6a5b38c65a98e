/*
 * Runnable that deletes an exercise's sets and then the exercise itself through the fetcher's
 * helper, without refreshing the exercise first. Each delete has its own catch, so the exercise
 * delete is still attempted when deleting the sets fails.
 */
package se.norroren.gymtracker;

import java.sql.SQLException;

import se.norroren.gymtracker.data.Exercise;

final class ExerciseWithSetsDeleter implements Runnable {
	private DatabaseFetcher fetcher;
	private Exercise exercise;
	
	ExerciseWithSetsDeleter(DatabaseFetcher fetcher, Exercise exercise) {
		this.fetcher = fetcher;
		this.exercise = exercise;
	}
	
	@Override
	public final void run() {
		try {
			this.fetcher.databaseHelper.getExerciseSetDao().delete(this.exercise.getSets());
		} catch (SQLException exception) {
			this.fetcher.databaseHelper.logException(exception, "db");
		}
		
		try {
			this.fetcher.databaseHelper.getExerciseDao().delete(this.exercise);
		} catch (SQLException exception) {
			this.fetcher.databaseHelper.logException(exception, "db");
		}
	}
}
