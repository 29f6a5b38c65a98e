/*
 * Hosts the app's screens as fragments in one container and switches between them from a
 * navigation drawer. On creation it picks the active profile (the saved one, else the first stored
 * one), starts loading its data, builds the drawer items and shows the home screen. displayView
 * does the switching: it reuses cached fragment instances held in base-class fields, hides or
 * removes the current one, adds or shows the target and records it in currentFragment. Leaving the
 * edit-schedule screen saves it and may rebuild the home routine list. The drawer opens by itself
 * on home until the user has opened it from another screen.
 */
package se.norroren.gymtracker.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.adapter.NavDrawerListAdapter;
import se.norroren.gymtracker.category.ManageCategoriesFragment;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.history.HistoryGraphFragment;
import se.norroren.gymtracker.history.HistoryLogFragment;
import se.norroren.gymtracker.model.NavDrawerItem;
import se.norroren.gymtracker.profile.DragDropExercisesFragment;
import se.norroren.gymtracker.profile.DragDropExercisesFragment.ChangesMade;

public class GymTrackerActivity extends BaseFragmentActivity {

    /**
     * Preference key set once the drawer is opened while a non-home screen is showing; read in
     * openNavDrawerIfNeverOpenedItManually.
     */
    private static final String USED_THE_NAV_DRAWER_IN_GYM_TRACKER_ACTIVITY = "used_the_nav_drawer_in_the_gym_tracker_activity";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Title shown while the drawer is open; mTitle is restored when it closes. Both start as the
     * activity title.
     */
    CharSequence mDrawerTitle;

    CharSequence mTitle;

    private String[] navMenuTitles;
    private TypedArray navMenuIcons;

    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerListAdapter navDrawerListAdapter;

    ActionBar actionBar;

    /**
     * Set from the home fragment's profile or by displayEditProfile(Profile); the automatic drawer
     * opening only happens when it is non-null.
     */
    private Profile selectedProfile;

    /**
     * Each entry's position is both its drawer row and its index into navMenuTitles; the tag names
     * its fragment in the FragmentManager.
     */
    public enum ViewType {

        HOME(0, "home_fragment"), HISTORY_LOG(1, "history_log_fragment"), HISTORY_GRAPH(2, "history_graph_fragment"), EDIT_SCHEDULE(3, "edit_schedule_fragment"), CATEGORIES(4,
                "manage_categories_fragment_tag"), OPTIONS(5, "options_fragment"), ABOUT(6, "about_fragment"), EXERCISE(7, "exercise_fragment");

        private int position;

        private String tag;

        private ViewType(int position, String tag) {
            this.position = position;
            this.tag = tag;
        }

        /**
         * Any position without a case, for example -1 or 8, falls back to HOME.
         */
        public static ViewType getViewType(int position) {
            ViewType viewType;
            switch (position) {
                case 0:
                    viewType = HOME;
                    break;
                case 1:
                    viewType = HISTORY_LOG;
                    break;
                case 2:
                    viewType = HISTORY_GRAPH;
                    break;
                case 3:
                    viewType = EDIT_SCHEDULE;
                    break;
                case 4:
                    viewType = CATEGORIES;
                    break;
                case 5:
                    viewType = OPTIONS;
                    break;
                case 6:
                    viewType = ABOUT;
                    break;
                case 7:
                    viewType = EXERCISE;
                    break;

                default:
                    viewType = HOME;
            }

            return viewType;
        }

        public final int getPosition() {
            return position;
        }

        public final String getTag() {
            return tag;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_menu_with_drawer);

        app = (GymTrackerApplication) getApplication();
        DatabaseHelper dbHelper = app.getDatabaseHelper();

        sharedPreferences = getSharedPreferences(GymTrackerActivity.PREFERENCES_FILE, MODE_PRIVATE);
        // Null when no profile name has been saved yet.
        String activeProfileName = sharedPreferences.getString(GymTrackerActivity.ACTIVE_PROFILE, null);

        Profile activeProfile = dbHelper.getProfile(activeProfileName);
        // If the saved name finds no profile, the first stored profile is used; with no profiles
        // activeProfileName stays null and no data load is started.
        if (activeProfile != null) {
            activeProfileName = activeProfile.name;
        } else {
            List<Profile> profiles = dbHelper.getProfiles();
            activeProfileName = (profiles == null || profiles.isEmpty()) ? null : profiles.get(0).name;
        }

