/*
 * Shows an exercise category's name for renaming and, in the full version, offers its removal. The
 * category comes from the fragment arguments, or from saved state after recreation. Renaming and
 * the remove button are unlocked only when the full version is owned. Otherwise the name field is
 * disabled and a purchase note with a buy button is shown. A rename updates the database only for
 * categories that already have an id, then reports the old name to the hosting activity. As in the
 * other category dialogs, a static field keeps at most one instance, and onDismiss clears it.
 */
package se.norroren.gymtracker.category;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.main.GymTrackerApplication;

public class EditCategoryDialog extends DialogFragment {
	
	private static final String EXERCISE_CATEGORY_SAVE_STATE = "exercise_category_save_state";
	public static final String EDIT_CATEGORY_DIALOG_TAG = "EditCategoryDialog";

	/**
	 * Non-null from newInstance until onDismiss. While set, newInstance returns it without showing
	 * a new dialog.
	 */
	private static EditCategoryDialog editCategoryDialog;

	OnEditCategoryActions mListener;

	EditText categoryName;
	DatabaseHelper databaseHelper;
	GymTrackerApplication app;
	
	ExerciseCategory category;
	
	private Button removeCategory;
	private View fullVersionMsgContainer;
	private Animation shakeAnimation;

	/**
	 * Creates and shows the dialog under EDIT_CATEGORY_DIALOG_TAG. If one is already open, the
	 * category passed in is ignored.
	 */
	public static EditCategoryDialog newInstance(ExerciseCategory category, FragmentManager fragmentManager) {

		if (editCategoryDialog == null) {
			editCategoryDialog = new EditCategoryDialog();
			Bundle arguments = new Bundle();
			arguments.putParcelable(EXERCISE_CATEGORY_SAVE_STATE, category);
			editCategoryDialog.setArguments(arguments);
			editCategoryDialog.show(fragmentManager, EDIT_CATEGORY_DIALOG_TAG);
		}

		return editCategoryDialog;
	}
	
	/**
	 * Uses app, fullVersionMsgContainer, categoryName and removeCategory, which are set in
	 * onCreateDialog, so it must not be called before that. It changes nothing when the full
	 * version is not owned.
	 */
	public void activateFullVersionDialog(){
		if (app.isUpgradeToFullVersionOwned()){
			fullVersionMsgContainer.setVisibility(View.GONE);
			categoryName.setEnabled(true);
			removeCategory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the confirmation dialog. That dialog reports to the activity, so this
					// dialog itself never removes anything.
					ConfirmDeleteCategoryDialog.newInstance(category, getFragmentManager());
				}
			});
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnEditCategoryActions) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCreateCategoryActions");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			this.category = args.getParcelable(EXERCISE_CATEGORY_SAVE_STATE);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_edit_category,	null);

		app = (GymTrackerApplication) getActivity().getApplication();
		databaseHelper = app.getDatabaseHelper();
		
		// On recreation, the saved category replaces the one read from the arguments in onCreate.
		// The profile and the in-app purchase state are also restored, before
		// isUpgradeToFullVersionOwned is checked below.
		if (savedInstanceState != null){
			String profileName = savedInstanceState.getString("activeProfileName");
			databaseHelper.restoreInstanceState(profileName);
			this.category = savedInstanceState.getParcelable(EXERCISE_CATEGORY_SAVE_STATE);
			app.reInitializeInAppPurchase();
		}

		categoryName = (EditText) view.findViewById(R.id.exerciseCategoryNameEditText);
		categoryName.setText(this.category.getName());
		
		fullVersionMsgContainer =  view.findViewById(R.id.noteContainer);
		
		Button negativeButton = (Button) view.findViewById(R.id.negative_button);
		Button positiveButton = (Button) view.findViewById(R.id.positive_button);
		
		removeCategory = (Button) view.findViewById(R.id.removeCategoryButton);
		
		shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_small);

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// In the locked state the remove button gets no click handler, so tapping it does nothing.
		if (app.isUpgradeToFullVersionOwned()){
			activateFullVersionDialog();
		}
		else {
			fullVersionMsgContainer.setVisibility(View.VISIBLE);
			categoryName.setEnabled(false);
			
			TextView fullVersionMsg = (TextView)view.findViewById(R.id.fullVersionMsg);
			fullVersionMsg.setText(Html.fromHtml(
					String.format(getResources().getString(R.string.full_version_categories_message))));
			
			Button buyFullVersionButton = (Button)view.findViewById(R.id.buyFullVersionButton);
			buyFullVersionButton.setAnimation(shakeAnimation);
			buyFullVersionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					app.initiateBuyFullVersion(getActivity());
				}
			});
	    }

		// Ownership is checked again on click, so a purchase made while the dialog is open allows
		// the rename. Renaming "Arms" to "Biceps" sets the new name, updates the database if the
		// id is not 0, and calls onRenameCategory(category, "Arms"). An empty or unchanged name
		// just dismisses the dialog.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.isUpgradeToFullVersionOwned()){
					String categoryNameString = categoryName.getText().toString();
					
					if (!categoryNameString.isEmpty() && !categoryNameString.equals(category.getName())) {
						String oldName = category.getName();
						category.setName(categoryNameString);
						
						// If category is not added to database yet, we need not bother updating it
						if (category.getId() != 0){
							databaseHelper.updateExerciseCategory(category);
						}
						
						mListener.onRenameCategory(category, oldName);
					}
				}
				dismiss();
			}
		});
		
		categoryName.clearFocus();

		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		editCategoryDialog = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the active profile name and the current category, which may already carry a
		// rename, for restoration in onCreateDialog.
		outState.putString("activeProfileName", databaseHelper.getActiveProfile().getName());
		outState.putParcelable(EXERCISE_CATEGORY_SAVE_STATE, this.category);
	}

	public interface OnEditCategoryActions {
		public void onRenameCategory(ExerciseCategory category, String oldCategoryName);
	}
}
