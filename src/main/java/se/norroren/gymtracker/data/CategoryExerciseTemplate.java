/*
 * Links one exercise template to one exercise category as an ORMLite join row with a generated id
 * and two foreign-key columns. Both ends should already be saved; the two-argument constructor
 * logs a stack trace for each end that is not.
 */
package se.norroren.gymtracker.data;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;

public class CategoryExerciseTemplate {

    private static final String TAG = CategoryExerciseTemplate.class.getSimpleName();

    public static final String EXERCISE_TEMPLATE_ID_FIELD_NAME = "exercisetemplate_id";
    public static final String EXERCISE_CATEGORY_ID_FIELD_NAME = "exercisecategory_id";

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnName=EXERCISE_CATEGORY_ID_FIELD_NAME, foreign = true)
    ExerciseCategory exerciseCategory;

    @DatabaseField(columnName=EXERCISE_TEMPLATE_ID_FIELD_NAME, foreign = true)
    ExerciseTemplate exerciseTemplate;

    /**
     * No-argument constructor that ORMLite uses when it builds rows read from the table.
     */
    public CategoryExerciseTemplate() {
    }

    public CategoryExerciseTemplate(ExerciseTemplate exerciseTemplate, ExerciseCategory exerciseCategory) {
        this.exerciseTemplate = exerciseTemplate;
        this.exerciseCategory = exerciseCategory;

        // An unsaved end is still stored in the field; throwing and catching here only puts the
        // caller's stack in the log, and construction carries on.
        if(!exerciseTemplate.isInDatabase()) {
            try {
                throw new Exception();
            } catch (Exception ex) {
                Log.e(TAG, "exercise template not in db", ex);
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
