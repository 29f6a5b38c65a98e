/*
 * Lets the user set a time goal for an ExerciseTemplate in minutes and seconds with two
 * NumberPickers. On OK the total is written back into the template as seconds and reported to the
 * host activity through OnTimeDurationGoalChanged. The template arrives in the fragment arguments
 * and is read in onCreate. onSaveInstanceState stores it again so that onCreateDialog can restore
 * it after recreation. A static field makes newInstance show at most one dialog at a time, and
 * onDismiss clears that field.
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
import android.widget.NumberPicker;

import java.util.concurrent.TimeUnit;

import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseTemplate;

public class TimeDurationGoalDialog extends DialogFragment {

    private static final String TITLE_KEY = "title";
    /**
     * The template being edited; OK changes its goal in place and then passes it to the listener.
     */
    ExerciseTemplate exercise;

    public static final String EXERCISE_TEMPLATE_SAVE_STATE = "exercise_template_save_state";

    OnTimeDurationGoalChanged mListener;
    public interface OnTimeDurationGoalChanged {
        void onTimeDurationGoalChanged(ExerciseTemplate template, int newClockTimeGoal);
    }

    private static TimeDurationGoalDialog frag;

    /**
     * While a dialog is showing, the arguments are ignored and the shown instance is returned.
     */
    public static TimeDurationGoalDialog newInstance(ExerciseTemplate exercise, FragmentManager fragmentManager) {

        if (frag == null) {
            Bundle args = new Bundle();
            args.putParcelable(EXERCISE_TEMPLATE_SAVE_STATE, exercise);
            frag = new TimeDurationGoalDialog();
            frag.setArguments(args);
            frag.show(fragmentManager, "TimeDurationGoalDialog");
        }

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            mListener = (OnTimeDurationGoalChanged) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTimeDurationGoalChanged");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments !=null) {
            exercise = arguments.getParcelable(EXERCISE_TEMPLATE_SAVE_STATE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_time_duration_goal, null);

        if (savedInstanceState != null) {
            // When present, saved state replaces the template read from the arguments in onCreate,
            // and the listener is read again from the current activity.
            exercise = savedInstanceState.getParcelable(EXERCISE_TEMPLATE_SAVE_STATE);
            mListener = (OnTimeDurationGoalChanged)getActivity();
        }

        final NumberPicker minutesPicker = (NumberPicker) view.findViewById(R.id.minutesNumberPicker);
        final NumberPicker secondsPicker = (NumberPicker) view.findViewById(R.id.secondsNumberPicker);

        Button cancelButton = (Button) view.findViewById(R.id.cancelBtn);
        Button okButton = (Button) view.findViewById(R.id.okBtn);

        minutesPicker.setMinValue(0);
        // The minute range 0–199 and second range 0–59 cap the goal at 199 * 60 + 59 = 11999
        // seconds.
        minutesPicker.setMaxValue(199);

        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);

        int secondsGoal = exercise.getSecondsTimeGoal();

        // A goal of zero or less counts as unset, and the default from the integer resource is
        // converted from minutes to seconds.
        if (secondsGoal <= 0) {
            secondsGoal = getResources().getInteger(R.integer.default_goal_time_in_minutes) * 60;
        }

        // Example: a goal of 125 seconds gives 2 minutes and 125 - 120 = 5 seconds.
        long minutes = TimeUnit.SECONDS.toMinutes(secondsGoal);
        long seconds = secondsGoal - TimeUnit.MINUTES.toSeconds(minutes);

        minutesPicker.setValue((int)minutes);
        secondsPicker.setValue((int)seconds);

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int minutesValue = minutesPicker.getValue();
                int secondsValue = secondsPicker.getValue();

                // Example: pickers showing 2 and 5 give 120 + 5 = 125 seconds.
                int secondsTimeGoal = (int) (TimeUnit.MINUTES.toSeconds(minutesValue) + secondsValue);
                exercise.setSecondsTimeGoal(secondsTimeGoal);
                mListener.onTimeDurationGoalChanged(exercise, secondsTimeGoal);
                // The dialog closes only after the template is updated and the listener is
                // notified.
                TimeDurationGoalDialog.this.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeDurationGoalDialog.this.dismiss();
            }
        });

        return (new AlertDialog.Builder(getActivity()).setView(view)).create();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        frag = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the possibly edited template so onCreateDialog can restore it after recreation.
        outState.putParcelable(EXERCISE_TEMPLATE_SAVE_STATE, exercise);
    }

    @Override
    public void onStop() {
        // Adds nothing beyond the superclass behaviour.
        super.onStop();
    }
}
