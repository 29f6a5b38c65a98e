/*
 * Runnable that removes one exercise and its sets through the helper's DAOs, logging any SQL
 * failure under the "db" tag.
 */
package se.norroren.gymtracker;

import java.sql.SQLException;

import se.norroren.gymtracker.data.Exercise;

final class ExerciseDeleter implements Runnable {
	private DatabaseHelper helper;
	private Exercise exercise;
	
	ExerciseDeleter(DatabaseHelper helper, Exercise exercise) {
		this.helper = helper;
		this.exercise = exercise;
	}
	
	@Override
	public final void run() {
		try {
			// Refreshing first loads the stored row, so the set collection handed to the set
			// delete reflects the database.
			this.helper.getExerciseDao().refresh(this.exercise);
			this.helper.getExerciseSetDao().delete(exercise.getSets());
			this.helper.getExerciseDao().delete(this.exercise);
		} catch (SQLException exception) {
			this.helper.logException(exception, "db");
		}
	}
}
