/*
 * Applies loaded exercise routines to MainFragment's views. With no routines it shows the
 * add-routines button and highlights the exercises nav item. Otherwise it fills the routine list
 * and wires tap and long-press listeners, which reach the fragment back through this runnable's
 * task field.
 */
package se.norroren.gymtracker.main;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import se.norroren.gymtracker.R;

class ExerciseRoutinesLoadedRunnable implements Runnable {
	final GetRoutinesTask task;
	final ArrayList exerciseRoutines;
	ExerciseRoutinesLoadedRunnable(GetRoutinesTask t, ArrayList routines) {
		task = t;
		exerciseRoutines = routines;
	}

	@Override
	public void run() {
		if(exerciseRoutines.isEmpty()) {
			//Profile has no exercise schedules yet, hide the exercise routines container
			//and show the button for adding routines, unless the user is editing the profile right now
			if(!task.mainFragment.getGymTrackerActivity().isEditProfileTheCurrentlyActiveFragment()) {
				task.mainFragment.getGymTrackerActivity().highlightExercisesNavItem();
				task.mainFragment.exerciseRoutineContainer.setVisibility(View.GONE);
				final Button addExerciseRoutinesBtn = (Button) task.mainFragment.rootView.findViewById(R.id.addExerciseRoutinesBtn);
				addExerciseRoutinesBtn.setVisibility(View.VISIBLE);
				addExerciseRoutinesBtn.setOnClickListener(new AddRoutinesButtonClickListener(this));
			}
		}else {
			// Undoes the empty-state changes, since a profile can gain routines after the add
			// button was shown.
			task.mainFragment.exerciseRoutineContainer.setVisibility(View.VISIBLE);
			task.mainFragment.getGymTrackerActivity().clearEditScheduleNavItemHighlight();
			Button addExerciseRoutinesBtn = (Button) task.mainFragment.rootView.findViewById(R.id.addExerciseRoutinesBtn);
			addExerciseRoutinesBtn.setVisibility(View.GONE);
			// A new adapter is built on each run, replacing any list shown for a previously loaded
			// profile.
			ExerciseRoutineAdapter listViewAdapter = new ExerciseRoutineAdapter(task.mainFragment.getActivity(), R.layout.exercise_routine_list_view_item, exerciseRoutines);
			task.mainFragment.exerciseRoutinesList.setAdapter(listViewAdapter);
			// Both listeners hold this runnable and read the list back through its adapter, so
			// they always see the routines shown now.
			task.mainFragment.exerciseRoutinesList.setOnItemClickListener(new RoutineItemClickListener(this));
			task.mainFragment.exerciseRoutinesList.setLongClickable(true);
			task.mainFragment.exerciseRoutinesList.setOnItemLongClickListener(new RoutineItemLongClickListener(this));
		}
	}
}
