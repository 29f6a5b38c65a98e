/*
 * Starts the tapped routine's day unless another listed routine still has an ongoing last event.
 * In that case a dialog asks whether to remove that day's event and start this one, and
 * MainFragment receives the answer.
 */
package se.norroren.gymtracker.main;

import android.view.View;
import android.widget.AdapterView;

import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.model.ExerciseRoutine;

class RoutineItemClickListener implements AdapterView.OnItemClickListener {
	final ExerciseRoutinesLoadedRunnable runnable;
	RoutineItemClickListener(ExerciseRoutinesLoadedRunnable r) {
		runnable = r;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		ExerciseRoutine selectedRoutine = (ExerciseRoutine) runnable.task.mainFragment.exerciseRoutinesList.getAdapter().getItem(pos);
		// Only the first other ongoing routine found is offered. Example: A ongoing and B idle;
		// tapping B asks about A, while tapping A launches A directly.
		for(int i=0;i<runnable.task.mainFragment.exerciseRoutinesList.getAdapter().getCount();i++) {
			ExerciseRoutine otherRoutine = (ExerciseRoutine) runnable.task.mainFragment.exerciseRoutinesList.getAdapter().getItem(i);
			if(!otherRoutine.equals(selectedRoutine) && otherRoutine.isLastEventStillOngoing()) {										
				ScheduleDay selectedDaySchedule = selectedRoutine.getScheduleDay();
				RemoveOngoingDayAndStartThisDayInsteadQuestion.showDialog(
						selectedDaySchedule, otherRoutine.getScheduleDay(), runnable.task.mainFragment.getActivity().getSupportFragmentManager());
				return;
			}
		}
		runnable.task.mainFragment.launchExercise(selectedRoutine.getScheduleDay());	
	}
}
