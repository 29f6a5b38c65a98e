package se.norroren.gymtracker.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import se.norroren.gymtracker.R;

/**
 * Starts a dialog for asking if the user really want to remove a profile.
 * <ul>
 * <li>The activity where this dialog is shown must implement the
 * RemoveProfileUserActionListener interface</li>
 * <li>The activity must keep track on which profile is choosen. This should be
 * sent as an argument to this dialog when calling showDialog.</li>
 * <li>It will be the activity that get the result.</li>
 * </ul>
 */
public class RemoveProfileQuestion extends DialogFragment {

	/**
	 * Bundle key for the profile name passed through the arguments.
	 */
	private static final String PROFILE_NAME_KEY = "profileNameKey";
	public enum UserRemoveProfileQuestionAnswer {
		POSITIVE_RESPONSE, NEGATIVE_RESPONSE
	}
	
	/**
	 * One instance per process, cleared in onDismiss, so only one removal question is shown at a
	 * time.
	 */
	private static RemoveProfileQuestion frag;

	/**
	 * Uses the platform FragmentManager, not the support one. If a dialog is already up, it is
	 * returned and the new profile name is ignored.
	 */
	public static RemoveProfileQuestion showDialog(FragmentManager fragmentManager, String selectedProfile) {
		if (frag == null) {
			frag = new RemoveProfileQuestion();
			
			Bundle args = new Bundle();
			args.putString(PROFILE_NAME_KEY, selectedProfile);
			frag.setArguments(args);
			
			frag.show(fragmentManager, "RemoveProfileQuestion");
		}
		return frag;
	}

	/**
	 * Called only from the two buttons, with the profile name. Closing the dialog any other way
	 * sends no answer.
	 */
	public interface RemoveProfileUserActionListener {
		public void onUserRemoveProfileAction(UserRemoveProfileQuestionAnswer userAnswer, String selectedProfile);
	}

	RemoveProfileUserActionListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Keep the host activity as listener so we can send events to it
			mListener = (RemoveProfileUserActionListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement RemoveProfileQuestion");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation the listener is taken again from the new host activity.
		if (savedInstanceState != null) {
			mListener = (RemoveProfileUserActionListener) getActivity();
		}
		
		// The name comes from the arguments, which the framework restores on recreation, so it
		// needs no saved state.
		final String profileName = getArguments().getString(PROFILE_NAME_KEY);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_two_button, null);
		Button cancelButton = (Button) view
				.findViewById(R.id.negative_button);
		Button okButton = (Button) view
				.findViewById(R.id.positive_button);
		TextView textView = (TextView) view.findViewById(R.id.textArea);
		textView.setText(String.format(getResources().getString(R.string.do_you_want_to_delete_profile), profileName));
		cancelButton.setText(android.R.string.cancel);
		okButton.setText(android.R.string.yes);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mListener.onUserRemoveProfileAction(UserRemoveProfileQuestionAnswer.POSITIVE_RESPONSE, profileName);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mListener.onUserRemoveProfileAction(UserRemoveProfileQuestionAnswer.NEGATIVE_RESPONSE, profileName);
			}
		});

		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Allows the next showDialog to create a new dialog.
		frag = null;
	}

}
