/*
 * Join row pairing a sample exercise template with an exercise category, kept by ORMLite as a
 * generated id plus two foreign-key columns. It has the same shape as the template-category link
 * but points at the sample template table. The two-argument constructor logs a stack trace when
 * either end has not been saved.
 */
package se.norroren.gymtracker.data;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;

public class CategorySampleExerciseTemplate {
    private static final String TAG = CategorySampleExerciseTemplate.class.getSimpleName();

    public static final String SAMPLE_EXERCISE_TEMPLATE_ID_FIELD_NAME = "sampleexercisetemplate_id";
    public static final String EXERCISE_CATEGORY_ID_FIELD_NAME = "exercisecategory_id";

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnName=EXERCISE_CATEGORY_ID_FIELD_NAME, foreign = true)
    ExerciseCategory exerciseCategory;

    @DatabaseField(columnName=SAMPLE_EXERCISE_TEMPLATE_ID_FIELD_NAME, foreign = true)
    SampleExerciseTemplate sampleExerciseTemplate;

    /**
     * Needed by ORMLite to create instances for the rows it reads.
     */
    public CategorySampleExerciseTemplate() {
    }

    public CategorySampleExerciseTemplate(SampleExerciseTemplate sampleExerciseTemplate, ExerciseCategory exerciseCategory) {
        this.sampleExerciseTemplate = sampleExerciseTemplate;
        this.exerciseCategory = exerciseCategory;

        // isInDatabase reports whether an id has been assigned; a missing id is only logged, never
        // rejected.
        if(!sampleExerciseTemplate.isInDatabase()) {
            try {
                throw new Exception();
            } catch (Exception ex) {
                Log.e(TAG, "exercise sample template not in db", ex);
            }
        }
        if(!exerciseCategory.isInDatabase()) {
            try {
                throw new Exception();
            } catch (Exception exCat2) {
                Log.e(TAG, "exercise category not in db", exCat2);
            }
        }
    }
}
