/*
 * Handles taps on the add-routines button, which ExerciseRoutinesLoadedRunnable shows for a
 * profile without routines, by opening the navigation drawer.
 */
package se.norroren.gymtracker.main;

import android.view.View;

class AddRoutinesButtonClickListener implements View.OnClickListener {
	final ExerciseRoutinesLoadedRunnable runnable;
	AddRoutinesButtonClickListener(ExerciseRoutinesLoadedRunnable r) {
		runnable = r;
	}
	@Override
	public void onClick(View v) {
		runnable.task.mainFragment.getGymTrackerActivity().openNavDrawer();
	}
}
