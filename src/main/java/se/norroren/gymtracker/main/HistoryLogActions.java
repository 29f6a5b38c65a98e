/*
 * Callback interface for reacting when an exercise event is removed.
 */
package se.norroren.gymtracker.main;

import se.norroren.gymtracker.data.ExerciseEvent;

public interface HistoryLogActions {
	public void exerciseEventRemoved(ExerciseEvent exerciseEvent);
}
