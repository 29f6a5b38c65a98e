/*
 * Shows a dialog for one exercise where the user adjusts its rest time in steps of ten and toggles
 * sound, vibration and volume for the rest timer. The exercise arrives as a parcelable argument,
 * and the hosting activity must implement OnRestTimerOptionsChanged to hear about option changes.
 * Sound, vibration and volume are written to shared preferences as soon as they change, while the
 * rest value is written to the exercise and the database only when the dialog stops. A static
 * reference keeps newInstance from showing a second copy until the current one is dismissed.
 */
package se.norroren.gymtracker.exercise;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.main.GymTrackerApplication;

public class RestTimerOptionsDialog extends DialogFragment {

    private static final String CURRENT_EXERCISE_SAVE_STATE = "current_exercise_save_state";
    private static final String TITLE_KEY = "title";

    private DatabaseHelper databaseHelper;

    OnRestTimerOptionsChanged mListener;// Callback
    SharedPreferences sharedPreferences;
    /**
     * Set by newInstance and cleared in onDismiss; while non-null, newInstance shows nothing new
     * and returns this instance.
     */
    private static RestTimerOptionsDialog frag;
    private ExerciseTemplate exercise;

    private EditText restValue;
    boolean useSound;
    boolean useVibration;
    float volumeValue;

    /**
     * Steps the typed rest value by ten and never below zero: 30 becomes 40 or 20, while 10 or 5
     * decreasing becomes 0. Text that is not a number leaves restVal at 0 and the field is reset
     * to 0.
     */
    final void changeRestValue(boolean increase) {
        int restVal = 0;
        try {
            restVal = Integer.parseInt(restValue.getText().toString());
            if (increase) {
                restVal = restVal + 10;
            } else if (restVal > 10) {
                restVal = restVal - 10;
            } else {
                restVal = 0;
            }
        } catch (NumberFormatException e) {
        }
        restValue.setText(String.valueOf(restVal));
    }

    // Shows the dialog unless one is already showing
    public static RestTimerOptionsDialog newInstance(ExerciseTemplate exercise, FragmentManager fm) {
        // Returns the existing dialog, with its original exercise, when one is already showing;
        // the given exercise is then ignored.
        if (frag == null) {
            frag = new RestTimerOptionsDialog();

            Bundle args = new Bundle();
            args.putParcelable(CURRENT_EXERCISE_SAVE_STATE, exercise);
            frag.setArguments(args);

            frag.show(fm, "RestTimeOptionsDialog");
        }

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fetched on attach because onCreateDialog reads the stored options from it.
        sharedPreferences = activity.getSharedPreferences("FFK_GYM_TRACKER", Context.MODE_PRIVATE);

        try {
            // Fails with a ClassCastException naming the activity if it does not implement the
            // callback interface.
            mListener = (OnRestTimerOptionsChanged) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRestTimerOptionsChanged");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            exercise = b.getParcelable(CURRENT_EXERCISE_SAVE_STATE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the dialog info
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rest_timer_options, null);
        // The helper is taken here, so onSaveInstanceState and onStop rely on onCreateDialog
        // having run first.
        databaseHelper = ((GymTrackerApplication) getActivity().getApplication()).getDatabaseHelper();

        // After a recreation the saved exercise replaces the argument copy, and the helper's
        // active profile is restored by the name saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            exercise = savedInstanceState.getParcelable(CURRENT_EXERCISE_SAVE_STATE);

            String activeProfileName = savedInstanceState.getString("activeProfileName");
            databaseHelper.restoreInstanceState(activeProfileName);
        }

