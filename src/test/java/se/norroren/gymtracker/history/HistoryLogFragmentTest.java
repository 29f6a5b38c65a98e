/*
 * Tests the history log screen, opened through drawer row 1, against workouts that storeWorkouts
 * writes to the database. The tests check the order and text of the expandable list's group and
 * child rows, and removal of a workout through its confirm dialog, counted in database rows. They
 * also check the limit of BillingConstants.DEFAULT_CODE workouts shown without the upgrade, and
 * when the buy button appears. The helper is reset before each test, and the application is
 * destroyed after it.
 */
package se.norroren.gymtracker.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.norroren.gymtracker.AppIdle;
import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.main.GymTrackerActivity;
import se.norroren.gymtracker.main.GymTrackerApplication;
import se.norroren.gymtracker.monetization.billing.BillingConstants;
import se.norroren.gymtracker.monetization.billing.BillingResponse;

@RunWith(RobolectricTestRunner.class)
public class HistoryLogFragmentTest {
	final GymTrackerApplication app = (GymTrackerApplication) RuntimeEnvironment.getApplication();
	DatabaseHelper helper;

	/** A helper left open by an earlier test class would hand this test that test's database. */
	@Before
	public void openFreshDatabase() {
		OpenHelperManager.setHelper(null);
		// Fetched only after setHelper(null), so the field holds the helper for this test.
		helper = app.getDatabaseHelper();
	}

	@After
	public void closeDatabase() {
		app.destroyApplication();
	}

	/** A profile with one day per workout; each day has one finished workout: Squat 8 x (10 * day number), 6 x 2.5 more. */
	void storeWorkouts(int workouts) {
		// Asks for at least one day, since storeWorkouts(0) still needs a profile.
		// refreshScheduleWeek then loads the days the loop walks.
		Profile profile = helper.addProfile("P", Math.max(workouts, 1));
		helper.refreshScheduleWeek(profile.getScheduleWeek());
		int weight = 0;
		for (ScheduleDay day : profile.getScheduleWeek().getSchedules()) {
			// Day n gets weight 10 * n, and the loop stops once the weight passes 10 * workouts.
			// With workouts = 3, the days get 10, 20 and 30. With 0, the first day already breaks,
			// so nothing is stored.
			if ((weight += 10) > 10 * workouts) {
				break;
			}
			ExerciseEvent event = helper.createExerciseEvent(profile, day);
			Exercise exercise = helper.copyExerciseToEvent(helper.createExerciseTemplate("Squat", profile, day, -1), event);
			helper.createExerciseSet(new ExerciseSet(8, weight, exercise));
			// Each workout gets one Exercise with two sets, so 3 workouts give 3 exercises and 6
			// sets.
			helper.createExerciseSet(new ExerciseSet(6, weight + 2.5, exercise));
			// stopEvent ends the workout, so it counts as finished in the log.
			event.stopEvent();
			helper.updateExerciseEvent(event);
		}
	}

	/** Starts the app and opens drawer row 1, the history log. */
	GymTrackerActivity openHistoryLog() {
		GymTrackerActivity activity = Robolectric.buildActivity(GymTrackerActivity.class).setup().visible().get();
		AppIdle.settle();
		ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		AppIdle.settle();
		return activity;
	}

	static ExpandableListView list(GymTrackerActivity activity) {
		return (ExpandableListView) activity.findViewById(R.id.scheduleHistoryExpListView);
	}

	static String group(GymTrackerActivity activity, int position) {
		return ((NameSets) list(activity).getExpandableListAdapter().getGroup(position)).name;
	}

	static void removeGroup(GymTrackerActivity activity, int position, int dialogButton) {
		// Takes the row view at that index of the list, so the position must be a row on screen.
		// The dialog button chosen decides between confirm and cancel.
		list(activity).getChildAt(position).findViewById(R.id.removeThisTrainingHistoryEvent).performClick();
		ShadowDialog.getLatestDialog().findViewById(dialogButton).performClick();
		AppIdle.settle();
	}

	long count(Class<?> table) throws Exception {
		// Counts every row in the table through its ORMLite Dao.
		return helper.getDao(table).countOf();
	}

