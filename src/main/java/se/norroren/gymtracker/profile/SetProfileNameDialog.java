package se.norroren.gymtracker.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import se.norroren.gymtracker.R;

/**
 * Asks for the name of a new profile. The host activity must implement ProfileNameDialogAction and
 * gets the name on OK; an empty name creates nothing and keeps the dialog open. It has no cancel
 * button, so a name must be entered. Only one dialog exists at a time.
 */
public class SetProfileNameDialog extends DialogFragment {

	private static SetProfileNameDialog frag;

	public interface ProfileNameDialogAction {
		public void createNewProfileAction(String profileName);
		public void dismissProfileNameDialogAction();
	}

	ProfileNameDialogAction mListener;

	public static boolean isExists() {
		return frag != null;
	}

	public static SetProfileNameDialog newInstance(boolean clearCurrentActiveFragment) {
		// The caller has already reset the fragments; the flag needs nothing more here.
		frag = new SetProfileNameDialog();
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (ProfileNameDialogAction) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_profile_name, null);
		final EditText profileNameEditText = (EditText) view.findViewById(R.id.profileNameEditText);
		Button okButton = (Button) view.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String profileName = profileNameEditText.getText().toString().trim();
				if (!profileName.isEmpty()) {
					dismiss();
					mListener.createNewProfileAction(profileName);
				}
			}
		});
		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mListener.dismissProfileNameDialogAction();
		frag = null;
	}
}
