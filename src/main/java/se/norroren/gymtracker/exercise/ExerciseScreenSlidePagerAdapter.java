/*
 * Serves one swipeable page per exercise, building each page's fragment only when the pager first
 * asks for it and keeping it in an array indexed by page position. A new page is seeded with the
 * exercise's most recent stored values from the database helper and, for a timed exercise, with
 * any start time held in the running-timer map. The host passes that map in through
 * setRunningExerciseTimers and reads fresh start times back through getExercisesRunningTimers, so
 * timers can be carried across a rebuild of the pages. The remaining methods relay set edits,
 * option changes and navigation events to the pages that have been built.
 */
package se.norroren.gymtracker.exercise;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.data.ExerciseAndSets;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;

public class ExerciseScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds one slot per exercise, in the same order as exercises; a slot stays null until getItem
     * builds that page.
     */
    private ExerciseSlidePageFragment[] fragments;
    private List<ExerciseTemplate> exercises;
    /**
     * Timer start times keyed by exercise, consulted when a page is built or when
     * setRunningExerciseTimers replaces the map.
     */
    private HashMap<ExerciseTemplate, Long> runningExerciseTimers = new HashMap<ExerciseTemplate, Long>();
    private DatabaseHelper databaseHelper;
    private ArrayList<ExerciseTemplate> activeScheduleExercises;
    private Profile profile;

    /**
     * Sets only the fragment manager; the exercise list, fragment array and helper stay unset, so
     * the pager methods rely on the longer constructor.
     */
    public ExerciseScreenSlidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public ExerciseScreenSlidePagerAdapter(FragmentManager fm,
                                           List<ExerciseTemplate> exercises, DatabaseHelper databaseHelper,
                                           ArrayList<ExerciseTemplate> activeScheduleExercises,
                                           Profile activeProfile) {
        super(fm);
        this.exercises = exercises;
        // The array length follows the exercise count, e.g. four exercises give four empty slots,
        // which is also the page count getCount reports.
        this.fragments = new ExerciseSlidePageFragment[exercises.size()];
        this.databaseHelper = databaseHelper;
        this.activeScheduleExercises = activeScheduleExercises;
        this.profile = activeProfile;
    }

    /**
     * Applies a stored start time only to timed exercises and only when it is greater than zero,
     * so a missing or zero entry leaves the page's timer untouched.
     */
    private void restoreExerciseTimer(ExerciseTemplate exerciseTemplate, ExerciseSlidePageFragment fragment) {
        if (exerciseTemplate.isTimedExercise()) {
            Long timerStartTime = runningExerciseTimers.get(exerciseTemplate);
            if (timerStartTime != null && timerStartTime > 0) {
                fragment.restoreExerciseTimer(timerStartTime);
            }
        }
    }

    public void addSetToCurrentPage(int currentPageIndex) {
        // Expects the page at this index to have been built already, since slots are filled only
        // by getItem.
        ExerciseSlidePageFragment fragment = fragments[currentPageIndex];
        fragment.addSet();
    }

    @Override
    public int getCount() {
        return exercises.size(); // Set View Pager Size equal to number of exercises
    }

    /**
     * Builds a fresh map from the live pages rather than returning runningExerciseTimers, so it
     * reflects timers started or stopped since the last restore; pages not yet built contribute
     * nothing.
     */
    public HashMap<ExerciseTemplate, Long> getExercisesRunningTimers() {
        HashMap<ExerciseTemplate, Long> runningTimers = new HashMap<ExerciseTemplate, Long>();

        for (ExerciseSlidePageFragment fragment : fragments) {
            if (fragment != null) {
                ExerciseTemplate exercise = fragment.getExerciseTemplate();
                if (fragment.isTimerRunning()) {
                    runningTimers.put(exercise, fragment.getTimeGoalClockStart());
                }
            }
        }

        return runningTimers;
    }

    /**
     * Same scan as getExercisesRunningTimers, but returns only the exercises, in page order.
     */
    public ArrayList<ExerciseTemplate> getExercisesWithRunningTimers() {
        ArrayList<ExerciseTemplate> exercisesWithRunningTimers = new ArrayList<ExerciseTemplate>();

        for (ExerciseSlidePageFragment fragment : fragments) {
            if (fragment != null) {
                ExerciseTemplate exercise = fragment.getExerciseTemplate();
                if (fragment.isTimerRunning()) {
                    exercisesWithRunningTimers.add(exercise);
                }
            }
        }

        return exercisesWithRunningTimers;
    }

    public ExerciseSlidePageFragment getFragment(int position) {
        return fragments[position];
    }

    public ExerciseSlidePageFragment[] getFragments() {
        return fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Lazy load fragment upon selection
        if (fragments[position] == null) {
            ExerciseTemplate exercise = exercises.get(position);
            // The most recent saved sets are read once per page, when the page is first built;
            // later calls reuse the cached fragment.
            ExerciseAndSets eas = databaseHelper.getMostRecentExerciseValues(exercise);

            fragments[position] = ExerciseSlidePageFragment.newInstance(activeScheduleExercises, exercise, eas, position, profile);
            // Done after newInstance so the timer state lands on the same fragment that is stored
            // and returned.
            restoreExerciseTimer(exercise, fragments[position]);
        }
        return fragments[position];
    }

    public void goToMainMenuCalled(boolean inBackground) {
        // Like the other broadcast methods below, skips null slots for pages the pager has not
        // built yet.
        for (ExerciseSlidePageFragment fragment : fragments) {
            if (fragment != null) {
                fragment.goToMainMenuCalled(inBackground);
            }
        }
    }

    public void onExerciseOrScheduleChanged() {
        for (ExerciseSlidePageFragment fragment : fragments) {
            if (fragment != null) {
                fragment.onExerciseOrScheduleChanged();
            }
        }
    }

    public void onRestTimerOptionsChanged(boolean useSound, boolean useVibration) {
        for (ExerciseSlidePageFragment fragment : fragments) {
            if (fragment != null) {
                fragment.onRestTimerOptionsChanged(useSound, useVibration);
            }
        }
    }

    public void onRestTimerSoundVolumeChanged(float volume) {
        for (ExerciseSlidePageFragment fragment : fragments) {
            if (fragment != null) {
                fragment.onRestTimerSoundVolumeChanged(volume);
            }
        }
    }

    public void removeLastItem(int currentPageIndex) {
        ExerciseSlidePageFragment fragment = fragments[currentPageIndex];
        if (fragment != null) {
            fragment.removeLastSet();
        }
    }

    public void resetExerciseSets(ExerciseTemplate exercise) {
        for (ExerciseSlidePageFragment fragment : fragments) {
            // Matches by equals, so every built page whose exercise equals the given one is reset.
            if (fragment != null && fragment.getExerciseTemplate().equals(exercise)) {
                fragment.resetExerciseSets();
            }
        }
    }

    public void setRestoredFragments(ExerciseSlidePageFragment[] restoredExerciseFragments) {
        // Replaces the whole array; its length, not the exercise count, then bounds the loops in
        // this class.
        this.fragments = restoredExerciseFragments;
    }

    public void setRunningExerciseTimers(HashMap<ExerciseTemplate, Long> timers) {
        // The map is kept as given, so getItem reads from it for pages built afterward.
        this.runningExerciseTimers = timers;

        // Restore the timers of existing fragments; fragments created later
        // get theirs restored in getItem
        for (ExerciseSlidePageFragment fragment : fragments) {
            if (fragment != null) {
                restoreExerciseTimer(fragment.getExerciseTemplate(), fragment);
            }
        }
    }
}