	@Test
	public void listsWorkoutsNewestFirstAndRemovesOneAfterConfirm() throws Exception {
		storeWorkouts(3);
		GymTrackerActivity activity = openHistoryLog();
		ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
		assertEquals(3, adapter.getGroupCount());
		// Newest first: the last stored day is the top group and day 1 is the bottom one.
		assertEquals("Day 3", group(activity, 0));
		assertEquals("Day 1", group(activity, 2));
		assertEquals("Squat", ((NameSets) adapter.getChild(0, 0)).name);
		// Each set is written as weight x reps followed by two spaces, and a whole weight has no
		// decimals: 8 x 30 and 6 x 32.5 give "30x8  32.5x6  ".
		assertEquals("30x8  32.5x6  ", ((NameSets) adapter.getChild(0, 0)).sets);
		assertEquals(View.GONE, activity.findViewById(R.id.noLogsFoundMsg).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.buyMoreHistoryButton).getVisibility());

		// Cancelling leaves the list and all 6 sets in place.
		removeGroup(activity, 1, R.id.negative_button);
		assertEquals(3, list(activity).getExpandableListAdapter().getGroupCount());
		assertEquals(6, count(ExerciseSet.class));

		// The middle group's event id is read before removal so its absence can be checked
		// afterwards.
		int middle = ((NameSets) list(activity).getExpandableListAdapter().getGroup(1)).exerciseEventId;
		removeGroup(activity, 1, R.id.positive_button);
		assertEquals(2, list(activity).getExpandableListAdapter().getGroupCount());
		assertEquals("Day 3", group(activity, 0));
		assertEquals("Day 1", group(activity, 1));
		assertNull(helper.getExerciseEvent(middle));
		// Removing one workout also removes its exercise and both sets: exercises go from 3 to 2
		// and sets from 6 to 4.
		assertEquals(2, count(Exercise.class));
		assertEquals(4, count(ExerciseSet.class));
	}

	@Test
	public void freeUserSeesTheLimitAndTheBuyButtonLeavesTheAppUnpaid() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("free@example.com", "com.google"));
		// One workout more than the limit.
		storeWorkouts(BillingConstants.DEFAULT_CODE + 1);
		GymTrackerActivity activity = openHistoryLog();
		// Only the limit is shown, and the newest workout stays at the top, so the oldest one is
		// left out.
		assertEquals(BillingConstants.DEFAULT_CODE, list(activity).getExpandableListAdapter().getGroupCount());
		assertEquals("Day " + (BillingConstants.DEFAULT_CODE + 1), group(activity, 0));
		Button buy = (Button) activity.findViewById(R.id.buyMoreHistoryButton);
		assertEquals(View.VISIBLE, buy.getVisibility());
		// The buy button's text includes the total number of workouts, here DEFAULT_CODE + 1.
		assertTrue(buy.getText().toString().contains(String.valueOf(BillingConstants.DEFAULT_CODE + 1)));

		// The purchase is not set to succeed here, so the upgrade stays unowned and a reopened log
		// is still limited.
		buy.performClick();
		AppIdle.settle();
		assertFalse(app.isUpgradeToRemoveAdsAndAllowUnlimitedHistoryOwned());
		assertEquals(BillingConstants.DEFAULT_CODE, list(openHistoryLog()).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void theFreeLimitItselfShowsAllWithoutButton() {
		// Exactly at the limit, so nothing is hidden.
		storeWorkouts(BillingConstants.DEFAULT_CODE);
		GymTrackerActivity activity = openHistoryLog();
		assertEquals(BillingConstants.DEFAULT_CODE, list(activity).getExpandableListAdapter().getGroupCount());
		assertEquals(View.GONE, activity.findViewById(R.id.buyMoreHistoryButton).getVisibility());
	}

	@Test
	public void ownerOfTheUpgradeSeesAllWithoutButton() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("owner@example.com", "com.google"));
		storeWorkouts(BillingConstants.DEFAULT_CODE + 1);
		// Makes the next purchase succeed, so the buy click below gives the upgrade.
		BillingResponse.letNextPurchaseSucceedForTest();
		openHistoryLog().findViewById(R.id.buyMoreHistoryButton).performClick();
		assertTrue(app.isUpgradeToRemoveAdsAndAllowUnlimitedHistoryOwned());

		GymTrackerActivity activity = openHistoryLog();
		assertEquals(BillingConstants.DEFAULT_CODE + 1, list(activity).getExpandableListAdapter().getGroupCount());
		assertEquals(View.GONE, activity.findViewById(R.id.buyMoreHistoryButton).getVisibility());
	}

	@Test
	public void noWorkoutsShowsTheNoLogsMessage() {
		storeWorkouts(0);
		assertEquals(View.VISIBLE, openHistoryLog().findViewById(R.id.noLogsFoundMsg).getVisibility());
	}
}
