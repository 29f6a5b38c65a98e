package se.norroren.gymtracker;

import java.util.Comparator;

import se.norroren.gymtracker.data.ExerciseCategory;

/**
 * Orders categories by name with String.compareTo, which is case-sensitive: "Zumba" sorts before
 * "abs". Both arguments must be ExerciseCategory, and a null name throws.
 */
final class ExerciseCategoryNameComparator2 implements Comparator {
	/**
	 * The helper argument is not used.
	 */
	ExerciseCategoryNameComparator2(DatabaseHelper helper) {
	}
	
	@Override
	public final int compare(Object object1, Object object2) {
        final ExerciseCategory e1 = (ExerciseCategory) object1;
        final ExerciseCategory e2 = (ExerciseCategory) object2;
        return e1.getName().compareTo(e2.getName());
    }
}
