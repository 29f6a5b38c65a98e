/*
 * Minimal exercise template that stores only a name, a seconds time goal and an exercise type,
 * sharing the IExerciseTemplate interface with ExerciseTemplate. It never belongs to a schedule,
 * so getScheduleDay returns null and isSample returns true. The comma-joined category text is
 * computed once from the list passed on the first call and stays cached until
 * resetCategoriesString clears it.
 */
package se.norroren.gymtracker.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.List;

/**
 * This class can be seen as a skeleton of the ExerciseTemplate class. The only stuff common
 * with ExerciseTemplate is the IExerciseTemplate interface.
 */
public class SampleExerciseTemplate implements IExerciseTemplate {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(index=true)
    private String name;

    @DatabaseField
    private int secondsTimeGoal;

    /** One of ExerciseTemplate.WEIGHT_EXERCISE_TYPE or ExerciseTemplate.TIME_EXERCISE_TYPE */
    @DatabaseField
    private byte typeOfExercise;

    /**
     * Not a database column; holds the joined category text between resets.
     */
    private String categoriesString;


    public SampleExerciseTemplate() {
        // -1 marks that no time goal is set; the type field stays 0, the weight type.
        secondsTimeGoal = -1;
    }

    public SampleExerciseTemplate(String name) {
        this();
        this.name = name;
    }

    /**
     * timeDuration is in seconds and ends up as the value getTimeDurationGoal returns.
     */
    public SampleExerciseTemplate(String name, int timeDuration) {
        this(name);
        this.secondsTimeGoal = timeDuration;
    }

    /**
     *
     * @param categories All the categories associated with this template
     * @return The category names separated by commas, cached after the first call
     */
    public String getCategoriesString(List<ExerciseCategory> categories) {
        // After the first call the categories argument is ignored, so a changed list shows only
        // after resetCategoriesString. With Legs and Back the text is "Legs, Back"; an empty list
        // caches an empty string.
        if(categoriesString == null) {
            int i = 0;
            categoriesString = "";
            for (ExerciseCategory category : categories) {
                if (i++ == 0) {
                    categoriesString = category.getName();
                    continue;
                }
                categoriesString += ", " + category.getName();
            }
        }
        return categoriesString;
    }

    @Override
    public boolean isSample() {
        return true;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ScheduleDay getScheduleDay() {
        return null;
    }

    public int getTimeDurationGoal() {
        return secondsTimeGoal;
    }

    public byte getTypeOfExercise() {
        return typeOfExercise;
    }

    /**
     * 0 means ORMLite has not yet assigned a generated id.
     */
    public boolean isInDatabase() {
        return id != 0;
    }

    @Override
    public boolean isTimedExercise() {
        return typeOfExercise == ExerciseTemplate.TIME_EXERCISE_TYPE;
    }

    @Override
    public boolean isWeightExercise() {
        return typeOfExercise == ExerciseTemplate.WEIGHT_EXERCISE_TYPE;
    }

    public void resetCategoriesString() {
        categoriesString = null;
    }

    @Override
    public void setTimeExerciseType() {
        typeOfExercise = ExerciseTemplate.TIME_EXERCISE_TYPE;
    }

    public void setTypeOfExercise(byte typeOfExercise) {
        this.typeOfExercise = typeOfExercise;
    }

    @Override
    public void setWeightExerciseType() {
        typeOfExercise = ExerciseTemplate.WEIGHT_EXERCISE_TYPE;
    }
}
