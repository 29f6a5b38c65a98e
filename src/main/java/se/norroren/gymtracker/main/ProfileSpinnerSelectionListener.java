/*
 * Reacts to profile spinner selections by loading the chosen profile, resetting the activity's
 * fragments and reloading the routine list.
 */
package se.norroren.gymtracker.main;

import android.view.View;
import android.widget.AdapterView;

import se.norroren.gymtracker.data.Profile;

class ProfileSpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
	final MainFragment mainFragment;
	ProfileSpinnerSelectionListener(MainFragment fragment) {
		mainFragment = fragment;
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Profile activeProfile = mainFragment.databaseHelper.getActiveProfile();
		String selectedProfile = mainFragment.getSelectedProfile();
		// Selecting the profile that is already active does nothing, so rebuilding or reselecting
		// the spinner for that profile does not reload it again.
		if(!selectedProfile.equals(activeProfile.getName())) {
			mainFragment.databaseHelper.startLoadDatabaseTask(selectedProfile);
			mainFragment.getGymTrackerActivity().resetFragments();
			mainFragment.initializeExerciseRoutineList();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {		
	}
}
