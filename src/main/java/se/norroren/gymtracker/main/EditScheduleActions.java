package se.norroren.gymtracker.main;

import se.norroren.gymtracker.data.IExerciseTemplate;
import se.norroren.gymtracker.data.ScheduleDay;

/**
 * Declares the calls that can be made in the edit schedule flow
 */
public interface EditScheduleActions {
	
	/**
	 * Tells the container to add the exercise to the specified schedule day
	 * @param exerciseTemplate The exercise to add
	 * @param dayOnSchedule The schedule day to add the exercise to
	 */
	void addExercise(IExerciseTemplate exerciseTemplate, ScheduleDay dayOnSchedule);

}
