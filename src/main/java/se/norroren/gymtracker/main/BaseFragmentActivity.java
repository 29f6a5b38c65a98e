/*
 * Hosts the app's main screens as fragments that are switched by hiding and showing, and receives
 * the callbacks of the app's dialogs, forwarding each one to the fragment that owns the data. When
 * the activity is recreated, onSaveInstanceState stores each existing fragment in the bundle
 * through the support FragmentManager under its save-state key and records which one is visible.
 * onCreate then reads them back into the fields and restores the hide and show state. This class
 * fills the fields only on that restore path, so some forwarders check for null while others
 * require the target fragment to exist already.
 */
package se.norroren.gymtracker.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import java.util.Map;
import java.util.TreeMap;

import se.norroren.gymtracker.category.ConfirmDeleteCategoryDialog;
import se.norroren.gymtracker.category.CreateCategoryDialog;
import se.norroren.gymtracker.category.EditCategoryDialog;
import se.norroren.gymtracker.category.ManageCategoriesFragment;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.IExerciseTemplate;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.exercise.EditExerciseDialog;
import se.norroren.gymtracker.exercise.TimeDurationGoalDialog;
import se.norroren.gymtracker.history.HistoryGraphFragment;
import se.norroren.gymtracker.history.HistoryLogFragment;
import se.norroren.gymtracker.profile.DragDropExercisesFragment;
import se.norroren.gymtracker.profile.SetProfileNameDialog;

/*
 * This is the base locator activity that uses fragments to navigate 
 * between different views
 * All needed action listeners are in alphabetically order below.
 */
