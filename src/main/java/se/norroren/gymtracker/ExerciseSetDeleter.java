/*
 * Runnable that deletes a single exercise set through the helper's set DAO; a SQL failure is
 * logged under "db" and not rethrown.
 */
package se.norroren.gymtracker;

import java.sql.SQLException;

import se.norroren.gymtracker.data.ExerciseSet;

final class ExerciseSetDeleter implements Runnable {
	private DatabaseHelper helper;
	private ExerciseSet exerciseSet;
	
	ExerciseSetDeleter(DatabaseHelper helper, ExerciseSet exerciseSet) {
		this.helper = helper;
		this.exerciseSet = exerciseSet;
	}
	
	@Override
	public final void run() {
		try {
			this.helper.getExerciseSetDao().delete(this.exerciseSet);
		} catch (SQLException exception) {
			this.helper.logException(exception, "db");
		}
	}
}
