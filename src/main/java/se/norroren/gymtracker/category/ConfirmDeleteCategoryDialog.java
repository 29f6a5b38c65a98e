/*
 * Asks the user to confirm removing one exercise category and reports a confirmation to the
 * hosting activity. A static field keeps at most one dialog open: newInstance creates and shows
 * the dialog only when none is open, and onDismiss clears the field. The category travels in the
 * fragment arguments and is read back in onCreate, before onCreateDialog uses it. Removal is left
 * to the activity's onRemoveCategory.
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
import android.widget.Button;
import android.widget.TextView;

import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseCategory;

public class ConfirmDeleteCategoryDialog extends DialogFragment {
	
	private static final String CATEGORY_SAVE_STATE = "category_save_state";
	/**
	 * Set while a dialog is shown and reset in onDismiss. While it is set, newInstance returns the
	 * open dialog unchanged.
	 */
	private static ConfirmDeleteCategoryDialog thisDialog;
	
	OnDeleteCategoryAction mListener;
	ExerciseCategory category;

	/**
	 * Creates and shows the dialog. If one is already open, the category passed in is ignored and
	 * the existing dialog is returned without being shown again.
	 */
	public static ConfirmDeleteCategoryDialog newInstance(ExerciseCategory category, FragmentManager fragmentManager) {
		
		if (null == thisDialog) {
			thisDialog = new ConfirmDeleteCategoryDialog();
			Bundle arguments = new Bundle();
			arguments.putParcelable(CATEGORY_SAVE_STATE, category);
			thisDialog.setArguments(arguments);
			thisDialog.show(fragmentManager, "RemoveCategoryDialog");
		}
		
		return thisDialog;
	}

	/**
	 * The host activity must implement OnDeleteCategoryAction, otherwise attaching fails with a
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnDeleteCategoryAction) activity;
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
			this.category = args.getParcelable(CATEGORY_SAVE_STATE);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_confirm_delete_category,	null);

		TextView confirmationMsg = (TextView)view.findViewById(R.id.deleteCategoryMsg);
		// The string resource is a format string that takes the category name. Its result goes
		// through Html.fromHtml, so markup in the resource is rendered.
		confirmationMsg.setText(Html.fromHtml(
				String.format(getResources().getString(R.string.do_you_want_to_delete_question), category.getName())));

		Button negativeButton = (Button) view.findViewById(R.id.negative_button);
		Button positiveButton = (Button) view.findViewById(R.id.positive_button);

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is notified before dismiss, so the activity handles the removal
				// while the dialog is still attached.
				mListener.onRemoveCategory(category);
				dismiss();
			}
		});

		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		thisDialog = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable(CATEGORY_SAVE_STATE, this.category);
	}
	
	public interface OnDeleteCategoryAction {
		public void onRemoveCategory(ExerciseCategory category);
	}
}
