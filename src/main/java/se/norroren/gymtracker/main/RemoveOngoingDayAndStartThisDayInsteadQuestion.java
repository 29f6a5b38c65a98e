/*
 * Asks whether to drop the day that is already ongoing and start a newly selected schedule day
 * instead, and reports the answer to the host activity. showDialog creates one instance at a time
 * through a static field and passes both days as Parcelable arguments. onCreate reads those days
 * back, and onCreateDialog builds a two-button view that names the ongoing day. Each button
 * dismisses the dialog and sends its answer with both days. onDismiss sends DISMISS_DIALOG with
 * null days and clears the static field, so a new dialog can be shown; the days are also kept in
 * instance state across recreation.
 */
package se.norroren.gymtracker.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ScheduleDay;

public class RemoveOngoingDayAndStartThisDayInsteadQuestion extends
		DialogFragment {
	/**
	 * Key shared by the arguments bundle and the saved instance state for the selected day.
	 */
	public static final String SCHEDULE_DAY = "SCHEDULE_DAY";
	private static final String SCHEDULE_DAY_ONGOING = "SCHEDULE_DAY_ONGOING";
	/**
	 * Static, so at most one of these dialogs is tracked at a time; it is set in showDialog and
	 * cleared in onDismiss.
	 */
	private static RemoveOngoingDayAndStartThisDayInsteadQuestion frag;

	public enum UserContinueLastExerciseQuestionAnswer {
		REMOVE_ONGOING_AND_START, NEGATIVE_RESPONSE, DISMISS_DIALOG
	}
	
	/**
	 * Checks whether the dialog already are shown
	 * 
	 * @return True if the dialog already exists, that mean not dismissed
	 */
	public static boolean isExists() {
		return frag != null;
	}

	public static RemoveOngoingDayAndStartThisDayInsteadQuestion showDialog(ScheduleDay selectedScheduleDay, ScheduleDay ongoingScheduleDay,
			FragmentManager fragmentManager) {
		// While a dialog is already tracked, the new days are ignored and the existing instance is
		// returned.
		if (frag == null) {
			frag = new RemoveOngoingDayAndStartThisDayInsteadQuestion();
			Bundle args = new Bundle();
			args.putParcelable(SCHEDULE_DAY, selectedScheduleDay);
			args.putParcelable(SCHEDULE_DAY_ONGOING, ongoingScheduleDay);
			frag.setArguments(args);
			frag.show(fragmentManager,
					"RemoveOngoingDayAndStartThisDayInsteadQuestion");
		}
		return frag;
	}

	/**
	 * Host activities must implement this; userAnswer tells which of the three cases occurred, and
	 * both days arrive as null for DISMISS_DIALOG.
	 */
	public interface OnUserRemoveOngoingEventAndStartOtherScheduleListener {
		public void onUserRemoveOngoingScheduleEventAndStartOtherSchedule(UserContinueLastExerciseQuestionAnswer userAnswer, ScheduleDay selectedScheduleDay, ScheduleDay ongoingScheduleDay);
	}

	OnUserRemoveOngoingEventAndStartOtherScheduleListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Keep the host activity as listener so we can send events to it
			mListener = (OnUserRemoveOngoingEventAndStartOtherScheduleListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnUserRemoveOngoingEventAndStartOtherScheduleListener");
		}
	}

	/**
	 * Filled from the arguments in onCreate and from saved state in onViewStateRestored.
	 */
	ScheduleDay selectedScheduleDay;
	ScheduleDay ongoingScheduleDay;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			selectedScheduleDay = arguments.getParcelable(SCHEDULE_DAY);
			ongoingScheduleDay = arguments.getParcelable(SCHEDULE_DAY_ONGOING);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// On recreation the listener is taken again from the current host activity.
		if (savedInstanceState != null) {
			mListener = (OnUserRemoveOngoingEventAndStartOtherScheduleListener) getActivity();
		}
				
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_two_button, null);
		final Button negativeButton = (Button) view
				.findViewById(R.id.negative_button);
		final Button positiveButton = (Button) view
				.findViewById(R.id.positive_button);
		TextView textView = (TextView) view.findViewById(R.id.textArea);
		// Needs ongoingScheduleDay to be set, because its name fills the placeholder in the
		// message string.
		textView.setText(String.format(getResources().getString(R.string.remove_ongoing_event_and_start_another), ongoingScheduleDay.getName()));
		negativeButton.setText(getResources().getString(android.R.string.cancel));
		positiveButton.setText(getResources().getString(android.R.string.yes));

		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing also leads to onDismiss, so the host gets DISMISS_DIALOG as well as
				// this answer.
				dismiss();
				mListener.onUserRemoveOngoingScheduleEventAndStartOtherSchedule(UserContinueLastExerciseQuestionAnswer.REMOVE_ONGOING_AND_START, selectedScheduleDay, ongoingScheduleDay);
			}
		});

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mListener.onUserRemoveOngoingScheduleEventAndStartOtherSchedule(UserContinueLastExerciseQuestionAnswer.NEGATIVE_RESPONSE, selectedScheduleDay, ongoingScheduleDay);
			}
		});

		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Notify the Activity the dialog was dismissed
		mListener.onUserRemoveOngoingScheduleEventAndStartOtherSchedule(UserContinueLastExerciseQuestionAnswer.DISMISS_DIALOG,
				null, null);
		// Cleared after the host is notified; from here isExists returns false, and showDialog
		// will create a fresh dialog.
		frag = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Uses the same keys as the arguments, so both bundles are read the same way.
		outState.putParcelable(SCHEDULE_DAY, selectedScheduleDay);
		outState.putParcelable(SCHEDULE_DAY_ONGOING, ongoingScheduleDay);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Replaces the values set in onCreate with those saved by onSaveInstanceState.
		selectedScheduleDay = savedInstanceState.getParcelable(SCHEDULE_DAY);
		ongoingScheduleDay = savedInstanceState.getParcelable(SCHEDULE_DAY_ONGOING);
	}
	
}
