/*
 * Edits an exercise template in a dialog. The exercise arrives as a parcelable argument, and its
 * name, rest time, color, type and categories fill the layout. On save the changes go to the
 * database helper and are reported to the host activity through OnEditExerciseActions. A static
 * field keeps one instance alive through newInstance and is cleared when the dialog is dismissed.
 * Button listeners and the category list are set up only after the helper's load task has
 * finished. The type the exercise had when the dialog first opened is kept across recreation so a
 * type change can be reported on save.
 */
package se.norroren.gymtracker.exercise;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.norroren.gymtracker.AndroidHelper;
import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.category.CreateCategoryDialog;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.GymColor;
import se.norroren.gymtracker.main.GymTrackerApplication;
import se.norroren.gymtracker.profile.GymColorArrayAdapter;

public class EditExerciseDialog extends DialogFragment {
    public final static String CURRENT_EXERCISE_SAVE_STATE = "CURRENT_EXERCISE_SAVE_STATE";
    private static final String ORIGINAL_TYPE_OF_EXERCISE_VALUE_SAVE_STATE = "original_type_of_exercise_value_save_state";
    /**
     * The live instance, set by newInstance and cleared in onDismiss, so isExists reports whether
     * the dialog is currently open.
     */
    private static EditExerciseDialog editExerciseDialog;
    public final static String EDIT_EXERCISE_DIALOG_TAG = "EditExerciseDialog";
    ListView categoryListView;
    ExerciseTemplate exercise;
    EditText exerciseName;
    EditText restValue;
    Spinner colorCodeSpinner;
    Dialog removeExerciseDialog;
    DatabaseHelper databaseHelper;
    private Button saveButton;
    private Button negativeButton;
    private OnEditExerciseActions parentActivity;
    private ImageButton createNewCategory;
    private ArrayAdapter<GymColor> spinnerAdapter;
    private Button timeDurationBtn;
    private View timeGoalLabel;
    private Button removeExerciseButton;
    private GymTrackerApplication app;
    RadioGroup exerciseTypeRadioGroup;
    /**
     * Set during a save click when join rows are added or removed, then passed to the listener in
     * that same click.
     */
    boolean categoriesAdded = false;
    boolean categoriesRemoved = false;
    OnEditExerciseActions mListener;
    /**
     * Exercise type when the dialog was first created, restored from saved state on recreation and
     * compared with the current type on save.
     */
    byte originalTypeOfExerciseValue;

    /**
     * Checking the radio button can trigger the group's listener, which calls this method again;
     * the inner call finds the button already checked, so the repeat stops there and sets the same
     * values. A goal of zero or less is replaced by the default minutes in seconds, e.g. a
     * resource value of 2 gives 120.
     */
    final void activateTimedExercise() {
        exerciseTypeRadioGroup.check(R.id.timedExerciseRadio);
        if (!(exercise.getSecondsTimeGoal() > 0)) {
            exercise.setSecondsTimeGoal((int) TimeUnit.MINUTES.toSeconds(getResources().getInteger(R.integer.default_goal_time_in_minutes)));
        }
        String timeDurationString = getTimeDurationString(exercise.getSecondsTimeGoal());
        timeDurationBtn.setText(timeDurationString);
        timeDurationBtn.setVisibility(View.VISIBLE);
        timeGoalLabel.setVisibility(View.VISIBLE);
        exercise.setTimeExerciseType();
    }

    /** Switch this exercise to Weight Exercise mode and hide the time goal inputs. */
    final void activateWeightExercise() {
        exerciseTypeRadioGroup.check(R.id.weightsExerciseRadio);
        timeDurationBtn.setVisibility(View.GONE);
        timeGoalLabel.setVisibility(View.GONE);
        exercise.setWeightExerciseType();
    }

    /**
     * Picks the pattern by size and fills it with the helper's text: 90 seconds is below 3600 and
     * uses min_sec, while 3725 uses hour_min_sec.
     */
    private String getTimeDurationString(int seconds) {
        String timeText = AndroidHelper.convertSecondsToMinutesAndSecondsText(seconds);
        String timeDurationString;
        if (seconds < 3600) {
            timeDurationString = String.format(getString(R.string.min_sec), timeText);
        } else {
            timeDurationString = String.format(getString(R.string.hour_min_sec), timeText);
        }
        return timeDurationString;
    }

