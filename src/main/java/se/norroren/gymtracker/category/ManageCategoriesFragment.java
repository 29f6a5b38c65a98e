/*
 * Dialog fragment that lists exercise categories, each expandable into its exercises, and keeps at
 * most one instance through a static reference. onAttach sets that reference and onDismiss clears
 * it. onCreateView restores the active profile, shows or hides the add-category button depending
 * on whether the full version is owned, and builds the adapter through a callback given to the
 * database load task. Other screens call the onX methods, which either forward the change to the
 * adapter or rebuild the adapter from the database.
 */
package se.norroren.gymtracker.category;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.IExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.SampleExerciseTemplate;
import se.norroren.gymtracker.main.GymTrackerApplication;

public class ManageCategoriesFragment extends DialogFragment {
	public static final String MANAGE_CATEGORIES_FRAGMENT_TAG = "manage_categories_fragment_tag";
	/**
	 * Static single-instance reference; newInstance and isExists depend on it.
	 */
	private static ManageCategoriesFragment thisFragment = null;
	private GymTrackerApplication app;
	private ExpandableListView categoryListView;
	private ExpandableCategoryListAdapter categoryListAdapter;
	private Button addCategoryButton;
	
	/**
	 * Does nothing when the full version is not owned, so the button stays GONE as onCreateView
	 * left it.
	 */
	private void activateFullVersionView() {
		if (app.isUpgradeToFullVersionOwned()) {
			addCategoryButton.setOnClickListener(new View.OnClickListener() {
			     public void onClick(View v) {
			    	 // Prevents a second create-category dialog from being opened on top of an
			    	 // existing one.
			    	 if (!CreateCategoryDialog.isExists()) {
				    	 CreateCategoryDialog.newInstance().show(getFragmentManager(), "CreateCategoryDialog");
			    	 }
			     }
			});
			addCategoryButton.setVisibility(View.VISIBLE);
		}
	}
	
	private DatabaseHelper getDatabaseHelper() {
		return app.getDatabaseHelper(); 
	}
 
	final void initializeAdapter() {
        // setting list adapter
		List<CategoryListGroupHeader> listDataHeader = new ArrayList<CategoryListGroupHeader>();
		HashMap<CategoryListGroupHeader, List<IExerciseTemplate>> listChildData = new HashMap<CategoryListGroupHeader, List<IExerciseTemplate>>();
		// The header count is user templates plus sample templates, for example 2 + 3 gives [5];
		// in the child list the user templates come first and the samples after them.
		for (ExerciseCategory category : getDatabaseHelper().getAllCategories(true)) {
			List<ExerciseTemplate> exerciseTemplates = getDatabaseHelper().lookupExerciseTemplatesForCategory(category);
			List<SampleExerciseTemplate> sampleExerciseTemplates = getDatabaseHelper().lookupSampleExerciseTemplatesForCategory(category);
			CategoryListGroupHeader categoryHeader = new CategoryListGroupHeader(category,exerciseTemplates.size() + sampleExerciseTemplates.size());
			listDataHeader.add(categoryHeader);
			List<IExerciseTemplate> genericExercises = new ArrayList<IExerciseTemplate>();
			genericExercises.addAll(exerciseTemplates);
			genericExercises.addAll(sampleExerciseTemplates);
			listChildData.put(categoryHeader, genericExercises);
		}
		// Each call makes a new adapter, which replaces the old one along with its reference to
		// any open edit dialog.
		categoryListAdapter = new ExpandableCategoryListAdapter(this,listDataHeader,listChildData);
		categoryListView.setAdapter(categoryListAdapter);			
	}

	public static boolean isExists() {
	    return (thisFragment != null);
 	}

	public static ManageCategoriesFragment newInstance(FragmentManager fm) {
    	// Returns the existing instance without showing it again.
    	if (thisFragment == null) {
	    	thisFragment = new ManageCategoriesFragment();
	    	thisFragment.show(fm, MANAGE_CATEGORIES_FRAGMENT_TAG);
    	}
    	return thisFragment;
	}
    
	public void fullVersionPurchased() {
		categoryListAdapter.fullVersionPurchased();
		activateFullVersionView();
	}
	
	@Override
	public void onAttach(Activity activity) {	
		super.onAttach(activity);	
		// Set here as well, so that any attached instance is tracked, including one not created
		// through newInstance.
		thisFragment = this;
 	}
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	public void onCreateNewCategory(ExerciseCategory category) {
		categoryListAdapter.addNewCategory(category);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 		View rootView = inflater.inflate(R.layout.manage_categories, container, false);
 		app = (GymTrackerApplication)getActivity().getApplication();
 		getDatabaseHelper();
        // Restores the profile name that onSaveInstanceState stored.
        if (savedInstanceState != null) {
            String currentProfileName = savedInstanceState.getString("activeProfileName");
            getDatabaseHelper().restoreInstanceState(currentProfileName);
        }
        categoryListView = ((ExpandableListView)rootView.findViewById(R.id.categoryListView));
        addCategoryButton = (Button)rootView.findViewById(R.id.addCategoryButton);
		if (app.isUpgradeToFullVersionOwned()) {
			activateFullVersionView();
		}
		else {
			addCategoryButton.setVisibility(View.GONE);
		}
		// Hands initializeAdapter to waitForLoadDatabaseTask, so the list gets its adapter in that
		// callback rather than here.
		getDatabaseHelper().waitForLoadDatabaseTask(new Runnable() {
            public void run() 
            {
            		initializeAdapter();
            }
        });
		return rootView;
 	}

	@Override
    public void onDismiss(DialogInterface dialog) { 
	       super.onDismiss(dialog);
	       // Clearing the reference lets the next newInstance call create and show a fresh dialog.
	       thisFragment = null; 
	}
	

	public void onExerciseCategoriesAddedOrRemoved(
			boolean categoriesAdded, boolean categoriesRemoved) {
		// Rebuilds the whole adapter from the database, but only while an instance is registered.
		if (ManageCategoriesFragment.isExists()) {
			initializeAdapter();
		}
	}

	public void onExerciseChanged(ExerciseTemplate changedExerciseTemplate) {
		if (ManageCategoriesFragment.isExists()) {
			// A redraw is enough, because every child bind reloads its template from the database.
			categoryListAdapter.notifyDataSetChanged();
		}		
	}

	public void onRemoveCategory(ExerciseCategory category) {
		categoryListAdapter.removeCategory(category);
	}

	public void onRenamedCategory(ExerciseCategory category, String oldName) {
		categoryListAdapter.renamedCategory(category,oldName);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The profile name is stored only when there is an active profile; onCreateView reads it
		// back.
		Profile activeProfile = getDatabaseHelper().getActiveProfile();
		if (activeProfile != null)
		{
			outState.putString("activeProfileName", activeProfile.getName());
		}
		super.onSaveInstanceState(outState);
	}
}
