/*
 * Runs a workout session screen that shows each exercise of the active schedule day as a swipeable
 * page, shows the time elapsed since the session started, lets the user move between schedule
 * days, and swaps in drawer-selected screens over the pager. onCreate builds the views and drawer,
 * restores any saved instance state, shows a wait dialog and starts or waits for the database load
 * task. databaseFetchComplete then picks the schedule day and exercise event from the profile and
 * shared preferences and builds the pager. Pages pull their exercise and sets into the
 * DatabaseHelper's active-event cache, save() persists the session on pause, and goToMainMenu
 * finishes the activity with a result. The state shared across methods is activeScheduleDay,
 * thisExerciseEvent, activeScheduleExercises and selectedPageIndex, together with that helper
 * cache.
 */
package se.norroren.gymtracker.exercise;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import se.norroren.gymtracker.AndroidHelper;
import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.adapter.NavDrawerListAdapter;
import se.norroren.gymtracker.category.ManageCategoriesFragment;
import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseAndSets;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.data.ScheduleWeek;
import se.norroren.gymtracker.exercise.RestTimerOptionsDialog.OnRestTimerOptionsChanged;
import se.norroren.gymtracker.exercise.StopAndSaveDialog.OnStopAndSaveUserActionListener;
import se.norroren.gymtracker.exercise.StopAndSaveDialog.UserStopAndSaveAction;
import se.norroren.gymtracker.history.HistoryGraphFragment;
import se.norroren.gymtracker.history.HistoryLogFragment;
import se.norroren.gymtracker.main.AboutFragment;
import se.norroren.gymtracker.main.BaseFragmentActivity;
import se.norroren.gymtracker.main.GymTrackerActivity;
import se.norroren.gymtracker.main.GymTrackerActivity.ViewType;
import se.norroren.gymtracker.main.GymTrackerApplication;
import se.norroren.gymtracker.main.OptionsFragment;
import se.norroren.gymtracker.main.RunningExerciseActions;
import se.norroren.gymtracker.model.NavDrawerItem;
import se.norroren.gymtracker.profile.DragDropExercisesFragment;
import se.norroren.gymtracker.profile.DragDropExercisesFragment.ChangesMade;

public class ExerciseActivity extends BaseFragmentActivity implements OnRestTimerOptionsChanged, OnStopAndSaveUserActionListener, RunningExerciseActions {

    /**
     * Two-way cursor over a list, taking its size once at construction, that stops at both ends
     * instead of throwing. The first next() returns element 0 without moving, and later calls
     * advance until the last index, then keep returning the last element. Example with days A, B,
     * C: next gives A, next gives B, next gives C, next gives C again, and previous then gives B.
     */
    static public class MyListIterator<T> {

        private LinkedList<T> list;
        /**
         * Index of the element most recently returned; it starts at 0 and stays within 0 to size -
         * 1 for a non-empty list.
         */
        private int curIndex = 0;
        /**
         * Bounds come from this snapshot of the size, so elements added to or removed from the
         * list later are not reflected in hasNext or next.
         */
        private final int size;
        /**
         * True until the first next(), which lets that call return index 0 instead of skipping it.
         */
        private boolean firstTime = true;

        public MyListIterator(LinkedList<T> list) {
            this.list = list;
            this.size = this.list.size();
        }

        /**
         * Before the first next(), this is true for any non-empty list; afterwards it is true only
         * while the cursor sits before the last index. For a one-element list it turns false right
         * after the first next(). For an empty list it is always false, and callers must check it,
         * because next() would call list.get(0) and throw.
         */
        public boolean hasNext() {
            return firstTime && size > 0 || curIndex < size - 1;
        }

        /**
         * False at index 0, which includes the state before any next(), so previous() is only
         * useful after at least two next() calls.
         */
        public boolean hasPrevious() {
            return curIndex > 0;
        }

        /**
         * When the cursor is already at the last index, the element is returned again without
         * moving. Repeated calls at the end are therefore harmless.
         */
        public T next() {
            if (firstTime) {
                firstTime = false;
            } else {
                if (curIndex < size - 1) {
                    curIndex++;
                }
            }
            return list.get(curIndex);
        }

        /**
         * At index 0 this returns the first element again instead of moving below zero.
         */
        public T previous() {
            if (curIndex > 0) {
                curIndex--;
            }
            return list.get(curIndex);
        }

    }

