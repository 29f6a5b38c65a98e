/*
 * Home screen fragment. It picks a profile from the saved preference or the first stored one,
 * starts its database load, fills the profile spinner and launches GetRoutinesTask to build the
 * routine list. onCreateView finds views and starts loading, onStart rebuilds the spinner and
 * routines, and onStop cancels the task and saves the selected name. Package-private fields such
 * as rootView, exerciseRoutinesList and listOfProfileNames are shared with the listener and
 * runnable classes. It also receives answers from the profile-name, remove-profile and
 * remove-ongoing-day dialogs, and shows or hides ads by purchase state.
 */
package se.norroren.gymtracker.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.exercise.ExerciseActivity;
import se.norroren.gymtracker.help.FirstTimeHelpActivity;
import se.norroren.gymtracker.model.ExerciseRoutine;
import se.norroren.gymtracker.profile.SetProfileNameDialog;

/**
 * Implements the three dialog listener interfaces so the dialogs it opens can report the user's
 * choice back here.
 */
public class MainFragment extends Fragment implements RemoveOngoingDayAndStartThisDayInsteadQuestion.OnUserRemoveOngoingEventAndStartOtherScheduleListener, RemoveProfileQuestion.RemoveProfileUserActionListener, SetProfileNameDialog.ProfileNameDialogAction {
	/**
	 * Passed to the activity's startActivityForResult, so the exercise result goes to the activity
	 * rather than to this fragment.
	 */
	public static final int REQUEST_CODE_NORMAL_EXERCISE_START = 51001;

	private static final String TAG = "GymTracker";

	public static final String SE_FFK_GYMTRACKER_PROFILE = "se.norroren.gymtracker.profile";

	public static final String SE_FFK_GYMTRACKER_EXERCISE_EVENT = "se.norroren.gymtracker.exerciseevent";

	/**
	 * Name of the private SharedPreferences file holding the keys below, such as the active
	 * profile name and the first-start flag.
	 */
	public static final String PREFERENCES_FILE = "FFK_GYM_TRACKER";


	/**
	 * Key for the name of the last selected profile. It is read on create and start, and written
	 * on stop and on profile creation.
	 */
	public static final String ACTIVE_PROFILE = "activeProfile";

	public static final String KEEP_SCREEN_ON_DURING_EXERCISE = "keepScreenOnDuringExercise";

	public static final String ACTIVE_PROFILE_NAME_SAVE_STATE = "activeProfileName";

	public static final String VIBRATION_FOR_REST_TIMER = "VIBRATION_FOR_REST_TIMER";

	public static final String SOUND_FOR_REST_TIMER = "SOUND_FOR_REST_TIMER";

	public static final String SOUND_VOLUME_FOR_REST_TIMER = "SOUND_VOLUME_FOR_REST_TIMER";

	public static final String USE_METRIC_SYSTEM = "useMetricSystem";

	public static final String GYMTRACKER_PROFILES_FILENAME = "gymtracker.profiles";

	public static final String FIRST_APP_START_SHARED_PREF = "FIRST_APP_START";

	public static final String PROFILES_EXISTS = "PROFILES_EXISTS";

	public static final String MAIN_FRAGMENT_GA_SCREEN_NAME = "MainFragment";

	public static final String MAIN_FRAGMENT_TAG = "home_fragment";

	/**
	 * Obtained from the application in onCreateView; every method that uses it depends on
	 * onCreateView having run.
	 */
	DatabaseHelper databaseHelper = null;

	private SharedPreferences sharedPreferences;

	ListView exerciseRoutinesList;

	View exerciseRoutineContainer;

	/**
	 * Rebuilt by initProfileSpinner from the stored profiles; DeleteProfileClickListener reads it
	 * to see whether any profile exists.
	 */
	List<String> listOfProfileNames;

	/**
	 * The current routine-loading task, kept so a new load or onStop can cancel it.
	 */
	private GetRoutinesTask initializeExerciseRoutineListTask;

	private Button newProfileButton;

	private Button deleteProfileButton;

	private Spinner profileSpinner;

	private GymTrackerApplication app;