        if (activeProfileName != null) {
            dbHelper.startLoadDatabaseTask(activeProfileName);
        }
        
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        navDrawerItems = new ArrayList<NavDrawerItem>();

        // Adds one item per title except the last, pairing title i with icon i; a missing icon
        // gives -1.
        for (int page = 0; page < navMenuTitles.length - 1; ++page) {
            navDrawerItems.add(new NavDrawerItem(navMenuTitles[page], navMenuIcons.getResourceId(page, -1)));
        }

        mTitle = mDrawerTitle = getTitle();
        // The icon resource ids have already been copied into the items, so the TypedArray can be
        // released.
        navMenuIcons.recycle();

        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

        navDrawerListAdapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        mDrawerList.setAdapter(navDrawerListAdapter);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                actionBar.setTitle(mTitle);

                // calling onPrepareOptionsMenu() to show action bar icons
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                actionBar.setTitle(mDrawerTitle);

                // calling onPrepareOptionsMenu() to hide action bar icons
                invalidateOptionsMenu();

                // Opening the drawer on home does not count, so the automatic opening there never
                // sets the flag; only opening it on another screen records it.
                if (!usedNavDrawer && currentFragment != null && currentFragment != homeFragment) {
                    sharedPreferences.edit().putBoolean(USED_THE_NAV_DRAWER_IN_GYM_TRACKER_ACTIVITY, true).commit();
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // On recreation the FragmentManager restores its fragments, so the home screen is shown
        // explicitly only on a fresh start.
        if (savedInstanceState == null) {
            displayView(ViewType.HOME, false);
        }
    }

    /**
     * Slide menu item click listener
     * */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked row index is the ViewType position, so the drawer order must match the
            // enum.
            displayView(ViewType.getViewType(position), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // toggle nav drawer on selecting action bar app icon/title
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.manage_categories_action:
                ManageCategoriesFragment.newInstance(getSupportFragmentManager());
                break;

            default:
                break;
        }

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Switches the container to the screen for viewType, creating its fragment on first use and
     * caching it. With resetToMainMenu the current fragment is removed instead of hidden, as
     * stopExerciseAndGoToMainMenu does.
     */
    final void displayView(ViewType viewType, boolean resetToMainMenu) {

        boolean addToBackstack = true;
        boolean newFragmentCreated = false;

        Fragment fragment = null;
        switch (viewType) {
            case HOME:
                // Home is never marked as newly created and never goes on the back stack.
                if (homeFragment == null) {
                    homeFragment = new MainFragment();
                }
                fragment = homeFragment;
                addToBackstack = false;
                break;
            case HISTORY_LOG:
                if (historyLogFragment == null) {
                    historyLogFragment = new HistoryLogFragment();
                    newFragmentCreated = true;
                }
                fragment = historyLogFragment;
                break;
            case HISTORY_GRAPH:
                if (historyGraphFragment == null) {
                    historyGraphFragment = new HistoryGraphFragment();
                    newFragmentCreated = true;
                }
                fragment = historyGraphFragment;
                break;
            case EDIT_SCHEDULE:
                if (editProfileFragment == null) {
                    editProfileFragment = new DragDropExercisesFragment();
                    newFragmentCreated = true;
                }
                // Refreshes the action bar for the edit screen and drops the edit item's highlight
                // set by highlightExercisesNavItem.
                invalidateOptionsMenu();
                fragment = editProfileFragment;
                clearEditScheduleNavItemHighlight();
                break;
            case CATEGORIES:
                if (categoriesFragment == null) {
                    categoriesFragment = new ManageCategoriesFragment();
                    newFragmentCreated = true;
                }
                fragment = categoriesFragment;
                break;
            case OPTIONS:
                if (optionsFragment == null) {
                    optionsFragment = new OptionsFragment();
                    newFragmentCreated = true;
                }
                fragment = optionsFragment;
                break;
            case ABOUT:
                if (aboutFragment == null) {
                    aboutFragment = new AboutFragment();
                    newFragmentCreated = true;
                }
                fragment = aboutFragment;
                break;

            // EXERCISE has no case, so fragment stays null and the method does nothing.
            default:
                break;
        }

        // Selecting the screen already showing does nothing.
        if (fragment != null && fragment != currentFragment) {
            // The edit schedule is saved before leaving it. Changes rebuild the home routine list.
            // With no changes and an empty home list, the edit nav item is highlighted and the list
            // rebuilt, so a new profile's home shows its add-routines button.
            if (currentFragment != null && currentFragment == editProfileFragment) {
                // Saving happens before the switch, and the change tracking is read and reset
                // once, so the next visit starts with no recorded changes.
                editProfileFragment.save();

                if (editProfileFragment.getChangesMadeAndResetTracking() != ChangesMade.NONE) {
                    homeFragment.initializeExerciseRoutineList();
                } else if (homeFragment.isExerciseRoutinesListEmpty()) {
                    highlightExercisesNavItem();
                    homeFragment.initializeExerciseRoutineList();
                }
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft;
            // Looks up any fragment the manager already holds under this screen's tag, such as one
            // restored after recreation.
            Fragment existingFragment = fragmentManager.findFragmentByTag(viewType.getTag());

            ft = fragmentManager.beginTransaction();
            if (currentFragment != null) {
                // The removed fragment's field still points to it, so its cache is not cleared
                // here.
                if (resetToMainMenu) {
                    ft.detach(currentFragment);
                    ft.remove(currentFragment);
                    currentFragment = null;
                } else {
                    ft.hide(currentFragment);                    
                }
            }

            // update the main content by replacing fragments
            if (existingFragment == null || newFragmentCreated) {
                ft.add(R.id.fragmentContainer, fragment, viewType.getTag());
            } else {
                ft.show(existingFragment);
            }

            // Only pushes when the back stack is empty, so this method keeps at most one entry on
            // it.
            if (addToBackstack && fragmentManager.getBackStackEntryCount() == 0) {
                ft.addToBackStack(null);
            }
            ft.commit();
            currentFragment = fragment;

            // update selected item and title, then close the drawer
            updateTitle(viewType);

            // Arriving on home may trigger the automatic drawer opening.
            if (fragment == homeFragment) {
                openNavDrawerIfNeverOpenedItManually();
            }
        }
    }

    public void openNavDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }
    