    public static final String EXERCISE_TEMPLATES_WITH_RUNNING_TIMERS_INTENT_EXTRA = "exercise_templates_with_running_timers_intent_extra";
    /**
     * Shared-preference keys that save() writes while a session is open and clears once the event
     * has ended. databaseFetchComplete reads the exercise key to reopen the last shown page.
     */
    public static final String CURRENT_EXERCISE_PREFERENCE = "currentExercise";
    private static final String CURRENT_SESSION_PREFERENCE = "currentExerciseEvent";
    private static final String CURRENT_PROFILE_PREFERENCE = "currentProfile";
    /**
     * Key of the boolean result extra that goToMainMenu sets; it is true only when the helper's
     * eventFinished reported the event as added.
     */
    public static final String EXERCISE_EVENT_ADDED_TO_DB = "EXERCISE_EVENT_ADDED_TO_DB";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    public static final String ACTIVE_SCHEDULE_DAY_SAVE_STATE = "active_schedule_day_save_state";
    public static final String THIS_EXERCISE_EVENT_SAVE_STATE = "this_exercise_event_save_state";
    public static final String ACTIVE_SCHEDULE_EXERCISES_SAVE_STATE = "active_schedule_exercises_save_state";
    public static final String LAST_EXERCISE_NAME = "COMPLETE";
    /**
     * The flags array records which pager fragments were saved. Each saved fragment is stored
     * under the prefix plus its page index, for example "exercise_fragment_nr_2" for the third
     * page.
     */
    public static final String NON_NULL_EXERCISE_FRAGMENTS_SAVE_STATE = "non_null_exercise_fragments_save_state";
    public static final String EXERCISE_FRAGMENT_NR_SAVE_STATE = "exercise_fragment_nr_";
    private static final String TAG = "ExerciseActivityTag";
    /**
     * Filled lazily by getDatabaseHelper. goToMainMenu reads this field directly, so it relies on
     * onCreate having called getDatabaseHelper first.
     */
    private DatabaseHelper databaseHelper = null;
    /**
     * Covers only schedule days that have exercises, and drives the next and previous schedule
     * actions. It is rebuilt on every databaseFetchComplete.
     */
    private MyListIterator<ScheduleDay> scheduleDaysIterator;
    private SharedPreferences sharedPreferences;
    private GymTrackerApplication app;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    CharSequence mDrawerTitle;
    CharSequence mTitle;
    private String[] navMenuTitles;
    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerListAdapter navDrawerListAdapter;
    private TypedArray navMenuIcons;
    TextView textClock;
    /**
     * Non-null only between onStart and onStop. startClock checks for null so a second timer is
     * never stacked on a running one.
     */
    private Timer timer;
    AdView adView;
    ActionBar actionBar = null;
    AlertDialog removeSetDialog = null;
    AlertDialog nextScheduleDialog = null;
    AlertDialog previousScheduleDialog = null;
    /** The pager widget, which handles animation and allows swiping horizontally to
     * access previous and next exercise screens. */
    private ViewPager mPager;
    /** The pager adapter, which provides the pages to the view pager widget. */
    ExerciseScreenSlidePagerAdapter exerciseScreenSlidePagerAdapter;
    CirclePageIndicator pageIndicator;
    /**
     * Page currently selected in the pager. It is set by the page-change listener and reset to 0
     * when the schedule changes. The rest-timer dialog, the remove-set action and goToMainMenu use
     * it to find the current exercise template.
     */
    int selectedPageIndex = 0;
    Runnable updateClockRunner;
    RelativeLayout exerciseContainer;
    private FrameLayout fragmentContainer;
    /**
     * Day whose exercises the pager shows. It is resolved from the schedule week, the ongoing
     * event or the saved instance state.
     */
    ScheduleDay activeScheduleDay;
    /**
     * Event that records this session. It is replaced in changeSchedule when the profile has no
     * unfinished ongoing event, and it stays null when no day could be resolved, which makes
     * databaseFetchComplete finish the activity.
     */
    ExerciseEvent thisExerciseEvent;
    /**
     * Exercise templates in pager order; the page index is used as an index into this list.
     */
    ArrayList<ExerciseTemplate> activeScheduleExercises;
    Profile profile;
    /**
     * Shown in onCreate and dismissed by the UI runnable at the end of databaseFetchComplete,
     * after which the field is cleared.
     */
    ProgressDialog mWaitDialog;

    /**
     * Copies the lazily loaded ORMLite collection into a list with a closeable iterator, then
     * delegates. closeQuietly releases the underlying database cursor after the loop.
     */
    private void addExerciseToCache(Exercise exercise, ForeignCollection<ExerciseSet> exerciseSets) {
        ArrayList<ExerciseSet> tmpList = new ArrayList<ExerciseSet>();
        CloseableIterator<ExerciseSet> i = exerciseSets.closeableIterator();
        while (i.hasNext()) {
            ExerciseSet next = i.next();
            tmpList.add(next);
        }
        i.closeQuietly();
        addExerciseToCache(exercise, tmpList);
    }

    /**
     * Stores the exercise and its sets in the helper's active-event cache, keyed by the exercise's
     * template. Later lookups by template, including the non-zero check and goToMainMenu, read
     * from this cache.
     */
    private void addExerciseToCache(Exercise exercise, ArrayList<ExerciseSet> exerciseSets) {
        getDatabaseHelper().putActiveExerciseEventExercises(exercise.getExerciseTemplate(), exercise, exerciseSets);
    }

    /**
     * With a null bundle this makes activeScheduleDay the week's active day, stores that in the
     * database, and either starts a new event or keeps the unfinished one. With a restored bundle
     * it skips all of that and only rebinds the pager to the adapter rebuilt in onCreate.
     */
    private void changeSchedule(Bundle instanceState) {
        if (instanceState == null) {
            selectedPageIndex = 0;
            setActionBarTitle(activeScheduleDay.getName());

            ScheduleWeek scheduleWeek = profile.getScheduleWeek();
            scheduleWeek.activeScheduleId = activeScheduleDay.id;
            getDatabaseHelper().updateScheduleWeek(scheduleWeek);
            getDatabaseHelper().updateActiveDaySchedule();

            // When there is no unfinished ongoing event, the event held so far is removed and a
            // new one is created for the chosen day and made active. Otherwise the ongoing event
            // is kept, so switching days in the middle of a session continues the same event.
            if (profile.ongoingEvent == null || profile.ongoingEvent.isEnded()) {
                getDatabaseHelper().removeExerciseEvent(thisExerciseEvent);
                thisExerciseEvent = getDatabaseHelper().createExerciseEvent(profile, activeScheduleDay);
                getDatabaseHelper().changeActiveExerciseEvent(thisExerciseEvent);
                profile.ongoingEvent = thisExerciseEvent;
            } else {
                thisExerciseEvent = profile.ongoingEvent;
            }
            // The day is linked to the event before the helper switches its active day, so the
            // sorted exercises read in initializeViewPager come from the new day.
            thisExerciseEvent.schedule = activeScheduleDay;
            getDatabaseHelper().changeActiveDaySchedule(activeScheduleDay);
        }
        // No template is passed, so the pager is left at its current item while the indicator is
        // set to selectedPageIndex.
        initializeViewPager(null, instanceState);
    }