	View rootView;

	AdView adView;

	private Profile currentProfile;

	private GymTrackerActivity gymTrackerActivity;

	/**
	 * Caches the hosting activity on first call; the cast requires the fragment to be attached to
	 * a GymTrackerActivity.
	 */
	final GymTrackerActivity getGymTrackerActivity() {
		if(gymTrackerActivity==null) {
			gymTrackerActivity = (GymTrackerActivity) getActivity();
		}
		return gymTrackerActivity;
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd", MAIN_FRAGMENT_GA_SCREEN_NAME);
		easyTracker.send(MapBuilder.createAppView().build());
		// The spinner is rebuilt on every start, so profile changes made elsewhere appear.
		// Routines load only when a profile was found.
		currentProfile = initProfileSpinner();
		if(currentProfile!=null) {
			initializeExerciseRoutineList();
		}
		// Ads are requested only without the purchase; with it the ad view is removed from the
		// layout.
		if(!app.isUpgradeToRemoveAdsAndAllowUnlimitedHistoryOwned()) {
			loadAds();
		}else {
			hideAds();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling keeps a pending result from updating the views of a stopped fragment.
		if(initializeExerciseRoutineListTask!=null) {
			initializeExerciseRoutineListTask.cancel(true);
		}
		// The selected name is stored so the next start reselects it.
		Object selectedProfile = profileSpinner.getSelectedItem();
		if(selectedProfile!=null) {
			saveProfilePreference(selectedProfile.toString());
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		getGymTrackerActivity().mainFragmentHiddenChanged(hidden);
	}

	@Override
	public void onPause() {
		// The same purchase check as in onStart guards pause and resume, so the ad view is driven
		// only when ads were loaded.
		if(!app.isUpgradeToRemoveAdsAndAllowUnlimitedHistoryOwned()) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!app.isUpgradeToRemoveAdsAndAllowUnlimitedHistoryOwned()) {
			adView.resume();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.main, container, false);
		app = (GymTrackerApplication) getActivity().getApplication();
		databaseHelper = app.getDatabaseHelper();
		sharedPreferences = getActivity().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		// Chooses the profile to load: the saved one if the database returns it, else the first
		// stored profile, else none. Example: the saved name is gone and profiles are [A, B], so A
		// loads.
		String profileName = sharedPreferences.getString(ACTIVE_PROFILE, null);
		currentProfile = databaseHelper.getProfile(profileName);
		String profileNameToLoad;
		if(currentProfile!=null) {
			profileNameToLoad = currentProfile.name;
		}else {
			List<Profile> profileList = databaseHelper.getProfiles();
			if(profileList!=null && !profileList.isEmpty()) {
				profileNameToLoad = profileList.get(0).name;
			}else {
				profileNameToLoad = null;
			}
		}

		// With no profile nothing loads here; initProfileSpinner then opens the create-profile
		// dialog in onStart.
		if(profileNameToLoad!=null) {
			databaseHelper.startLoadDatabaseTask(profileNameToLoad);
		}
		newProfileButton = (Button) rootView.findViewById(R.id.newProfileButtonId);
		deleteProfileButton = (Button) rootView.findViewById(R.id.deleteProfileId);
		exerciseRoutinesList = (ListView) rootView.findViewById(R.id.exerciseRoutinesList);
		adView = (AdView) rootView.findViewById(R.id.adViewId);
		exerciseRoutineContainer = rootView.findViewById(R.id.exercise_routines_container);
		profileSpinner = (Spinner) rootView.findViewById(R.id.profileSpinnerId);
		profileSpinner.setOnItemSelectedListener(new ProfileSpinnerSelectionListener(this));
		initializeButtons();
		setPreferredMeasurementSystem();
		setHasOptionsMenu(true);
		getGymTrackerActivity().homeFragmentInitialized();
		startTutorialIfFirstTime();
		return rootView;
	}

	/**
	 * The isExists check keeps a second name dialog from opening over one already shown. The
	 * dialog cannot be cancelled, so the user must give a name. The flag is true from the
	 * new-profile button and false when no profile exists at all.
	 */
	final void createProfile(boolean clearCurrentActiveFragment) {
		if(!SetProfileNameDialog.isExists()) {
			getGymTrackerActivity().resetFragments();
			SetProfileNameDialog setProfileNameDialog = SetProfileNameDialog.newInstance(clearCurrentActiveFragment);
			setProfileNameDialog.setCancelable(false);
			setProfileNameDialog.show(getActivity().getSupportFragmentManager(),"setProfileNameDialogTag");
		}
	}

	/**
	 * Returns null before the spinner exists, an empty string when it has no selection, and the
	 * selected profile name otherwise.
	 */
	final String getSelectedProfile() {
		String result = null;
		if(profileSpinner==null) {
			return result;
		}
		Object objectSelectedProfile = profileSpinner.getSelectedItem();
		if(objectSelectedProfile!=null) {
			result = objectSelectedProfile.toString();
		}else {
			result = "";
		}
		return result;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.main_actions, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the help action is handled; every item still goes on to the superclass.
		switch (item.getItemId()) {
		case R.id.help_action:
			startFirstTimeHelpActivity();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void hideAds() {
		AdView adView = (AdView) rootView.findViewById(R.id.adViewId);
		adView.setVisibility(View.GONE);
	}


	/**
	 * Rebuilds the spinner from all stored profiles and selects the saved active one when it
	 * exists; otherwise the adapter's first entry stays selected. A non-empty selected name has
	 * its load started, and that profile is cached and returned. With no profiles the
	 * create-profile dialog opens and null is returned. Example: profiles [A, B] with B saved
	 * select position 1 and load B; with nothing saved, A loads.
	 */
	private Profile initProfileSpinner() {
		String activeProfileName = sharedPreferences.getString(ACTIVE_PROFILE, null);
		Profile activeProfile = databaseHelper.getProfile(activeProfileName);
		List<Profile> profiles = databaseHelper.getProfiles();
		listOfProfileNames = new ArrayList<String>();
		for(Profile profile : profiles) {
			listOfProfileNames.add(profile.name);
		}
		ArrayAdapter<String> profileSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout, listOfProfileNames);
		profileSpinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_layout);
		profileSpinner.setAdapter(profileSpinnerArrayAdapter);
		Object objectSelectedProfile = profileSpinner.getSelectedItem();
		String selectedProfileName;
		if(objectSelectedProfile!=null) {
			selectedProfileName = objectSelectedProfile.toString();
		}else {
			selectedProfileName = null;
		}
		if(activeProfile!=null) {
			// A saved profile the database returns but the list lacks keeps the default selection,
			// yet is still loaded below.
			int pos = listOfProfileNames.indexOf(activeProfileName);
			if(pos!=-1) {
				profileSpinner.setSelection(pos);
			}
			selectedProfileName = activeProfileName;
		}
		if(selectedProfileName!=null && !selectedProfileName.isEmpty()) {
			activeProfile = databaseHelper.startLoadDatabaseTask(selectedProfileName);
		}else {
			createProfile(false);
		}
		currentProfile = activeProfile;
		return currentProfile;
	}

	private void initializeButtons() {
		newProfileButton.setOnClickListener(new NewProfileClickListener(this));
		deleteProfileButton.setOnClickListener(new DeleteProfileClickListener(this));		
	}

	/**
	 * Makes the given day the active schedule before starting ExerciseActivity with the selected
	 * profile's id; a null day shows a toast instead.
	 */
	final void launchExercise(ScheduleDay d) {
		Profile profile = getProfile();
		if(d!=null) {
			databaseHelper.changeActiveDaySchedule(d);
			Intent intent = new Intent(getActivity(), ExerciseActivity.class);
			intent.putExtra(SE_FFK_GYMTRACKER_PROFILE, profile.id);
			getActivity().startActivityForResult(intent, REQUEST_CODE_NORMAL_EXERCISE_START);
		}else {
			Toast.makeText(getActivity(), R.string.no_exercises_available, Toast.LENGTH_SHORT).show();
		}
	}

	private void loadAds() {
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addKeyword("sporting goods").addKeyword("dating").addKeyword("träning").addKeyword("kosttillskott").addKeyword("gym").setGender(AdRequest.GENDER_MALE).build();
		adView.loadAd(adRequest);
	}

	private boolean profileContainsExercises() {
		boolean result = false;
		int totalExercises = 0;
		Map<ScheduleDay, ArrayList<ExerciseTemplate>> selectedExercises = databaseHelper.getAllExerciseTemplates();
		for(Map.Entry<ScheduleDay, ArrayList<ExerciseTemplate>> entry : selectedExercises.entrySet()) {
			ArrayList<ExerciseTemplate> exerciseList = entry.getValue();
			totalExercises += exerciseList.size();
			if(totalExercises!=0) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Shows an empty list after a profile is removed, until new routines load.
	 */
	public void clearRoutines() {
		ExerciseRoutineAdapter listViewAdapter = new ExerciseRoutineAdapter(getActivity(), R.layout.exercise_routine_list_view_item, new ArrayList<ExerciseRoutine>());
		exerciseRoutinesList.setAdapter(listViewAdapter);
	}

	/**
	 * Cancels any earlier load so its result cannot reach the views, then starts a fresh task,
	 * since an AsyncTask instance runs only once.
	 */
	protected void initializeExerciseRoutineList() {
		if(initializeExerciseRoutineListTask!=null) {
			initializeExerciseRoutineListTask.cancel(true);
			initializeExerciseRoutineListTask = null;
		}
		initializeExerciseRoutineListTask = new GetRoutinesTask(this);
		initializeExerciseRoutineListTask.execute();
	}


	/**
	 * commit writes synchronously, so the name is stored before the calling lifecycle method
	 * returns.
	 */
	private void saveProfilePreference(String profileName) {
		Context context = getActivity();
		SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferenceEditor = sharedPref.edit();
		sharedPreferenceEditor.putString(ACTIVE_PROFILE, profileName);
		sharedPreferenceEditor.commit();
	}

	//Chooses the measurement system the user is most likely to use based on the locale.
	//Do not override a setting user already done.
	private void setPreferredMeasurementSystem() {
		// When resources, configuration or locale is null nothing is written, so the key stays
		// absent and the check runs again on the next creation.
		if(!sharedPreferences.contains(USE_METRIC_SYSTEM)) {
			Resources resources = getResources();
			if(resources!=null) {
				Configuration configuration = resources.getConfiguration();
				if(configuration!=null) {
					Locale locale = configuration.locale;
					if(locale!=null) {					
						String country = locale.getCountry();
						// Country "US" or "GB" gives useMetricSystem false. "SE" gives true. A
						// null country also gives true.
						boolean isUsingImperialUnitsAsDefault = country!=null && 
								(country.contains("en") || country.equals("US") || country.equals("GB"));
						boolean useMetricSystem = !isUsingImperialUnitsAsDefault;
						Editor sharedPreferencesEditor = sharedPreferences.edit();
						sharedPreferencesEditor.putBoolean(USE_METRIC_SYSTEM, useMetricSystem);
						sharedPreferencesEditor.commit();
					}//End if locale!=null
				}//End if configuration!=null
			}//End if resources!=null
		}
	}

	private void startDebugActivity() {
		Intent intent = new Intent(getActivity(), DebugActivity.class);
		startActivity(intent);
	}

	private void startFirstTimeHelpActivity() {
		Intent helpIntent = new Intent(getActivity(), FirstTimeHelpActivity.class);
		getActivity().startActivity(helpIntent);
	}

	private void startTutorialIfFirstTime() {
		// The flag defaults to true when unset, so help opens only on the first creation; apply
		// saves the false value asynchronously.
		boolean firstAppStart = sharedPreferences.getBoolean(FIRST_APP_START_SHARED_PREF, true);
		if(firstAppStart) {			
			startFirstTimeHelpActivity();
			Editor sharedPreferenceEditor = sharedPreferences.edit();
			sharedPreferenceEditor.putBoolean(FIRST_APP_START_SHARED_PREF, false);
			sharedPreferenceEditor.apply();
		}
	}


	/**
	 * True when no task has started, and also while a started task has not yet delivered its
	 * result.
	 */
	public boolean isExerciseRoutinesListEmpty() {
		boolean result = true;
		if(initializeExerciseRoutineListTask!=null) {
			result = initializeExerciseRoutineListTask.isExerciseRoutinesListEmpty();
		}
		return result;
	}

	@Override
	public void onUserRemoveOngoingScheduleEventAndStartOtherSchedule(
			RemoveOngoingDayAndStartThisDayInsteadQuestion.UserContinueLastExerciseQuestionAnswer answer,
			ScheduleDay scheduleDayToStart,
			ScheduleDay scheduleDayToRemove) {
		// Only REMOVE_ONGOING_AND_START acts; any other answer does nothing.
		switch(answer) {
		case REMOVE_ONGOING_AND_START:
			// The newest event stands for the ongoing one and is removed only while it has not
			// ended.
			List<ExerciseEvent> events = databaseHelper.getExerciseEventsMostRecentFirst();
			ExerciseEvent event;
			if(!events.isEmpty()) {
				event = events.get(0);
			}else {
				event = null;
			}
			if(event!=null && !event.isEnded()) {
				Profile profile = getProfile();
				ExerciseEvent ongoingEvent = profile.ongoingEvent;
				// The profile's ongoingEvent is cleared only when it is this same event and
				// belongs to the day being abandoned.
				if(event.equals(ongoingEvent) && event.getDaySchedule().equals(scheduleDayToRemove)) {
					profile.ongoingEvent = null;
					databaseHelper.updateProfile(profile);
				}
				databaseHelper.removeExerciseEvent(event);
				Editor preferences = sharedPreferences.edit();
				// The stored current-exercise entry is dropped along with the event.
				preferences.remove("currentExercise");
				preferences.commit();
			}
			// The chosen day is launched whether or not an unfinished event was found.
			launchExercise(scheduleDayToStart);
			break;
		}
	}

	/**
	 * Looks up the profile named by the spinner on every call, so it follows selection changes.
	 */
	public Profile getProfile() {
		return databaseHelper.getProfile(getSelectedProfile());
	}


	@Override
	public void onUserRemoveProfileAction(
			RemoveProfileQuestion.UserRemoveProfileQuestionAnswer answer,
			String profileName) {
		switch(answer) {
		case POSITIVE_RESPONSE:
			String selectedProfileName = getSelectedProfile();
			// Removes the spinner's current selection; profileName is only compared with the saved
			// active name.
			boolean removeProfileOK = databaseHelper.removeProfile(selectedProfileName);
			if(removeProfileOK) {
				// Clearing the saved key lets the following initProfileSpinner fall back to the
				// first remaining profile, or to the create dialog when none remain.
				if(profileName.equals(sharedPreferences.getString(ACTIVE_PROFILE, null))) {
					Editor preferences = sharedPreferences.edit();
					preferences.remove(ACTIVE_PROFILE);
					preferences.commit();
				}
				initProfileSpinner();
				getGymTrackerActivity().resetFragments();
				clearRoutines();
			}//End removeProfileOK
			break;
		}	
	}

	@Override
	public void dismissProfileNameDialogAction() {
		//NOP
	}

	/**
	 * A name that already exists adds nothing. The spinner and the routine list are still rebuilt
	 * and profile editing opens.
	 */
	@Override
	public void createNewProfileAction(String profileName) {
		// A new profile is added, loaded and saved as active before initProfileSpinner runs, so
		// the rebuilt spinner selects it.
		Profile profile = databaseHelper.getProfile(profileName);
		if(profile==null) {
			//Create new profile
			profile = databaseHelper.addProfile(profileName);
			currentProfile = databaseHelper.startLoadDatabaseTask(profileName);
			saveProfilePreference(currentProfile.getName());
		}
		initProfileSpinner();
		// Reloads routines for the profile now loaded, then opens editing for the named profile.
		initializeExerciseRoutineList();
		getGymTrackerActivity().displayEditProfile(profile);		
	}	
}
