/*
 * Shows a dialog with three buttons, back to exercise, continue later and stop and save, under a
 * title string resource given by the caller. The chosen action is reported to the host activity
 * through OnStopAndSaveUserActionListener, and onAttach throws if the activity does not implement
 * that interface. A static field holds the dialog currently shown. newInstance creates and shows a
 * dialog only when that field is null and otherwise returns the existing one. onDismiss clears the
 * field so that the next call shows a new dialog.
 */
package se.norroren.gymtracker.exercise;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import se.norroren.gymtracker.R;

public class StopAndSaveDialog extends DialogFragment {

    private static final String TITLE_KEY = "title";
    /**
     * The three choices passed to the listener, one for each button.
     */
    public enum UserStopAndSaveAction {
        BACK_TO_EXERCISE,
        CONTINUE_LATER,
        STOP_AND_SAVE
    };

    OnStopAndSaveUserActionListener mListener;
    public interface OnStopAndSaveUserActionListener {
        void onUserStopAndSaveAction(UserStopAndSaveAction action);
    }

    /**
     * Shared by all callers; it is set by newInstance and stays non-null until onDismiss runs.
     */
    private static StopAndSaveDialog frag;

    /**
     * title is a string resource id; while a dialog is showing, both arguments are ignored and the
     * shown instance is returned.
     */
    public static StopAndSaveDialog newInstance(int title, FragmentManager fragmentManager) {

        if (frag == null) {
            frag = new StopAndSaveDialog();
            Bundle args = new Bundle();
            args.putInt(TITLE_KEY, title);
            frag.setArguments(args);
            frag.show(fragmentManager, "StopAndSaveDialog");
        }

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            mListener = (OnStopAndSaveUserActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnStopAndSaveUserActionListener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // After recreation from saved state, the listener is read again from the activity the
        // fragment now belongs to.
        if (savedInstanceState != null) {
            mListener = (OnStopAndSaveUserActionListener)getActivity();
        }

        int title = getArguments().getInt(TITLE_KEY);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_go_main_menu_stop_save_or_continue_later, null);

        Button backToExerciseButton = (Button) view.findViewById(R.id.go_back_to_exercise_button);
        Button stopAndSaveButton = (Button) view.findViewById(R.id.stop_and_save_exercise_button);
        Button continueLaterButton = (Button) view.findViewById(R.id.continue_later_button);
        TextView titleTextView = (TextView) view.findViewById(R.id.textArea);

        // setText(int) treats title as a resource id, not as a number to display.
        titleTextView.setText(title);

        backToExerciseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every button closes the dialog first and then reports its action to the
                // listener.
                dismiss();
                mListener.onUserStopAndSaveAction(UserStopAndSaveAction.BACK_TO_EXERCISE);
            }
        });

        stopAndSaveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onUserStopAndSaveAction(UserStopAndSaveAction.STOP_AND_SAVE);
            }
        });

        continueLaterButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onUserStopAndSaveAction(UserStopAndSaveAction.CONTINUE_LATER);
            }
        });

        // The AlertDialog has no builder buttons; all actions come from the inflated layout's own
        // buttons.
        return (new AlertDialog.Builder(getActivity()).setView(view)).create();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the field lets the next newInstance call create and show a dialog again.
        frag = null;
    }
}
