/*
 * Opens profile editing when a routine in the list is long-pressed.
 */
package se.norroren.gymtracker.main;

import android.view.View;
import android.widget.AdapterView;

class RoutineItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final ExerciseRoutinesLoadedRunnable runnable;
	RoutineItemLongClickListener(ExerciseRoutinesLoadedRunnable r) {
		runnable = r;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		runnable.task.mainFragment.getGymTrackerActivity().displayEditProfile();
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}
}
