/*
 * Handles the new-profile button by asking MainFragment to open the profile-name dialog with
 * clearCurrentActiveFragment set to true.
 */
package se.norroren.gymtracker.main;

import android.view.View;

class NewProfileClickListener implements View.OnClickListener {
	final MainFragment mainFragment;
	NewProfileClickListener(MainFragment fragment) {
		mainFragment = fragment;
	}
	@Override
	public void onClick(View v) {
		mainFragment.createProfile(true);
	}
}
