/*
 * Exercises DragDropExercisesFragment on a profile with two schedule days and one timed exercise
 * with a category in day 1. Adding must append a copy that keeps the type, time goal and
 * categories. Moving a row and saving must rewrite the day's stored indexes, and back must first
 * close the live search. getChangesMadeAndResetTracking reports the change since the last call and
 * then resets to NONE.
 */
package se.norroren.gymtracker.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.main.GymTrackerApplication;
import se.norroren.gymtracker.profile.DragDropExercisesFragment.ChangesMade;

@RunWith(RobolectricTestRunner.class)
public class DragDropExercisesFragmentTest {

	private DatabaseHelper helper;
	private DragDropExercisesFragment fragment;
	private ScheduleDay day1;
	private ScheduleDay day2;
	private ExerciseTemplate ownExercise;

	@Before
	public void setUp() {
		// An ORMLite helper left open by an earlier test class is not reused: this test opens its own database.
		OpenHelperManager.setHelper(null);
		helper = ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();
		helper.addProfile("P", 2);
		// Loading P makes it the active profile, which the lines below read through
		// getActiveProfile.
		helper.startLoadDatabaseTask("P");
		List<ScheduleDay> days = new ArrayList<ScheduleDay>(helper.getActiveProfile().getScheduleWeek().getSchedules());
		// Sorting by ScheduleDay's own order fixes which of the two days is day1 and which is
		// day2.
		Collections.sort(days);
		day1 = days.get(0);
		day2 = days.get(1);
		ExerciseCategory chest = helper.createExerciseCategory("Chest");
		ownExercise = new ExerciseTemplate("Cable press", helper.getActiveProfile(), day1, -1);
		ownExercise.setTimeExerciseType();
		ownExercise.setSecondsTimeGoal(150);
		// The timed type, the 150 second goal and the Chest category are what the add test expects
		// each copy to carry over.
		helper.createExerciseTemplate(ownExercise, Collections.singletonList(chest));
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		fragment = new DragDropExercisesFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the commit now, so the fragment's view and list exist before any test calls
		// getView.
		activity.getSupportFragmentManager().executePendingTransactions();
	}

	/** The app's own teardown releases the shared ORMLite helper, so the next test opens a fresh database. */
	@After
	public void tearDown() {
		((GymTrackerApplication) RuntimeEnvironment.getApplication()).destroyApplication();
	}

	/**
	 * Reads the adapter item at a list position; day headers also take positions.
	 */
	private ExerciseTemplate shown(int position) {
		return (ExerciseTemplate) ((ListView) fragment.getView().findViewById(R.id.scheduleListView)).getItemAtPosition(position);
	}

	@Test
	public void addAppendsToTheDayWithTypeGoalAndCategoriesCopied() {
		fragment.addExercise(ownExercise, day2);
		fragment.addExercise(ownExercise, day2);
		// Day 1, Cable press, Day 2, copy, copy
		ExerciseTemplate second = helper.getExerciseTemplate(shown(4).id);
		assertEquals(day2, second.getScheduleDay());
		// Index 1 because the first copy took index 0 in the empty day 2.
		assertEquals(1, second.getIndex());
		assertTrue(second.isTimedExercise());
		assertEquals(150, second.getSecondsTimeGoal());
		assertEquals("Chest", helper.lookupCategoriesForExerciseTemplate(second, false).get(0).getName());
		assertEquals(ChangesMade.EXERCISE_ADDED, fragment.getChangesMadeAndResetTracking());
		// The first call returned the change and reset tracking, so nothing is left to report.
		assertEquals(ChangesMade.NONE, fragment.getChangesMadeAndResetTracking());
	}

	@Test
	public void dropStoresTheNewOrder() {
		fragment.addExercise(ownExercise, day2);
		fragment.addExercise(ownExercise, day2);
		ExerciseTemplate first = shown(3);
		ExerciseTemplate second = shown(4);
		// Moves the second copy from position 4 to position 3, above the first; save then writes
		// the swapped indexes 0 and 1 to the database.
		fragment.moveExercise(4, 3);
		fragment.save();
		assertEquals(second, shown(3));
		assertEquals(0, helper.getExerciseTemplate(second.id).getIndex());
		assertEquals(1, helper.getExerciseTemplate(first.id).getIndex());
		assertEquals(ChangesMade.EXERCISES_REORDERED, fragment.getChangesMadeAndResetTracking());
	}

	@Test
	public void backClosesTheSearchFirst() {
		ListView list = (ListView) fragment.getView().findViewById(R.id.scheduleListView);
		// Position 2 is the Day 2 header, whose add button opens the live search.
		list.getAdapter().getView(2, null, list).findViewById(R.id.addExerciseToDayButton).performClick();
		assertTrue(fragment.isLiveSearchViewVisible());
		// False while back is spent on closing the search, true once nothing is left for the
		// fragment to close.
		assertFalse(fragment.onBackPressed());
		assertFalse(fragment.isLiveSearchViewVisible());
		assertTrue(fragment.onBackPressed());
	}
}