    /**
     * Switches between the exercise pager and a drawer screen. HOME does not navigate: it shows
     * the stop-and-save dialog and returns. Most screens are created once and then hidden and
     * shown again. History log and graph get a new instance on every call and, through replace,
     * are always added rather than shown. removeFragment set to true removes the outgoing screen
     * instead of hiding it.
     */
    final void displayView(ViewType viewType, boolean removeFragment) {
        Fragment fragment = null;
        boolean replace = false;
        switch (viewType) {
        case EXERCISE:
            showExerciseContainer();
            break;
        case HOME:
            showStopAndSaveDialog(true);
            return;
        case EDIT_SCHEDULE:
            if (editProfileFragment == null) {
                editProfileFragment = new DragDropExercisesFragment();
            }
            fragment = editProfileFragment;
            break;
        case CATEGORIES:
            if (categoriesFragment == null) {
                categoriesFragment = new ManageCategoriesFragment();
            }
            fragment = categoriesFragment;
            break;
        case OPTIONS:
            if (optionsFragment == null) {
                optionsFragment = new OptionsFragment();
            }
            fragment = optionsFragment;
            break;
        case HISTORY_LOG:
            historyLogFragment = new HistoryLogFragment();
            fragment = historyLogFragment;
            replace = true;
            break;
        case HISTORY_GRAPH:
            historyGraphFragment = new HistoryGraphFragment();
            fragment = historyGraphFragment;
            replace = true;
            break;
        case ABOUT:
            if (aboutFragment == null) {
                aboutFragment = new AboutFragment();
            }
            fragment = aboutFragment;
            break;
        default:
            break;
        }

        // Leaving the schedule editor after it reported changes rebuilds the session, so the pager
        // matches the edited schedule. This check runs before the requested view is shown.
        if (editProfileFragment != null) {
            if (editProfileFragment == currentFragment) {
                ChangesMade changesMade = editProfileFragment.getChangesMadeAndResetTracking();
                if (changesMade != ChangesMade.NONE) {
                    reinitializeExerciseActivity();
                }
            }
        }
        // The options screen has no change tracking here, so whenever it was the current screen
        // the session is rebuilt.
        if (optionsFragment != null) {
            if (optionsFragment == currentFragment) {
                reinitializeExerciseActivity();
            }
        }
        if (fragment != null) {
            // Requesting the screen that is already current only makes its container visible
            // again, with no transaction.
            if (fragment == currentFragment) {
                showFragmentContainer();
                return;
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            // An instance already added under this view's tag is reused instead of being added a
            // second time.
            Fragment fragmentByTag = fragmentManager.findFragmentByTag(viewType.getTag());

            FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            if (currentFragment != null) {
                if (removeFragment) {
                    beginTransaction.detach(currentFragment);
                    beginTransaction.remove(currentFragment);
                    currentFragment = null;
                } else {
                    beginTransaction.hide(currentFragment);
                }
            }
            // Instances created fresh for the history views are always added, even when an older
            // one exists under the same tag.
            if (fragmentByTag != null && replace == false) {
                beginTransaction.show(fragmentByTag);
            } else {
                beginTransaction.add(R.id.fragmentContainer, fragment, viewType.getTag());
            }
            beginTransaction.commit();
            currentFragment = fragment;
            updateTitle(viewType);
            showFragmentContainer();
        } else {
            // This branch covers EXERCISE and unknown view types. The current screen is hidden
            // rather than removed, so reopening it from the drawer reuses the same instance.
            if (currentFragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().hide(currentFragment).commit();
                currentFragment = null;
            }
        }
        // onCreateOptionsMenu chooses the menu from currentFragment, so the menu is rebuilt when
        // returning to the pager.
        if (fragment == null) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Returns true as soon as any cached exercise of the active event has a set that
     * ExerciseSet.isNonZero accepts. Empty set lists are skipped, and an empty cache gives false.
     * onBackPressed uses this to decide whether the user must confirm before the session is
     * stopped.
     */
    private boolean doesTheExerciseEventContainsAnySetWithNonZeroValues() {
        for (Map.Entry<ExerciseTemplate, Exercise> entry : getDatabaseHelper().getActiveExerciseEventExercisesByTemplateId().entrySet()) {
            ArrayList<ExerciseSet> sets = getDatabaseHelper().getActiveExerciseEventExercisesSets(entry.getKey());
            if (!sets.isEmpty()) {
                if (ExerciseSet.isNonZero(sets.toArray(new ExerciseSet[sets.size()]))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches the application on first use, then the helper from it, so callers can use it before
     * onCreate has set any fields.
     */
    final DatabaseHelper getDatabaseHelper() {
        if (app == null) {
            app = (GymTrackerApplication) getApplication();
        }
        if (databaseHelper == null) {
            databaseHelper = app.getDatabaseHelper();
        }
        return databaseHelper;
    }

    /**
     * Loads the profile whose id came in the intent extra, using -1 when the extra is absent. If
     * no profile is found, the problem is logged and null is returned; the field stays null, so
     * the next call tries again.
     */
    private Profile getProfile() {
        if (profile == null) {
            Intent intent = getIntent();
            int profileId = intent.getIntExtra("se.norroren.gymtracker.profile", -1);
            profile = getDatabaseHelper().getProfile(profileId);
            if (profile == null) {
                AndroidHelper.logProblem("Profile with id " + profileId + " could not be found in db", this);
            }
        }
        return profile;
    }

    /**
     * Waits until the helper's database load task is done, then closes the screen. When stopEvent
     * is true the event is ended and recorded as the most recent finished one. The selected page's
     * exercise is refreshed and finalized with its cached sets, and eventFinished reports whether
     * the event was added. In both cases the event and profile are stored, and the added flag goes
     * back in the RESULT_OK intent.
     */
    private void goToMainMenu(final boolean stopEvent) {
        databaseHelper.waitForLoadDatabaseTask(new Runnable() {

            @Override
            public void run() {
                // The adapter is told first, before the event is stopped or any records are
                // written.
                exerciseScreenSlidePagerAdapter.goToMainMenuCalled(stopEvent);
                boolean eventAdded = false;
                if (stopEvent) {
                    thisExerciseEvent.stopEvent();
                    getDatabaseHelper().updateExerciseEvent(thisExerciseEvent);
                    profile.mostRecentFinishedEvent = thisExerciseEvent;
                    // Only the exercise on the selected page is passed to exerciseFinished here.
                    ExerciseTemplate exerciseTemplate = activeScheduleExercises.get(selectedPageIndex);
                    Exercise exercise = getDatabaseHelper().getActiveExerciseEventExercisesByTemplateId().get(exerciseTemplate);
                    getDatabaseHelper().refreshExercise(exercise);
                    ArrayList<ExerciseSet> sets = getDatabaseHelper().getActiveExerciseEventExercisesSets(exercise.getExerciseTemplate());
                    getDatabaseHelper().exerciseFinished(exercise, sets);
                    eventAdded = getDatabaseHelper().eventFinished(thisExerciseEvent);
                }
                getDatabaseHelper().updateExerciseEvent(thisExerciseEvent);
                // The ongoing event is set even after it has been stopped. save() and
                // changeSchedule check isEnded, so an ended ongoing event is replaced the next
                // time a session starts.
                profile.ongoingEvent = thisExerciseEvent;
                getDatabaseHelper().updateProfile(profile);
                Intent intent = new Intent();
                intent.putExtra(EXERCISE_EVENT_ADDED_TO_DB, eventAdded);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Moves to the next day that has exercises and rebuilds the session for it. On the last day
     * nothing changes, and the flag only decides whether that is logged. With a fresh iterator,
     * the first call selects the first day, which is how databaseFetchComplete starts a session
     * when none is ongoing.
     */
    final void goToNextSchedule(boolean jumpedFromActionBarMenu) {
        if (scheduleDaysIterator.hasNext()) {
            activeScheduleDay = scheduleDaysIterator.next();
            changeSchedule(null);
        } else if (jumpedFromActionBarMenu) {
            Log.d(TAG, "No day schedules found in database.");
        }
    }

    /**
     * On the first day, or before any next(), hasPrevious is false and the call does nothing.
     */
    final void gotoPreviousSchedule() {
        if (scheduleDaysIterator.hasPrevious()) {
            activeScheduleDay = scheduleDaysIterator.previous();
            changeSchedule(null);
        }
    }

    /**
     * Requests a banner only when the upgrade that removes ads is not owned; otherwise both the ad
     * view and its frame are hidden. The emulator is registered as a test device.
     */
    private void handleAds() {
        FrameLayout adFrameLayout = (FrameLayout) findViewById(R.id.adContainer);
        if (!app.isUpgradeToRemoveAdsAndAllowUnlimitedHistoryOwned()) {
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addKeyword("sporting goods")
                    .addKeyword("dating")
                    .addKeyword("fitness")
                    .addKeyword("exercise")
                    .addKeyword("tr\u00e4ning")
                    .addKeyword("kosttillskott")
                    .addKeyword("gym")
                    .setGender(AdRequest.GENDER_MALE)
                    .build();
            adView.loadAd(request);
        } else {
            adView.setVisibility(View.GONE);
            adFrameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the three confirmation dialogs once. Each dismiss button only cancels, and each
     * confirm button acts and then cancels. The fields stay null until this runs on the UI thread
     * at the end of databaseFetchComplete, so showRemoveSetDialog and the schedule menu actions
     * depend on that having happened.
     */
    final void initializeDialogs() {
        removeSetDialog = twoButtonAlertDialogBuilder(
                R.string.remove_set_question,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        removeSetDialog.cancel();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the last set from the exercise on the selected page.
                        exerciseScreenSlidePagerAdapter.removeLastItem(selectedPageIndex);
                        removeSetDialog.cancel();
                    }
                });

        nextScheduleDialog = twoButtonAlertDialogBuilder(
                R.string.next_schedule_dialog_text,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextScheduleDialog.cancel();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // false means that pressing confirm on the last day changes nothing and
                        // logs nothing.
                        goToNextSchedule(false);
                        nextScheduleDialog.cancel();
                    }
                });

        previousScheduleDialog = twoButtonAlertDialogBuilder(
                R.string.previous_schedule_dialog_text,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previousScheduleDialog.cancel();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoPreviousSchedule();
                        previousScheduleDialog.cancel();
                    }
                });
    }

    /**
     * Collects the profile week's days that have at least one exercise, keeping the collection's
     * order. If there are none, finish() only asks for the activity to close and does not return,
     * so the iterator is still built over an empty list and its hasNext is always false.
     */
    private void initializeScheduleDaysIterator() {
        LinkedList<ScheduleDay> schedules = new LinkedList<ScheduleDay>();
        Profile myProfile = getProfile();
        ForeignCollection<ScheduleDay> foreignCollection = myProfile.getScheduleWeek().getSchedules();

        CloseableIterator<ScheduleDay> iterator = foreignCollection.closeableIterator();
        while (iterator.hasNext()) {
            ScheduleDay s = iterator.next();
            if (!s.getExercises().isEmpty()) {
                schedules.add(s);
            }
        }
        iterator.closeQuietly();

        if (schedules.isEmpty()) {
            finish();
        }
        scheduleDaysIterator = new MyListIterator<ScheduleDay>(schedules);
    }

    /**
     * With no bundle, this takes a fresh copy of the helper's sorted exercises for the active day
     * and builds a new adapter from it; the same list is passed for both list parameters. With a
     * bundle, it reuses the adapter rebuilt in onCreate. The pager and indicator are then rebound,
     * and a given template moves the pager to that template's page.
     */
    private void initializeViewPager(ExerciseTemplate exerciseTemplate, Bundle instanceState) {
        if (instanceState == null) {
            activeScheduleExercises = new ArrayList<ExerciseTemplate>(getDatabaseHelper().getActiveScheduleSortedExercises());
            exerciseScreenSlidePagerAdapter = new ExerciseScreenSlidePagerAdapter(
                    getSupportFragmentManager(),
                    activeScheduleExercises,
                    getDatabaseHelper(),
                    activeScheduleExercises,
                    profile);
        }
        mPager.setAdapter(exerciseScreenSlidePagerAdapter);
        pageIndicator.setViewPager(mPager);
        pageIndicator.notifyDataSetChanged();
        pageIndicator.setCurrentItem(selectedPageIndex);

        if (exerciseTemplate != null) {
            mPager.setCurrentItem(activeScheduleExercises.indexOf(exerciseTemplate));
        }
    }

    /**
     * Each tick shows the time since the event started as hours, minutes and seconds. Example:
     * 3,725,000 ms becomes 3725 s, giving sec 5, min 2 and hr 1, which displays "01:02:05".
     * thisExerciseEvent is read on every tick, so after a schedule change the clock follows the
     * new event.
     */
    final void initiateClockTask() {
        updateClockRunner = new Runnable() {
            @Override
            public void run() {
                long nowTime = System.currentTimeMillis();
                long diff = nowTime - thisExerciseEvent.getTimeStart();
                diff /= 1000;
                long sec = diff % 60;
                long min = diff / 60 % 60;
                long hr = diff / 3600 % 60;
                String curTime = String.format("%02d:%02d:%02d", hr, min, sec);
                textClock.setText(curTime);
            }
        };
    }

    /**
     * Advances the iterator from its current position until it returns the day equal to
     * activeScheduleDay, so later next and previous steps are relative to that day; the title is
     * set on a match. It only moves forward. If no match is found, it stops on the last day
     * without changing the title.
     */
    private void moveScheduleDayIteratorToCorrectPosition() {
        while (scheduleDaysIterator.hasNext()) {
            ScheduleDay next = scheduleDaysIterator.next();
            if (next.equals(activeScheduleDay)) {
                setActionBarTitle(activeScheduleDay.getName());
                break;
            }
        }
    }

    /**
     * Persists the session, keeps the adapter's running exercise timers, rebuilds everything
     * through databaseFetchComplete with no bundle, and then hands the timers to the new adapter.
     * The order matters: the timers are read from the old adapter before it is replaced.
     */
    private void reinitializeExerciseActivity() {

        save();
        HashMap<ExerciseTemplate, Long> exercisesRunningTimers = exerciseScreenSlidePagerAdapter.getExercisesRunningTimers();
        databaseFetchComplete(null);
        exerciseScreenSlidePagerAdapter.setRunningExerciseTimers(exercisesRunningTimers);
    }

    /**
     * Does nothing without an event. An event with no cached exercises is deleted, so nothing is
     * kept for a session in which no page was opened. Otherwise the profile's ongoing event is
     * stored. The preference keys are cleared when the event has ended. When it has not, they are
     * set to the profile id, the event id and the template id of the pager's current page, which
     * lets databaseFetchComplete reopen that page. apply() writes them in the background.
     */
    private void save() {
        if (thisExerciseEvent != null) {
            getDatabaseHelper().refreshExerciseEvent(thisExerciseEvent);
            if (getDatabaseHelper().getActiveExerciseEventExercisesByTemplateId().isEmpty()) {
                getDatabaseHelper().removeExerciseEvent(thisExerciseEvent);
            } else {
                profile.ongoingEvent = thisExerciseEvent;
                getDatabaseHelper().updateProfile(profile);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (thisExerciseEvent.isEnded()) {
                    editor.remove(CURRENT_PROFILE_PREFERENCE);
                    editor.remove(CURRENT_SESSION_PREFERENCE);
                    editor.remove(CURRENT_EXERCISE_PREFERENCE);
                } else {
                    if (activeScheduleExercises != null && !activeScheduleExercises.isEmpty()) {
                        int currentExerciseIndex = mPager.getCurrentItem();
                        ExerciseTemplate currentExercise = activeScheduleExercises.get(currentExerciseIndex);
                        editor.putInt(CURRENT_PROFILE_PREFERENCE, profile.id);
                        editor.putInt(CURRENT_SESSION_PREFERENCE, thisExerciseEvent.id);
                        editor.putInt(CURRENT_EXERCISE_PREFERENCE, currentExercise.id);
                    }
                }
                editor.apply();
            }
        }
    }

    /**
     * runOnUiThread runs at once on the UI thread and posts otherwise, so this can be called from
     * the database-load callback path as well as from UI code.
     */
    private void setActionBarTitle(final CharSequence title) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBar.setTitle(title);
            }
        });
    }

    private void showExerciseContainer() {
        fragmentContainer.setVisibility(View.GONE);
        exerciseContainer.setVisibility(View.VISIBLE);
        updateTitle(ViewType.EXERCISE);
    }

    private void showFragmentContainer() {
        fragmentContainer.setVisibility(View.VISIBLE);
        exerciseContainer.setVisibility(View.GONE);
    }

    /**
     * The dialog is created for the template of the selected page.
     */
    private void showRestTimerOptionsDialog() {
        ExerciseTemplate exerciseTemplate = activeScheduleExercises.get(selectedPageIndex);
        RestTimerOptionsDialog.newInstance(exerciseTemplate, getSupportFragmentManager());
    }

    /**
     * Ticks once a second starting immediately, and each tick posts updateClockRunner to the UI
     * thread. The TimerTask itself runs on the timer's own background thread.
     */
    private void startClock() {
        if (timer == null) {
            timer = new Timer("ExerciseTimerDigitalClock");
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(updateClockRunner);
                }
            }, 0, 1000);
        }
    }

    /**
     * Builds an AlertDialog around the two-button layout. The buttons are plain views in that
     * layout, not dialog buttons, so each listener must dismiss the dialog itself.
     */
    private AlertDialog twoButtonAlertDialogBuilder(int text, OnClickListener buttonOneListener, OnClickListener buttonTwoListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ExerciseActivity.this);

        View layout = ExerciseActivity.this.getLayoutInflater().inflate(R.layout.dialog_two_button, null);
        TextView textArea = (TextView) layout.findViewById(R.id.textArea);
        textArea.setText(text);

        Button negativeButton = (Button) layout.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(buttonOneListener);
        Button positiveButton = (Button) layout.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(buttonTwoListener);

        builder.setView(layout);
        return builder.create();
    }

    /**
     * The drawer position comes from the view type and is checked and scrolled to. The title is
     * the day name for the exercise view when a day is known; otherwise it is the drawer title at
     * that position. The drawer is then closed.
     */
    private void updateTitle(GymTrackerActivity.ViewType viewType) {
        mDrawerList.setItemChecked(viewType.getPosition(), true);
        mDrawerList.setSelection(viewType.getPosition());
        if (viewType == ViewType.EXERCISE && activeScheduleDay != null) {
            setTitle(activeScheduleDay.getName());
        } else {
            setTitle(navMenuTitles[viewType.getPosition()]);
        }
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * The new set has both values at zero and is tied to the exercise. It is only written to the
     * database when the caller passes it to createExerciseSet.
     */
    ExerciseSet createEmptySet(Exercise exercise) {
        return new ExerciseSet(0, 0, exercise);
    }

    /** Called when the database is fetched from the background task. */
    void databaseFetchComplete(Bundle instanceState) {
        // Registered on each call. On selection it records the page index, syncs the indicator,
        // and makes sure the page's exercise is in the active-event cache. getExercise creates and
        // caches the exercise and its sets when they are missing.
        pageIndicator.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectedPageIndex = position;
                pageIndicator.setCurrentItem(selectedPageIndex);
                ExerciseTemplate exerciseTemplate = activeScheduleExercises.get(position);
                Exercise exercise = getExercise(exerciseTemplate);
                if (!getDatabaseHelper().getActiveExerciseEventExercisesByTemplateId().containsKey(exerciseTemplate)) {
                    addExerciseToCache(exercise, exercise.getSets());
                }
            }
        });

        // Rebuilt here so that later reinitialization sees days added or emptied in the schedule
        // editor.
        initializeScheduleDaysIterator();

        // -1 means no open session was recorded: the key was never written, or save() cleared it
        // when the event ended.
        int exerciseId = sharedPreferences.getInt(CURRENT_EXERCISE_PREFERENCE, -1);
        getDatabaseHelper().refreshProfile(profile);
        ScheduleWeek scheduleWeek = profile.getScheduleWeek();
        getDatabaseHelper().refreshScheduleWeek(scheduleWeek);
        activeScheduleDay = getDatabaseHelper().getScheduleDay(scheduleWeek.activeScheduleId);

        // There are three cases. A known active day with no recorded exercise starts or resumes on
        // that day. With no ongoing event, the first day with exercises is chosen. Otherwise the
        // ongoing event is resumed.
        if (activeScheduleDay != null && exerciseId == -1) {
            moveScheduleDayIteratorToCorrectPosition();
            changeSchedule(instanceState);
        } else if (profile.ongoingEvent == null) {
            goToNextSchedule(true);
        } else {
            thisExerciseEvent = profile.ongoingEvent;
            ExerciseTemplate exerciseTemplate;

            // This branch also handles -1 when the week had no resolvable active day. An event
            // with no day is deleted, the preferences are cleared, and the first day is started
            // instead.
            if (exerciseId != 0) {
                if (thisExerciseEvent.getDaySchedule() == null) {
                    getDatabaseHelper().removeExerciseEvent(thisExerciseEvent);
                    thisExerciseEvent = null;

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove(CURRENT_PROFILE_PREFERENCE);
                    editor.remove(CURRENT_SESSION_PREFERENCE);
                    editor.remove(CURRENT_EXERCISE_PREFERENCE);
                    editor.apply();
                    goToNextSchedule(false);
                } else {
                    // The recorded template reopens the pager on the exercise the user last saw.
                    exerciseTemplate = getDatabaseHelper().getExerciseTemplate(exerciseId);

                    // The day comes from the resumed event, not the week, and the helper's active
                    // day is switched to match before the pager reads its exercises.
                    activeScheduleDay = thisExerciseEvent.getDaySchedule();
                    moveScheduleDayIteratorToCorrectPosition();
                    getDatabaseHelper().changeActiveDaySchedule(activeScheduleDay);

                    initializeViewPager(exerciseTemplate, instanceState);
                }
            } else {
                // With exercise id 0, the ongoing event's day is reopened on its first page. If
                // that event has no day, nothing is built here.
                if (thisExerciseEvent.getDaySchedule() != null) {
                    activeScheduleDay = thisExerciseEvent.getDaySchedule();
                    moveScheduleDayIteratorToCorrectPosition();
                    getDatabaseHelper().changeActiveDaySchedule(activeScheduleDay);
                    initializeViewPager(null, instanceState);
                }
            }
        }

        // UI setup must run after the event is known because the clock reads it. The wait dialog
        // is dismissed in the same runnable. With no event the activity closes.
        if (thisExerciseEvent != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initiateClockTask();
                    initializeDialogs();
                    if (mWaitDialog != null) {
                        mWaitDialog.dismiss();
                        mWaitDialog = null;
                    }
                    Log.i(TAG, "Exercise View Pager Initialized");
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Returns a 1-based page number: the first page gives 1.
     */
    @Override
    public int getCurrentPage() {
        return mPager.getCurrentItem() + 1;
    }

    /**
     * Returns the root view of the selected page's fragment, as held by the adapter.
     */
    public View getCurrentPageFragment() {
        return exerciseScreenSlidePagerAdapter.getFragment(selectedPageIndex).getView();
    }

    /**
     * Returns the event's exercise for the template, copying the template into the event when it
     * is not cached yet. When there are no cached sets, it creates one empty stored set for each
     * set of the most recent finished exercise with that template, or a single empty set when
     * there is no history. Example: three sets last time gives three zero sets now. Existing
     * non-empty sets are kept unchanged, and the result is always written back to the cache.
     */
    Exercise getExercise(ExerciseTemplate exerciseTemplate) {
        Exercise exercise = getDatabaseHelper().getActiveExerciseEventExercisesByTemplateId().get(exerciseTemplate);
        if (exercise == null) {
            exercise = getDatabaseHelper().copyExerciseToEvent(exerciseTemplate, thisExerciseEvent);
        }
        ArrayList<ExerciseSet> exerciseValues = getDatabaseHelper().getActiveExerciseEventExercisesSets(exerciseTemplate);
        if (exerciseValues == null || exerciseValues.isEmpty()) {

            exerciseValues = new ArrayList<ExerciseSet>();
            ExerciseAndSets mostRecentFinishedExerciseValues = getDatabaseHelper().getMostRecentExerciseValues(exerciseTemplate);
            if (mostRecentFinishedExerciseValues != null) {
                for (@SuppressWarnings("unused")
                ExerciseSet set : mostRecentFinishedExerciseValues.getSets()) {
                    ExerciseSet emptySet = createEmptySet(exercise);
                    getDatabaseHelper().createExerciseSet(emptySet);
                    exerciseValues.add(emptySet);
                }
            }

            if (exerciseValues.isEmpty()) {
                ExerciseSet emptySet = createEmptySet(exercise);
                getDatabaseHelper().createExerciseSet(emptySet);
                exerciseValues.add(emptySet);
            }
        }
        addExerciseToCache(exercise, exerciseValues);
        return exercise;
    }

    /**
     * Counts pages from the pager's current adapter, so it matches the last adapter bound.
     */
    @Override
    public int getPageCount() {
        return mPager.getAdapter().getCount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The application's handler gets the first chance at the result; only results it does not
        // handle reach the default implementation.
        if (!app.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On the pager, a session containing any non-zero set asks the user to confirm before
     * stopping. Otherwise the event is stopped and the activity finishes at once. On a drawer
     * screen, an open search view in the schedule editor is closed first; any other back press
     * returns to the pager and keeps the screen hidden for reuse.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment == null) {
            if (doesTheExerciseEventContainsAnySetWithNonZeroValues()) {
                showStopAndSaveDialog(true);
            } else {
                goToMainMenu(true);
            }
        } else {
            if (editProfileFragment != null && currentFragment == editProfileFragment) {
                if (editProfileFragment.isLiveSearchViewVisible()) {
                    editProfileFragment.hideLiveSearchView();
                } else {
                    displayView(GymTrackerActivity.ViewType.EXERCISE, false);
                }
            } else {
                displayView(GymTrackerActivity.ViewType.EXERCISE, false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must see configuration changes so its icon state matches the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The order is: layout and views, the drawer, restore from the bundle, the wait dialog, the
     * profile, ads and preferences, starting the database load if it has not begun, and finally
     * databaseFetchComplete once loading is done.
     */
    @Override
    public void onCreate(final Bundle instanceState) {
        super.onCreate(instanceState);

        setContentView(R.layout.viewpager_exercise);
        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps pages up to ten positions from the current one instantiated instead of destroyed
        // when swiping.
        mPager.setOffscreenPageLimit(10);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);

        adView = (AdView) findViewById(R.id.adViewId);
        getDatabaseHelper();

        // load slide menu items
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

        // nav drawer icons from resources
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        navDrawerItems = new ArrayList<NavDrawerItem>();

        // adding nav drawer items to array
        for (int i = 0; i < navMenuTitles.length; i++) {
            navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
        }
        // Both titles start as the activity's own title; setTitle later replaces mTitle.
        mTitle = mDrawerTitle = getTitle();

        // Recycle the typed array
        navMenuIcons.recycle();

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // display view for selected nav drawer item
                displayView(GymTrackerActivity.ViewType.getViewType(position), false);
            }
        });

        navDrawerListAdapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        mDrawerList.setAdapter(navDrawerListAdapter);

        // enabling action bar app icon and behaving it as toggle button
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer, //nav menu toggle icon
                R.string.app_name, // nav drawer open - description for accessibility
                R.string.app_name // nav drawer close - description for accessibility
        ) {
            @Override
            public void onDrawerClosed(View view) {
                // When the pager is showing, the title goes back to the day name; otherwise it
                // goes back to the last title set through setTitle.
                if (exerciseContainer.getVisibility() == View.VISIBLE) {
                    actionBar.setTitle(ExerciseActivity.this.activeScheduleDay.getName());
                } else {
                    actionBar.setTitle(mTitle);
                }
                // calling onPrepareOptionsMenu() to show action bar icons
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The title shown while the drawer is open stays the activity's initial title.
                actionBar.setTitle(mDrawerTitle);
                // calling onPrepareOptionsMenu() to hide action bar icons
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);
        exerciseContainer = (RelativeLayout) findViewById(R.id.exerciseContainer);
        // Restoring state reloads the helper for the saved profile name and refreshes the saved
        // day and event from the database. The adapter is rebuilt on the saved exercise list. Page
        // fragments are then reattached from the fragment manager: flag i set to true means page i
        // was stored under the prefix plus i, and false leaves that slot null.
        if (instanceState != null) {
            String profileName = instanceState.getString("activeProfileName");
            getDatabaseHelper().restoreInstanceState(profileName);
            activeScheduleDay = instanceState.getParcelable(ACTIVE_SCHEDULE_DAY_SAVE_STATE);
            thisExerciseEvent = instanceState.getParcelable(THIS_EXERCISE_EVENT_SAVE_STATE);
            getDatabaseHelper().refreshScheduleDay(activeScheduleDay);
            getDatabaseHelper().refreshExerciseEvent(thisExerciseEvent);
            activeScheduleExercises = instanceState.getParcelableArrayList(ACTIVE_SCHEDULE_EXERCISES_SAVE_STATE);
            if (activeScheduleExercises == null) {
                // Without a saved list the pager is built from the helper's current sorted
                // exercises, the same way as a fresh start.
                initializeViewPager(null, null);
            } else {
                exerciseScreenSlidePagerAdapter = new ExerciseScreenSlidePagerAdapter(
                        getSupportFragmentManager(),
                        activeScheduleExercises,
                        getDatabaseHelper(),
                        activeScheduleExercises,
                        getProfile());
                boolean[] nonNullFragmentsArray = instanceState.getBooleanArray(NON_NULL_EXERCISE_FRAGMENTS_SAVE_STATE);
                if (nonNullFragmentsArray != null) {
                    ExerciseSlidePageFragment[] fragments = new ExerciseSlidePageFragment[nonNullFragmentsArray.length];
                    int counter = 0;
                    for (boolean b : nonNullFragmentsArray) {
                        if (b) {
                            fragments[counter] = (ExerciseSlidePageFragment) getSupportFragmentManager().getFragment(instanceState,
                                    EXERCISE_FRAGMENT_NR_SAVE_STATE + "" + counter);
                        } else {
                            fragments[counter] = null;
                        }
                        counter++;
                    }
                    exerciseScreenSlidePagerAdapter.setRestoredFragments(fragments);
                }
            }
        }

        // Shows whichever container matches the current drawer screen, so a restored screen stays
        // in front.
        if (currentFragment != null) {
            showFragmentContainer();
        } else {
            showExerciseContainer();
        }

        // Any exception while creating or showing the wait dialog is logged, and onCreate
        // continues without the dialog.
        try {
            mWaitDialog = new ProgressDialog(this);
            mWaitDialog.setMessage(getResources().getString(R.string.loading_data_from_db_dialog_message));
            mWaitDialog.setCancelable(false);
            mWaitDialog.show();
        } catch (Exception e) {
            AndroidHelper.logException(e, "ProgressDialog", this);
        }
        textClock = (TextView) findViewById(R.id.textClockId);

        actionBar = getSupportActionBar();

        profile = getProfile();

        handleAds();

        sharedPreferences = getSharedPreferences("FFK_GYM_TRACKER", MODE_PRIVATE);

        // keep screen on
        if (sharedPreferences.getBoolean("keepScreenOnDuringExercise", true)) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The load task is started only once. The profile name comes from the intent's profile,
        // then from the stored "activeProfile" preference, then from the first profile in the
        // database, and is null when there are no profiles.
        if (!getDatabaseHelper().isInitStarted()) {
            String activeProfileName = null;
            if (profile == null) {
                sharedPreferences = getSharedPreferences("FFK_GYM_TRACKER", MODE_PRIVATE);

                activeProfileName = sharedPreferences.getString("activeProfile", null);
                Profile activeProfile = getDatabaseHelper().getProfile(activeProfileName);
                if (activeProfile != null) {
                    activeProfileName = activeProfile.name;
                } else {
                    List<Profile> profiles = getDatabaseHelper().getProfiles();
                    if (profiles == null || profiles.isEmpty()) {
                        activeProfileName = null;
                    } else {
                        activeProfileName = profiles.get(0).name;
                    }
                }
            } else {
                activeProfileName = profile.getName();
            }

            getDatabaseHelper().startLoadDatabaseTask(activeProfileName);
        }
        // The runnable runs once loading has finished. instanceState is final so the callback can
        // pass the restored bundle on to databaseFetchComplete.
        getDatabaseHelper().waitForLoadDatabaseTask(new Runnable() {
            @Override
            public void run() {
                databaseFetchComplete(instanceState);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Session actions appear only on the pager with the drawer closed; any other state
        // inflates the empty menu.
        if (currentFragment == null && !mDrawerLayout.isDrawerOpen(mDrawerList)) {
            inflater.inflate(R.menu.exercise_activity_actions, menu);
        } else {
            inflater.inflate(R.menu.empty_actions, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        // The drawer toggle handles the home icon first. When it does not consume the item, home
        // leaves the session open and finishes, and the schedule and rest-timer items open their
        // dialogs. The returned value is then whatever super returns.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            res = true;
        } else {
            switch (item.getItemId()) {
            case android.R.id.home:
                goToMainMenu(false);
                break;
            case R.id.previous_schedule_action:
                previousScheduleDialog.show();
                break;
            case R.id.next_schedule_action:
                nextScheduleDialog.show();
                break;
            case R.id.restTimerOptionsAction:
                showRestTimerOptionsDialog();
                break;
            default:
                break;
            }
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    protected void onPause() {
        // The ad is paused only when ads are in use, because handleAds hides it otherwise.
        if (!app.isUpgradeToRemoveAdsAndAllowUnlimitedHistoryOwned()) {
            adView.pause();
        }
        // Saving before super.onPause stores the session whenever the screen is left, even if the
        // process is later killed.
        save();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onRestTimerOptionsChanged(boolean useSound, boolean useVibration) {
        // Forwards the option change to the adapter.
        exerciseScreenSlidePagerAdapter.onRestTimerOptionsChanged(useSound, useVibration);
    }

    @Override
    public void onRestTimerSoundVolumeChanged(float volumeGain) {
        exerciseScreenSlidePagerAdapter.onRestTimerSoundVolumeChanged(volumeGain);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!app.isUpgradeToRemoveAdsAndAllowUnlimitedHistoryOwned()) {
            adView.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the profile name, day, event and exercise list that onCreate reads back.
        outState.putString("activeProfileName", getDatabaseHelper().getActiveProfile().getName());
        outState.putParcelable(ACTIVE_SCHEDULE_DAY_SAVE_STATE, activeScheduleDay);
        outState.putParcelable(THIS_EXERCISE_EVENT_SAVE_STATE, thisExerciseEvent);
        outState.putParcelableArrayList(ACTIVE_SCHEDULE_EXERCISES_SAVE_STATE, activeScheduleExercises);
        // One flag per adapter page records whether that page's fragment exists and is still held
        // by the fragment manager; only those fragments are stored. Example: pages [f0, null, f2]
        // give flags [true, false, true] and keys ending _0 and _2. Without an adapter, a single
        // false flag is stored.
        if (exerciseScreenSlidePagerAdapter != null) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            ExerciseSlidePageFragment[] pageFragments = exerciseScreenSlidePagerAdapter.getFragments();
            boolean[] nonNullFragmentsArray = new boolean[pageFragments.length];
            int counter = 0;
            for (ExerciseSlidePageFragment f : pageFragments) {
                if (f != null && fragments.contains(f)) {
                    nonNullFragmentsArray[counter] = true;
                    getSupportFragmentManager().putFragment(outState,
                            EXERCISE_FRAGMENT_NR_SAVE_STATE + "" + counter, f);
                } else {
                    nonNullFragmentsArray[counter] = false;
                }
                counter++;
            }
            outState.putBooleanArray(NON_NULL_EXERCISE_FRAGMENTS_SAVE_STATE, nonNullFragmentsArray);
        } else {
            outState.putBooleanArray(NON_NULL_EXERCISE_FRAGMENTS_SAVE_STATE, new boolean[1]);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        // The clock restarts on every start because onStop cancels and drops the timer.
        startClock();
    }

    @Override
    protected void onStop() {
        // The wait dialog is dismissed when the activity stops, but the field keeps its reference.
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
        }
        // Stops the clock updates while the activity is not visible; onStart starts a new timer.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    @Override
    public void onUserStopAndSaveAction(UserStopAndSaveAction userStopAndSaveAction) {
        // CONTINUE_LATER leaves the event open for a later session, and STOP_AND_SAVE ends and
        // records it; any other action is ignored.
        switch (userStopAndSaveAction) {
        case CONTINUE_LATER:
            goToMainMenu(false);
            break;
        case STOP_AND_SAVE:
            goToMainMenu(true);
            break;
        default:
            break;
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        mPager.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title is kept in mTitle so that closing the drawer over a non-pager screen can
        // restore it.
        mTitle = title;
        actionBar.setTitle(mTitle);
    }

    @Override
    public void showRemoveSetDialog() {
        removeSetDialog.show();
    }

    @Override
    public void showStopAndSaveDialog(boolean isPartial) {
        // A partial stop shows the interrupted message; otherwise the completed message is used.
        int stopExercisePrompt = isPartial ? R.string.exercise_interrupted : R.string.exercise_complete;
        StopAndSaveDialog.newInstance(stopExercisePrompt, getSupportFragmentManager());
    }
}