public class BaseFragmentActivity extends ActionBarActivity implements
	ConfirmDeleteCategoryDialog.OnDeleteCategoryAction, CreateCategoryDialog.OnCreateCategoryActions, 
	EditCategoryDialog.OnEditCategoryActions, EditExerciseDialog.OnEditExerciseActions, 
	TimeDurationGoalDialog.OnTimeDurationGoalChanged, EditScheduleActions, HistoryLogActions, 
	RemoveOngoingDayAndStartThisDayInsteadQuestion.OnUserRemoveOngoingEventAndStartOtherScheduleListener, 
	RemoveProfileQuestion.RemoveProfileUserActionListener, SetProfileNameDialog.ProfileNameDialogAction 
{ // Implements all the necessary callbacks/listeners 
	
	/**
	 * Bundle keys for the fragments; their alphabetical order also sets the order in which
	 * getAllFragments is iterated.
	 */
	public static final String HOME_FRAGMENT_SAVE_STATE = "HOME_FRAGMENT_SAVE_STATE";
	public static final String HISTORY_LOG_FRAGMENT_SAVE_STATE = "HISTORY_LOG_FRAGMENT_SAVE_STATE";
	public static final String HISTORY_GRAPH_FRAGMENT_SAVE_STATE = "HISTORY_GRAPH_FRAGMENT_SAVE_STATE";
	public static final String EDIT_PROFILE_FRAGMENT_SAVE_STATE = "EDIT_PROFILE_FRAGMENT_SAVE_STATE";
	public static final String CATEGORIES_FRAGMENT_SAVE_STATE = "CATEGORIES_FRAGMENT_SAVE_STATE";
	public static final String OPTIONS_FRAGMENT_SAVE_STATE = "OPTIONS_FRAGMENT_SAVE_STATE";
	public static final String ABOUT_FRAGMENT_SAVE_STATE = "ABOUT_FRAGMENT_SAVE_STATE";
	/**
	 * Bundle key holding the save-state key of the fragment that was visible when state was saved.
	 */
	public static final String VISIBLE_FRAGMENT = "VISIBLE_FRAGMENT";
	
	/** All possible fragments that can be viewed */
	protected DragDropExercisesFragment editProfileFragment;
	protected MainFragment homeFragment;
	/**
	 * Set in this class only when a visible fragment is restored in onCreate.
	 */
	protected Fragment currentFragment;
	protected HistoryLogFragment historyLogFragment;
	protected HistoryGraphFragment historyGraphFragment;
	protected ManageCategoriesFragment categoriesFragment;
	protected OptionsFragment optionsFragment;
	protected AboutFragment aboutFragment;
	
	/**
	 * Collects every fragment field under its bundle key, including null ones, since a TreeMap
	 * accepts null values; callers skip the nulls. The sorted map makes iteration run ABOUT,
	 * CATEGORIES, EDIT_PROFILE, HISTORY_GRAPH, HISTORY_LOG, HOME, OPTIONS.
	 */
	private TreeMap<String, Fragment> getAllFragments() {
		TreeMap<String, Fragment> saveStateFragmentMap = new TreeMap<String, Fragment>();
		saveStateFragmentMap.put(HOME_FRAGMENT_SAVE_STATE, homeFragment);
		saveStateFragmentMap.put(HISTORY_LOG_FRAGMENT_SAVE_STATE, historyLogFragment);
		saveStateFragmentMap.put(HISTORY_GRAPH_FRAGMENT_SAVE_STATE, historyGraphFragment);
		saveStateFragmentMap.put(EDIT_PROFILE_FRAGMENT_SAVE_STATE, editProfileFragment);
		saveStateFragmentMap.put(CATEGORIES_FRAGMENT_SAVE_STATE, categoriesFragment);
		saveStateFragmentMap.put(OPTIONS_FRAGMENT_SAVE_STATE, optionsFragment);
		saveStateFragmentMap.put(ABOUT_FRAGMENT_SAVE_STATE, aboutFragment);
		return saveStateFragmentMap;
	}
	
	/**
	 * Reverse lookup for a single key: an unknown key, or a key whose field is null, gives null.
	 */
	private Fragment getFragment(String saveStateString) {
		if ( saveStateString.equals(HOME_FRAGMENT_SAVE_STATE) ) {
			return homeFragment;
		} else if ( saveStateString.equals(HISTORY_LOG_FRAGMENT_SAVE_STATE) ) {
			return historyLogFragment;
		} else if ( saveStateString.equals(HISTORY_GRAPH_FRAGMENT_SAVE_STATE) ) {
			return historyGraphFragment;
		} else if ( saveStateString.equals(EDIT_PROFILE_FRAGMENT_SAVE_STATE) ) {
			return editProfileFragment;
		} else if ( saveStateString.equals(CATEGORIES_FRAGMENT_SAVE_STATE) ) {
			return categoriesFragment;
		} else if ( saveStateString.equals(OPTIONS_FRAGMENT_SAVE_STATE) ) {
			return optionsFragment;
		} else if ( saveStateString.equals(ABOUT_FRAGMENT_SAVE_STATE) ) {
			return aboutFragment;
		}
		return null;
	}
	
	/**
	 * Rebuilds the home screen's routine list after categories or events change; does nothing
	 * while the home fragment is null.
	 */
	private void reInitializeExerciseRoutineList() {
		// Initialize the exercise routine list in the home fragment
		if ( homeFragment != null ) {
			homeFragment.initializeExerciseRoutineList();
		}
	}
	
	private void hideFragment(FragmentTransaction transaction, Fragment fragmentToHide) {
		if ( fragmentToHide != null ) {
			transaction.hide(fragmentToHide);
		}
	}
	
	/**
	 * Stores a reference to the fragment so the FragmentManager can return the same restored
	 * instance later; putFragment throws IllegalStateException for a fragment not currently in
	 * this FragmentManager. If more than one fragment is visible, the last one in key order wins,
	 * e.g. HOME overwrites EDIT_PROFILE. If none is visible, the key is not written.
	 */
	private void saveFragment(Bundle savedInstanceState, Fragment fragmentToSave, 
			String saveState) 
	{
		if ( fragmentToSave != null ) {
			getSupportFragmentManager().putFragment(savedInstanceState, saveState, fragmentToSave);
			if ( fragmentToSave.isVisible() ) {
				savedInstanceState.putString(VISIBLE_FRAGMENT, saveState);
			}
		}
	}
	
	@Override
	public void addExercise(IExerciseTemplate existingExercise, ScheduleDay dayOnSchedule) {
		if ( editProfileFragment != null ) {
			editProfileFragment.addExercise(existingExercise, dayOnSchedule);
		}
	}

	/**
	 * No null check here: the home fragment must exist when the profile name dialog reports a new
	 * name. The same holds for the other home and edit-profile forwarders below that have no
	 * guard.
	 */
	@Override
	public void createNewProfileAction(String newProfileName) {
		homeFragment.createNewProfileAction(newProfileName);
	}

	@Override
	public void dismissProfileNameDialogAction() {
		// Simply tell the home fragment that the dialog is dismissed
		homeFragment.dismissProfileNameDialogAction();
	}
	
	@Override
	public void editExerciseDialogDismissed() {
		// Tell the edit profile fragment that the dialog is dismissed
		editProfileFragment.editExerciseDialogDismissed();
	}

	/**
	 * The removed event is not used; the whole home list is rebuilt instead.
	 */
	@Override
	public void exerciseEventRemoved(ExerciseEvent removedEvent) {
		reInitializeExerciseRoutineList();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first because it restores the FragmentManager's fragments, which the
		// getFragment lookups below depend on; each lookup gives null for a key that was never
		// saved.
		super.onCreate(savedInstanceState);
		if ( savedInstanceState != null ) {
			// Retrieve those fragments that are available
			homeFragment = (MainFragment)getSupportFragmentManager()
					.getFragment(savedInstanceState, HOME_FRAGMENT_SAVE_STATE);
			historyLogFragment = (HistoryLogFragment)getSupportFragmentManager()
					.getFragment(savedInstanceState, HISTORY_LOG_FRAGMENT_SAVE_STATE);
			historyGraphFragment = (HistoryGraphFragment)getSupportFragmentManager()
					.getFragment(savedInstanceState, HISTORY_GRAPH_FRAGMENT_SAVE_STATE);
			editProfileFragment = (DragDropExercisesFragment)getSupportFragmentManager()
					.getFragment(savedInstanceState, EDIT_PROFILE_FRAGMENT_SAVE_STATE);
			categoriesFragment = (ManageCategoriesFragment)getSupportFragmentManager()
					.getFragment(savedInstanceState, CATEGORIES_FRAGMENT_SAVE_STATE);
			optionsFragment = (OptionsFragment)getSupportFragmentManager()
					.getFragment(savedInstanceState, OPTIONS_FRAGMENT_SAVE_STATE);
			aboutFragment = (AboutFragment)getSupportFragmentManager()
					.getFragment(savedInstanceState, ABOUT_FRAGMENT_SAVE_STATE);
			// Hide all fragments before setting the current one as visible
			String visibleFragment = savedInstanceState.getString(VISIBLE_FRAGMENT);
			// A missing key, meaning nothing was visible at save time, skips this block and leaves
			// the fragments as the FragmentManager restored them.
			if ( visibleFragment != null && !visibleFragment.isEmpty() ) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Hiding every restored fragment first means only the one named in the bundle ends
				// up shown. For example, with HOME_FRAGMENT_SAVE_STATE saved, all fragments are
				// hidden, then homeFragment alone is shown and becomes currentFragment.
				for ( Fragment fragment : getAllFragments().values() ) {
					hideFragment(ft, fragment);
				}
				if ( !visibleFragment.isEmpty() ) {
					Fragment fragmentToShow = getFragment(visibleFragment);
					ft.show(fragmentToShow);
					currentFragment = fragmentToShow;
				}
				// The hides and the show are applied together in this one commit.
				ft.commit();
			}
		}
	}
	
	/**
	 * A new category goes to both screens that list categories, whichever of them exist.
	 */
	@Override
	public void onCreateNewCategory(ExerciseCategory newCategory) {
		if ( editProfileFragment != null ) {
			editProfileFragment.onCreateNewCategory(newCategory);
		}
		if ( categoriesFragment != null ) {
			categoriesFragment.onCreateNewCategory(newCategory);
		}
	}

	/**
	 * Both flags are passed unchanged to the categories screen, and the home list is rebuilt in
	 * either case.
	 */
	@Override
	public void onExerciseCategoriesAddedOrRemoved(boolean changeOccurred, boolean includeDefaultCategory) {
		// An exercise category was removed or added
		// Make necessary changes in the exercise list
		if ( categoriesFragment != null ) {
			categoriesFragment.onExerciseCategoriesAddedOrRemoved(changeOccurred, includeDefaultCategory);
		}
		reInitializeExerciseRoutineList();
	}
	
	@Override
	public void onExerciseChanged(ExerciseTemplate exerciseTemplate) {
		editProfileFragment.onExerciseChanged(exerciseTemplate);
	}
	
	@Override
	public void onExerciseRemoved(ExerciseTemplate exerciseTemplate) {
		editProfileFragment.onExerciseRemoved(exerciseTemplate);
	}

	@Override
	public void onExerciseTypeChanged(ExerciseTemplate exerciseTemplate, byte previousType, byte newType) {
		// An exercise type was changed.
		editProfileFragment.onExerciseTypeChanged(exerciseTemplate, previousType, newType);
	}

	/**
	 * The category is deleted from the database before the screens are told, and the home list is
	 * rebuilt last.
	 */
	@Override
	public void onRemoveCategory(ExerciseCategory exerciseCategory) {
		// A category has been removed!
		// Update the active routine
		((GymTrackerApplication)getApplication()).getDatabaseHelper().removeExerciseCategory(exerciseCategory);
		if ( categoriesFragment != null ) {
			categoriesFragment.onRemoveCategory(exerciseCategory);
		}
		if ( editProfileFragment != null ) {
			editProfileFragment.onRemoveCategory(exerciseCategory);
		}
		reInitializeExerciseRoutineList();
	}

	/**
	 * Unlike removal, renaming writes nothing to the database here. It only forwards the renamed
	 * category and its old name to the screens that exist.
	 */
	@Override
	public void onRenameCategory(ExerciseCategory renamedCategory, String oldName) {
		// A category has been renamed!
		// Update the active routine
		if ( categoriesFragment != null ) {
			categoriesFragment.onRenamedCategory(renamedCategory, oldName);
		}
		if ( editProfileFragment != null ) {
			editProfileFragment.onRenameCategory(renamedCategory, oldName);
		}
		reInitializeExerciseRoutineList();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Calls super before adding the fragment references; saveFragment skips any field that is
		// null.
		super.onSaveInstanceState(savedInstanceState);
		// Save all available fragments
		for ( Map.Entry<String, Fragment> fragmentEntry : getAllFragments().entrySet() ) {
			saveFragment(savedInstanceState, fragmentEntry.getValue(), fragmentEntry.getKey());
		}
	}
	
	@Override
	public void onTimeDurationGoalChanged(ExerciseTemplate newExerciseTemplate, int newTimeDurationSeconds) {
		editProfileFragment.onTimeDurationGoalChanged(newExerciseTemplate, newTimeDurationSeconds);
	}

	/**
	 * Passes the user's answer and both schedule days straight to the home fragment, which must
	 * exist.
	 */
	@Override
	public void onUserRemoveOngoingScheduleEventAndStartOtherSchedule(
			RemoveOngoingDayAndStartThisDayInsteadQuestion.UserContinueLastExerciseQuestionAnswer userRemoveAndContinueAnswer, 
			ScheduleDay daySchedule, ScheduleDay lastEventDay) 
	{
		homeFragment.onUserRemoveOngoingScheduleEventAndStartOtherSchedule(
				userRemoveAndContinueAnswer, daySchedule, lastEventDay);
	}

	@Override
	public void onUserRemoveProfileAction(RemoveProfileQuestion.UserRemoveProfileQuestionAnswer removeProfileAnswer, String profileName) {
		homeFragment.onUserRemoveProfileAction(removeProfileAnswer, profileName);
	}

}