    /**
     * Re-reads the preference into usedNavDrawer and, if the drawer was never opened elsewhere,
     * opens it after a 250 ms delay on the main thread.
     */
    private void openNavDrawerIfNeverOpenedItManually() {
        if (selectedProfile != null) {
            usedNavDrawer = sharedPreferences.getBoolean(USED_THE_NAV_DRAWER_IN_GYM_TRACKER_ACTIVITY, false);
            if (!usedNavDrawer) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openNavDrawer();
                    }
                }, 250);

            }
        }
    }

    /**
     * The position indexes both the drawer list and the title array; HISTORY_GRAPH, for example,
     * checks row 2 and sets navMenuTitles[2] as title.
     */
    private void updateTitle(ViewType viewType) {
        mDrawerList.setItemChecked(viewType.getPosition(), true);
        mDrawerList.setSelection(viewType.getPosition());
        setTitle(navMenuTitles[viewType.getPosition()]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Storing mTitle lets onDrawerClosed restore it after the drawer title was shown.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        actionBar.setTitle(mTitle);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The application gets the result first; only unhandled results reset the screens.
        if (!app.handleActivityResult(requestCode, resultCode, data)) {

            super.onActivityResult(requestCode, resultCode, data);

            // Cached non-home screens are dropped so they are rebuilt on next display, and an
            // empty home list is rebuilt now.
            resetFragments();

            if (homeFragment.isExerciseRoutinesListEmpty()) {
                homeFragment.initializeExerciseRoutineList();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is recreated for a configuration change, so the
        // application is torn down only on a real finish.
        if (isFinishing()) {
            ((GymTrackerApplication) getApplication()).destroyApplication();
        }
    }

    @Override
    public void onBackPressed() {
        // Back on home finishes the activity. On the edit screen the fragment's onBackPressed
        // decides: false keeps the user there, true returns home. Any other screen returns home.
        if (currentFragment == homeFragment) {
            this.finish();
        } else if (editProfileFragment == null || currentFragment != editProfileFragment || editProfileFragment.onBackPressed()) {
            displayView(ViewType.HOME, false);
        }
    }

    /**
     * Removes only the edit, history log, history graph and categories fragments; home, options
     * and about stay cached.
     */
    public void resetFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft;
        ft = fragmentManager.beginTransaction();
        if (editProfileFragment != null) {
            ft.detach(editProfileFragment);
            ft.remove(editProfileFragment);
        }
        if (historyLogFragment != null) {
            ft.detach(historyLogFragment);
            ft.remove(historyLogFragment);
        }
        if (historyGraphFragment != null) {
            ft.detach(historyGraphFragment);
            ft.remove(historyGraphFragment);
        }
        if (categoriesFragment != null) {
            ft.detach(categoriesFragment);
            ft.remove(categoriesFragment);
        }
        ft.commit();

        // Clearing the fields makes the next displayView build new instances and add them.
        editProfileFragment = null;
        historyLogFragment = null;
        historyGraphFragment = null;
        categoriesFragment = null;
    }

    public boolean isEditProfileTheCurrentlyActiveFragment() {
        // Also true when both are null, before any screen is shown and before the edit screen
        // exists.
        return currentFragment == editProfileFragment;
    }

    public void highlightExercisesNavItem() {
        navDrawerListAdapter.highlight(ViewType.EDIT_SCHEDULE);
    }

    public void clearEditScheduleNavItemHighlight() {
        navDrawerListAdapter.clearEditScheduleHighlight();
    }

    public void displayEditProfile() {
        displayView(ViewType.EDIT_SCHEDULE, false);
    }

    public void displayEditProfile(Profile selectedProfile) {
        this.selectedProfile = selectedProfile;
        displayView(ViewType.EDIT_SCHEDULE, false);
    }

    public void displayHistory() {
        // A stored 1 opens the graph; any other value, including the default 0, opens the log.
        int preferredHistoryTab = sharedPreferences.getInt(PREFERRED_HISTORY_TAB_PREF, 0);
        if (preferredHistoryTab == 1) {
            displayView(ViewType.HISTORY_GRAPH, false);
        } else {
            displayView(ViewType.HISTORY_LOG, false);
        }
    }

    public void homeFragmentInitialized() {
        // Takes the profile from the home fragment and, if there is one, may open the drawer
        // automatically.
        selectedProfile = homeFragment.getProfile();

        if (selectedProfile != null) {
            openNavDrawerIfNeverOpenedItManually();
        }
    }

    public void stopExerciseAndGoToMainMenu() {
        displayView(ViewType.HOME, true);
    }

    public void launchOptions() {
        displayView(ViewType.OPTIONS, false);
    }

    /**
     * Keeps currentFragment and the title in step when home becomes visible again by a path other
     * than displayView.
     */
    public void mainFragmentHiddenChanged(boolean hidden) {
        if(!hidden) {
            currentFragment = homeFragment;
            updateTitle(ViewType.HOME);
        }
    }

    // General settings
    public static final String USE_METRIC_SYSTEM = "useMetricSystem";
    public static final String KEEP_SCREEN_ON_DURING_EXERCISE = "keepScreenOnDuringExercise";
    
    public static final String SOUND_VOLUME_FOR_REST_TIMER = "SOUND_VOLUME_FOR_REST_TIMER";
    public static final String SOUND_FOR_REST_TIMER = "SOUND_FOR_REST_TIMER";
    public static final String VIBRATION_FOR_REST_TIMER = "VIBRATION_FOR_REST_TIMER";
    public static final String PREFERRED_HISTORY_TAB_PREF = "preferred_history_tab"; // int
    public static final String PROFILES_EXISTS = "PROFILES_EXISTS";

    public static final String ACTIVE_PROFILE = "activeProfile"; // String
    public static final String ACTIVE_PROFILE_NAME_SAVE_STATE = "activeProfileName";
    public static final String GYMTRACKER_PROFILES_FILENAME = "gymtracker.profiles";

    /**
     * Name of the shared-preferences file that all the keys above are read from and written to.
     */
    public static final String PREFERENCES_FILE = "FFK_GYM_TRACKER";

    public static final String LOG_FRAGMENT_TAG = "logFragmentTag";
    public static final String GRAPH_FRAGMENT_TAG = "graphFragmentTag";

    private GymTrackerApplication app;

    public static final String SE_FFK_GYMTRACKER_EXERCISE_EVENT = "se.norroren.gymtracker.exerciseevent";
    public static final String SE_FFK_GYMTRACKER_PROFILE = "se.norroren.gymtracker.profile";

    @SuppressWarnings("unused")
    private static final String TAG = "GymTracker";

    SharedPreferences sharedPreferences;

    /**
     * Cached result of the last preference read in openNavDrawerIfNeverOpenedItManually, checked
     * by onDrawerOpened.
     */
    boolean usedNavDrawer = false;
}
