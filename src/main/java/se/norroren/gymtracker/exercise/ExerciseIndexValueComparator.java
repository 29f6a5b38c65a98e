/*
 * Orders exercises by ascending getIndex value, comparing directly rather than subtracting, and
 * returns -1, 0 or 1; equal indexes compare as equal.
 */
package se.norroren.gymtracker.exercise;

import java.util.Comparator;

import se.norroren.gymtracker.data.Exercise;

public class ExerciseIndexValueComparator implements Comparator<Exercise> {
    @Override
    public int compare(Exercise exercise1, Exercise exercise2) {
        int index1 = exercise1.getIndex();
        int index2 = exercise2.getIndex();
        if (index1 < index2) {
            return -1;
        } else if (index1 > index2) {
            return 1;
        } else {
            return 0;
        }
    }
}
