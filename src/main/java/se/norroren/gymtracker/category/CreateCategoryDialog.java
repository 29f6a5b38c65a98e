/*
 * Lets the user name a new exercise category, stores it in the database, and passes it to the
 * hosting activity. The database helper comes from the application object. On recreation, the
 * active profile name saved in onSaveInstanceState is given back to the helper. The positive
 * button gets its click handler only inside a runnable handed to waitForLoadDatabaseTask. A static
 * field tracks whether an instance exists and is cleared in onDismiss.
 */
package se.norroren.gymtracker.category;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.main.GymTrackerApplication;

public class CreateCategoryDialog extends DialogFragment {

	private static CreateCategoryDialog createCategoryDialog;

	OnCreateCategoryActions mListener;

	EditText categoryName;

	DatabaseHelper databaseHelper;

	/**
	 * Reports whether an instance has been created and not yet dismissed. Callers can use it to
	 * avoid opening a second dialog.
	 */
	public static boolean isExists() {
		return createCategoryDialog != null;
	}

	/**
	 * Only creates the dialog and records it. The caller must still show it.
	 */
	public static CreateCategoryDialog newInstance() {
		createCategoryDialog = new CreateCategoryDialog();

		return createCategoryDialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnCreateCategoryActions) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCreateCategoryActions");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_add_exercise_category,	null);

		GymTrackerApplication app = (GymTrackerApplication) getActivity()
				.getApplication();
		databaseHelper = app.getDatabaseHelper();
		
		// After recreation, restores the profile that was active when the state was saved, before
		// any database lookups run.
		if (savedInstanceState != null){
			String profileName = savedInstanceState.getString("activeProfileName");
			databaseHelper.restoreInstanceState(profileName);
		}

		categoryName = (EditText) view.findViewById(R.id.exerciseCategoryNameEditText);
		Button negativeButton = (Button) view.findViewById(R.id.negative_button);
		final Button positiveButton = (Button) view.findViewById(R.id.positive_button);

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The positive button gets its click handler only when this runnable runs. Until then,
		// tapping it does nothing, so no lookup or insert runs before the database load finishes.
		final Runnable tmpAction = new Runnable() {
			@Override
			public void run() {
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						String groupName = categoryName.getText().toString();
						
						// A category is created only when the name is non-empty and no category
						// with that name exists yet. Typing a name that already exists just closes
						// the dialog without any message.
						if (!groupName.isEmpty() && databaseHelper.getExerciseCategory(groupName) == null) {

							// Make sure to add the category to the database
							ExerciseCategory category = databaseHelper.createExerciseCategory(groupName);

							mListener.onCreateNewCategory(category);
						}
						
						dismiss();
					}
				});
			}
		};

		databaseHelper.waitForLoadDatabaseTask(tmpAction);
		
		categoryName.clearFocus();

		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		createCategoryDialog = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Needs an active profile, because its name is read without a null check.
		outState.putString("activeProfileName", databaseHelper.getActiveProfile().getName());
	}

	public interface OnCreateCategoryActions {
		public void onCreateNewCategory(ExerciseCategory category);
	}
}