        CheckBox sound = (CheckBox) dialogView.findViewById(R.id.soundCheckBox);
        CheckBox vibrate = (CheckBox) dialogView.findViewById(R.id.vibrateCheckBox);
        Button buttonInc = (Button) dialogView.findViewById(R.id.incButton);
        Button buttonDec = (Button) dialogView.findViewById(R.id.decButton);
        Button buttonOK = (Button) dialogView.findViewById(R.id.okButton);
        TextView exerciseName = (TextView) dialogView.findViewById(R.id.exerciseName);
        restValue = (EditText) dialogView.findViewById(R.id.restValue);
        SeekBar volumeSeekBar = (SeekBar) dialogView.findViewById(R.id.volumeSeekBar);

        exerciseName.setText(exercise.getName());
        // The field starts at the exercise's stored rest value; the buttons edit only the text
        // until onStop.
        restValue.setText(String.valueOf(exercise.getRest()));

        buttonInc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeRestValue(true);
            }
        });

        buttonDec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeRestValue(false);
            }
        });

        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Set the volumeValue
        volumeValue = sharedPreferences.getFloat("SOUND_VOLUME_FOR_REST_TIMER", 0.7f);
        // The bar runs in hundredths: a stored 0.7, the default, shows as 70, and releasing it at
        // 45 stores 0.45.
        volumeSeekBar.setProgress((int) (volumeValue * 100));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar volumeSeekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar volumeSeekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar volumeSeekBar) {
                // Saved only when the user lifts the finger, not on every progress step.
                float volume = (float) volumeSeekBar.getProgress() / 100;
                volumeValue = volume; // just for this class

                // Now save it to persistent storage also
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putFloat("SOUND_VOLUME_FOR_REST_TIMER", volume);
                // commit writes synchronously, so the value is stored before the listener hears of
                // the new volume.
                editor.commit();

                mListener.onRestTimerSoundVolumeChanged(volume); // Notify the listener that the sound volume has changed.
            }
        });

        // Both options default to off when nothing is stored yet.
        useSound = sharedPreferences.getBoolean("SOUND_FOR_REST_TIMER", false);
        sound.setChecked(useSound);

        useVibration = sharedPreferences.getBoolean("VIBRATION_FOR_REST_TIMER", false);
        vibrate.setChecked(useVibration);

        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useSound = isChecked; // just for this class

                // Now save it to persistent storage also
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("SOUND_FOR_REST_TIMER", isChecked);
                editor.commit();

                // Both flags are passed, so listeners get the current vibration state along with
                // the changed sound state, and the vibration handler below does the same in
                // reverse.
                mListener.onRestTimerOptionsChanged(useSound, useVibration); // Alert other fragments that sound and/or vibration options have changed.
            }
        });

        vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useVibration = isChecked; // just for this class

                // Now save it to persistent storage also
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("VIBRATION_FOR_REST_TIMER", isChecked);
                editor.commit();

                mListener.onRestTimerOptionsChanged(useSound, useVibration); // Alert other fragments that sound and/or vibration options have changed.
            }
        });

        restValue.clearFocus();

        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Lets the next newInstance call create and show a fresh dialog.
        frag = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the exercise and the active profile name so onCreateDialog can restore both after
        // recreation.
        outState.putParcelable(CURRENT_EXERCISE_SAVE_STATE, exercise);

        String activeProfileName = databaseHelper.getActiveProfile().getName();
        outState.putString("activeProfileName", activeProfileName);
    }

    @Override
    public void onStop() {
        // A blank or non-numeric field saves a rest of 0; the parsed value is written to the
        // exercise and to the database on every stop, even when it is unchanged.
        int restVal = 0;
        try {
            restVal = Integer.parseInt(restValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        exercise.setRest(restVal);
        databaseHelper.updateExerciseTemplate(exercise);
        super.onStop();
    }

    /**
     * Implemented by the hosting activity; the first method receives both flags after either
     * checkbox changes, the second the new volume as the bar's progress divided by 100.
     */
    public interface OnRestTimerOptionsChanged {
        void onRestTimerOptionsChanged(boolean useSound, boolean useVibration);

        void onRestTimerSoundVolumeChanged(float volume);
    }
}
