/*
 * Orders exercise templates by ascending getIndex value, with equal indexes comparing as 0; e.g.
 * indexes 3 and 5 give -1, so 3 sorts first.
 */
package se.norroren.gymtracker.exercise;

import java.util.Comparator;

import se.norroren.gymtracker.data.ExerciseTemplate;

public class ExerciseTemplateIndexValueComparator implements Comparator<ExerciseTemplate> {
    @Override
    public int compare(ExerciseTemplate exercise1, ExerciseTemplate exercise2) {
        int result = 0;
        if (exercise1.getIndex() < exercise2.getIndex()) {
            result = -1;
        } else if (exercise1.getIndex() > exercise2.getIndex()) {
            result = 1;
        }
        return result;
    }
}
