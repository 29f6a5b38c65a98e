package se.norroren.gymtracker;

import java.util.Comparator;

import se.norroren.gymtracker.data.ExerciseCategory;

/**
 * Orders categories by name with String.compareTo, which is case-sensitive: "Zumba" sorts before
 * "abs". Both arguments must be ExerciseCategory, and a null name throws. The helper argument is
 * not used.
 */
final class ExerciseCategoryNameComparator implements Comparator {

	ExerciseCategoryNameComparator(DatabaseHelper databaseHelper) {
	}

	@Override
	public final int compare(Object objectLHS, Object objectRHS) {
		ExerciseCategory lhs = (ExerciseCategory) objectLHS;
		ExerciseCategory rhs = (ExerciseCategory) objectRHS;
		return lhs.getName().compareTo(rhs.getName());
	}

}
