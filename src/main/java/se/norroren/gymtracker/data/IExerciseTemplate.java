package se.norroren.gymtracker.data;

/**
 * Common interface of stored exercise templates and sample exercise templates.
 */
public interface IExerciseTemplate {
    /**
     *
     * @return true if this is a SampleExerciseTemplate
     */
    boolean isSample();

    String getName();

    ScheduleDay getScheduleDay();  // null for sample exercises

    void setWeightExerciseType();

    void setTimeExerciseType();

    boolean isTimedExercise();

    boolean isWeightExercise();

    /**
     * Database id; 0 until the row has been created.
     */
    int getID();
}