    /**
     * Runs as the callback passed to waitForLoadDatabaseTask in onCreateDialog, so the listeners
     * that read or write the database and the category list are attached only once loading is
     * done.
     */
    final void initAfterDatabaseLoadComplete() {
        timeDurationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeDurationGoalDialog.newInstance(exercise, getFragmentManager());
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel asks the helper to refresh the template before closing; onDismiss makes
                // the same call on every close.
                databaseHelper.refreshExerciseTemplate(exercise);
                dismiss();
            }
        });
        removeExerciseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String message = String.format(getActivity().getResources().getString(R.string.do_you_want_to_delete_question), exercise.getName());
                removeExerciseDialog = twoButtonAlertDialogBuilder(message,
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                removeExerciseDialog.cancel();
                            }
                        },
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // The listener is told before the template is deleted, then both
                                // the confirmation and this dialog close.
                                mListener.onExerciseRemoved(exercise);
                                databaseHelper.removeExerciseTemplate(exercise);
                                removeExerciseDialog.cancel();
                                dismiss();
                            }
                        }
                );

                removeExerciseDialog.show();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String exerciseNameText = exerciseName.getText().toString();
                GymColor selectedItem = (GymColor) colorCodeSpinner.getSelectedItem();
                List<ExerciseCategory> checkedCategories = new ArrayList<>();
                // Walks the adapter by position and keeps the categories checked in the
                // multiple-choice list.
                for (int i = 0; i < categoryListView.getAdapter().getCount(); i++) {
                    ExerciseCategory itemAtPosition = (ExerciseCategory) categoryListView.getItemAtPosition(i);
                    if (categoryListView.isItemChecked(i)) {
                        checkedCategories.add(itemAtPosition);
                    }
                }
                // A new template is created with all checked category joins at once; an existing
                // one is compared against its stored categories instead.
                if (!exercise.isInDatabase()) {
                    databaseHelper.createExerciseTemplate(exercise, checkedCategories);
                } else {
                    // E.g. stored {A, B} and checked {B, C}: C gets a new join and sets
                    // categoriesAdded, B is dropped from the stored list, and A is left to be
                    // unjoined below with categoriesRemoved set.
                    List<ExerciseCategory> existingCategories = databaseHelper.lookupCategoriesForExerciseTemplate(exercise, true);
                    for (ExerciseCategory checkedItem : checkedCategories) {
                        if (!existingCategories.contains(checkedItem)) {
                            databaseHelper.createJoinCategoryExerciseTemplate(checkedItem, exercise);
                            categoriesAdded = true;
                        }
                        // Removing every checked item leaves only stored categories the user
                        // unchecked.
                        existingCategories.remove(checkedItem);
                    }
                    for (ExerciseCategory categoryToRemove : existingCategories) {
                        databaseHelper.removeJoinCategoryExerciseTemplate(categoryToRemove, exercise);
                        categoriesRemoved = true;
                    }
                }
                int restValueInt = 0;
                try {
                    restValueInt = Integer.parseInt(restValue.getText().toString());
                } catch (NumberFormatException ignored) {
                    // Invalid input keeps a rest value of 0
                }
                // Applies the type from the radio group again; with no button checked, the type
                // already set by the activate methods stays.
                switch (exerciseTypeRadioGroup.getCheckedRadioButtonId()) {
                    default:
                        break;
                    case R.id.weightsExerciseRadio:
                        exercise.setWeightExerciseType();
                        break;
                    case R.id.timedExerciseRadio:
                        exercise.setTimeExerciseType();
                        break;
                }
                exercise.setName(exerciseNameText);
                exercise.setColor(selectedItem);
                exercise.setRest(restValueInt);

                // The update runs after the category joins are written and before any listener
                // call.
                databaseHelper.updateExerciseTemplate(exercise);
                // The type-change callback gets the type from when the dialog opened and the new
                // one, and comes before the general change callback.
                if ( originalTypeOfExerciseValue != exercise.getTypeOfExercise()) {
                    mListener.onExerciseTypeChanged(exercise, originalTypeOfExerciseValue, exercise.getTypeOfExercise());
                }

                mListener.onExerciseChanged(exercise);
                if (categoriesAdded || categoriesRemoved) {
                    mListener.onExerciseCategoriesAddedOrRemoved(categoriesAdded, categoriesRemoved);
                }
                dismiss();
            }
        });
        // Fills the list and checks the exercise's categories now that the database is loaded.
        updateCategoryListViewAdapter(null);
        // Only owners of the full-version upgrade get a working add-category button; otherwise it
        // is invisible but still takes its space in the layout.
        if (app.isUpgradeToFullVersionOwned()) {
            createNewCategory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CreateCategoryDialog.newInstance().show(getFragmentManager(), "CreateCategoryDialog");
                }
            });
            createNewCategory.setVisibility(View.VISIBLE);
        } else {
            createNewCategory.setVisibility(View.INVISIBLE);
        }
    }

    public static boolean isExists() {
        return editExerciseDialog != null;
    }

    /**
     * Creates and shows a dialog only when none is live; a call while one exists returns that
     * instance and ignores the given template and manager.
     */
    public static EditExerciseDialog newInstance(ExerciseTemplate exerciseTemplate, FragmentManager fragmentManager) {
        if (editExerciseDialog == null) {
            editExerciseDialog = new EditExerciseDialog();
            Bundle args = new Bundle();
            args.putParcelable(CURRENT_EXERCISE_SAVE_STATE, exerciseTemplate);
            editExerciseDialog.setArguments(args);
            editExerciseDialog.show(fragmentManager, EDIT_EXERCISE_DIALOG_TAG);

        }
        return editExerciseDialog;
    }

    /**
     * Builds a dialog from the two-button layout: the left listener goes to the negative button
     * and the right one to the positive button. The caller must show it.
     */
    final AlertDialog twoButtonAlertDialogBuilder(String text, View.OnClickListener leftListener, View.OnClickListener rightListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_two_button, null);
        ((TextView) layout.findViewById(R.id.textArea)).setText(text);
        ((Button) layout.findViewById(R.id.negative_button)).setOnClickListener(leftListener);
        ((Button) layout.findViewById(R.id.positive_button)).setOnClickListener(rightListener);
        builder.setView(layout);
        return builder.create();
    }

    /**
     * Rebuilds the adapter from all categories, then checks each category the exercise already
     * belongs to at its index in that same list.
     */
    private void updateCategoryListViewAdapter(ExerciseCategory newCategory) {
        List<ExerciseCategory> allCategories = databaseHelper.getAllCategories(true);
        ArrayAdapter<ExerciseCategory> objectArrayAdapter = new ArrayAdapter<ExerciseCategory>(getActivity(), R.layout.category_list_item_multiple_choice, allCategories);
        categoryListView.setAdapter(objectArrayAdapter);
        List<ExerciseCategory> existingCategories = databaseHelper.lookupCategoriesForExerciseTemplate(exercise, false);
        for (ExerciseCategory existingCategory : existingCategories) {
            int i = allCategories.indexOf(existingCategory);
            categoryListView.setItemChecked(i, true);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host is cast to the callback interface twice: parentActivity receives the dismiss
        // callback and mListener receives the edit results.
        app = (GymTrackerApplication) activity.getApplication();
        parentActivity = (OnEditExerciseActions) activity;
        try {
            mListener = (EditExerciseDialog.OnEditExerciseActions) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnEditExerciseActions");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The exercise comes from the arguments set in newInstance; onCreateDialog replaces it
        // from saved state on recreation.
        Bundle args = getArguments();
        if (args != null) {
            exercise = args.getParcelable(CURRENT_EXERCISE_SAVE_STATE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_exercise, null);
        app = (GymTrackerApplication) getActivity().getApplication();
        databaseHelper = app.getDatabaseHelper();
        // On recreation the exercise, the helper's active profile and the original type come from
        // the bundle written by onSaveInstanceState, and the listener is read again from the
        // activity.
        if (savedInstanceState != null) {
            exercise = savedInstanceState.getParcelable(CURRENT_EXERCISE_SAVE_STATE);
            String activeProfileName = savedInstanceState.getString("activeProfileName");
            databaseHelper.restoreInstanceState(activeProfileName);
            originalTypeOfExerciseValue = savedInstanceState.getByte(ORIGINAL_TYPE_OF_EXERCISE_VALUE_SAVE_STATE);
            mListener = (EditExerciseDialog.OnEditExerciseActions) getActivity();
        } else {
            // First creation records the type that the save handler compares against.
            originalTypeOfExerciseValue = exercise.getTypeOfExercise();
        }
        exerciseName = (EditText) layout.findViewById(R.id.exerciseNameEditText);
        restValue = (EditText) layout.findViewById(R.id.restTimeEditText);
        colorCodeSpinner = (Spinner) layout.findViewById(R.id.colorCodeSpinner);
        categoryListView = (ListView) layout.findViewById(R.id.categoryListView);
        categoryListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        createNewCategory = (ImageButton) layout.findViewById(R.id.addCategoryButton);
        timeDurationBtn = (Button) layout.findViewById(R.id.timeDurationButton);
        timeGoalLabel = layout.findViewById(R.id.timeDurationLabel);
        exerciseTypeRadioGroup = (RadioGroup) layout.findViewById(R.id.exerciseTypeRadioGroup);
        // Switches the shown inputs when the user changes the type, using the group's checked id
        // rather than the checkedId argument.
        exerciseTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getCheckedRadioButtonId()) {
                    default:
                        break;
                    case R.id.weightsExerciseRadio:
                        activateWeightExercise();
                        break;
                    case R.id.timedExerciseRadio:
                        activateTimedExercise();
                        break;
                }
            }
        });
        // Must run after timeDurationBtn and timeGoalLabel are looked up, since both activate
        // methods change their visibility.
        if (exercise.isTimedExercise()) {
            activateTimedExercise();
        } else {
            activateWeightExercise();
        }
        negativeButton = (Button) layout.findViewById(R.id.negative_button);
        removeExerciseButton = (Button) layout.findViewById(R.id.removeExerciseButton);
        saveButton = (Button) layout.findViewById(R.id.positive_button);
        exerciseName.setText(exercise.getName());
        restValue.setText(String.valueOf(exercise.getRest()));
        ArrayList<GymColor> allColors = databaseHelper.getAllColors();
        spinnerAdapter = new GymColorArrayAdapter(layout.getContext(), R.layout.spinner_color_code_header, allColors);
        colorCodeSpinner.setAdapter(spinnerAdapter);
        // Selects the spinner entry equal to the exercise color; with a null color or no match the
        // spinner keeps its default selection.
        if (exercise.getColor() != null) {
            int i = 0;
            for (GymColor color : allColors) {
                if (color.equals(exercise.getColor())) {
                    colorCodeSpinner.setSelection(i);
                }
                i++;
            }
        }

        // Defers the listeners and category list until the helper's load task is done.
        databaseHelper.waitForLoadDatabaseTask(new Runnable() {
            @Override
            public void run() {
                initAfterDatabaseLoadComplete();
            }
        });

        exerciseName.clearFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setView(layout).create();
    }

    /**
     * Reloads the category list from the database and checks the exercise's categories again.
     */
    public void onCreateNewCategory(ExerciseCategory newCategory) {
        updateCategoryListViewAdapter(newCategory);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every close, including after save and remove, so the host is told and the static
        // instance is cleared, which lets newInstance create a new dialog.
        parentActivity.editExerciseDialogDismissed();
        databaseHelper.refreshExerciseTemplate(exercise);
        editExerciseDialog = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the three values that onCreateDialog reads back on recreation.
        outState.putParcelable(CURRENT_EXERCISE_SAVE_STATE, exercise);
        outState.putString("activeProfileName", databaseHelper.getActiveProfile().getName());
        outState.putByte(ORIGINAL_TYPE_OF_EXERCISE_VALUE_SAVE_STATE, originalTypeOfExerciseValue);
        super.onSaveInstanceState(outState);
    }

    /**
     * Ignores updates for other templates. A matching one gets the new goal, button label and
     * timed type, e.g. 600 seconds is shown with the min_sec format.
     */
    public void onTimeDurationGoalChanged(ExerciseTemplate exercise, int durationInSeconds) {
        if (this.exercise.equals(exercise)) {
            String timeDurationString = getTimeDurationString(durationInSeconds);
            timeDurationBtn.setText(timeDurationString);
            this.exercise.setSecondsTimeGoal(durationInSeconds);
            this.exercise.setTimeExerciseType();
        }
    }

    /**
     * Callbacks the host activity must implement; the casts in onAttach throw ClassCastException
     * otherwise.
     */
    public interface OnEditExerciseActions {
        void onExerciseTypeChanged(ExerciseTemplate changedExercise, byte oldTypeOfExercise, byte typeOfExercise);
        void onExerciseChanged(ExerciseTemplate changedExercise);
        void onExerciseRemoved(ExerciseTemplate removedExercise);
        void onExerciseCategoriesAddedOrRemoved(boolean categoriesAdded, boolean categoriesRemoved);
        void editExerciseDialogDismissed();
    }

}
