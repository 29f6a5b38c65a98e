/*
 * Handles the delete-profile button. When any profile names are listed, it asks for confirmation
 * to remove the profile selected in the spinner; otherwise the tap is ignored.
 */
package se.norroren.gymtracker.main;

import android.view.View;

class DeleteProfileClickListener implements View.OnClickListener {
	final MainFragment mainFragment;
	DeleteProfileClickListener(MainFragment fragment) {
		mainFragment = fragment;
	}
	@Override
	public void onClick(View v) {
		if(!mainFragment.listOfProfileNames.isEmpty()) {
			String profileName = mainFragment.getSelectedProfile();
			RemoveProfileQuestion.showDialog(mainFragment.getActivity().getFragmentManager(), profileName);
		}
	}
}
