package se.norroren.gymtracker;

import java.util.Comparator;

import se.norroren.gymtracker.data.ExerciseCategory;

/**
 * Sorts categories by name using case-sensitive String.compareTo. The helper argument is not used.
 */
final class ExerciseCategoryNameSorter implements Comparator {

	ExerciseCategoryNameSorter(DatabaseHelper databaseHelper) {
	}

	@Override
	public final int compare(Object objectLHS, Object objectRHS) {
		ExerciseCategory lhs = (ExerciseCategory) objectLHS;
		ExerciseCategory rhs = (ExerciseCategory) objectRHS;
		return lhs.getName().compareTo(rhs.getName());
	}

}
