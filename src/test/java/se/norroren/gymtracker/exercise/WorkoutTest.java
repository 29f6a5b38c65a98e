/*
 * Robolectric tests of the workout screen, started from the home screen's routine list and checked
 * against both its pages and the stored workouts. createProfile stores a profile whose first day
 * holds a weights exercise and a timed one and marks it active in shared preferences. startDay1
 * taps the first routine and builds the workout activity from the intent that the tap produced.
 * history turns every stored workout into one string so a whole save can be compared in a single
 * assertion. The small helpers read and press views on a pager page and settle after each click,
 * so the page is up to date before the next assertion.
 */
package se.norroren.gymtracker.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import se.norroren.gymtracker.AppIdle;
import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.main.GymTrackerActivity;
import se.norroren.gymtracker.main.GymTrackerApplication;
import se.norroren.gymtracker.main.MainFragment;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {

	/** Each test has its own database, not the ORMLite helper an earlier test left open. */
	@Before
	public void freshDatabase() {
		OpenHelperManager.setHelper(null);
	}

	private DatabaseHelper db() {
		// The same Robolectric application that the started activities run in, so tests read the
		// data those screens write.
		return ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();
	}

	/** A profile of the given number of days whose day 1 holds Bench Press (weights) and Jump Rope (timed, 1:00 goal). */
	private Profile createProfile(int days) {
		AppIdle.settle();
		Profile profile = db().addProfile("Anna", days);
		// Day 1 is the schedule day the new week marks as active.
		ScheduleDay day1 = db().getScheduleDay(profile.getScheduleWeek().activeScheduleId);
		// In the tests Bench Press shows on pager page 0 and Jump Rope on page 1.
		db().createExerciseTemplate("Bench Press", profile, day1, 0);
		ExerciseTemplate rope = new ExerciseTemplate("Jump Rope", profile, day1, 1);
		rope.setTimeExerciseType();
		// A 60 s goal, shown as "Goal: 01:00" on the rope page.
		rope.setSecondsTimeGoal(60);
		db().createExerciseTemplate(rope, null);
		// Written before any activity is built, so the home screen created in startDay1 finds them
		// when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("FFK_GYM_TRACKER", 0).edit()
				.putString(GymTrackerActivity.ACTIVE_PROFILE, "Anna").putBoolean(MainFragment.FIRST_APP_START_SHARED_PREF, false).commit();
		return profile;
	}

	/** Opens the home screen, taps the first routine and starts the workout with the intent the tap made. */
	private ExerciseActivity startDay1() {
		GymTrackerActivity home = Robolectric.buildActivity(GymTrackerActivity.class).setup().visible().get();
		AppIdle.settle();
		ListView routines = (ListView) home.findViewById(R.id.exerciseRoutinesList);
		routines.performItemClick(routines.getChildAt(0), 0, 0);
		// Taking the started intent removes it from the home screen's queue, and a later call to
		// startDay1 uses a new home screen.
		Intent intent = shadowOf(home).getNextStartedActivity();
		ExerciseActivity workout = Robolectric.buildActivity(ExerciseActivity.class, intent).setup().visible().get();
		AppIdle.settle();
		return workout;
	}

	/** Every stored workout as "ended|Exercise: weight x reps ...", exercises by name. */
	private String history() throws Exception {
		StringBuilder text = new StringBuilder();
		// Covers every stored workout, ended or not, one after another in the order queryForAll
		// returns them.
		for (ExerciseEvent event : db().getDao(ExerciseEvent.class).queryForAll()) {
			text.append(event.isEnded() ? "ended" : "ongoing");
			// The sorted set orders exercise entries by their text, so "|Bench Press: ..." always
			// comes before "|Jump Rope: ..." whatever order the workout stores them in.
			TreeSet<String> exercises = new TreeSet<String>();
			for (Exercise exercise : event.getExercises()) {
				String sets = "";
				for (ExerciseSet set : exercise.getSets()) {
					// Each set adds a leading space, giving for example "|Bench Press: 60x8 65x6".
					sets += " " + set.getWeightRepsText();
				}
				exercises.add("|" + exercise.getName() + ":" + sets);
			}
			text.append(TextUtils.join("", exercises));
		}
		return text.toString();
	}

	private static View page(ExerciseActivity workout, int position) {
		// Looks up the fragment's view each time it is called, so after a new workout starts, page
		// must be called again for that workout.
		return workout.exerciseScreenSlidePagerAdapter.getFragment(position).getView();
	}

	private static void click(View page, int id) {
		page.findViewById(id).performClick();
		AppIdle.settle();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static void doSet(View page, String weight, String reps) {
		((TextView) page.findViewById(R.id.weightValue)).setText(weight);
		((TextView) page.findViewById(R.id.repsValue)).setText(reps);
		// Pressing next set records the values just typed; a later set list shows them as
		// "weightxreps".
		click(page, R.id.nextSetButton);
	}

	private static void stopWithDialogButton(ExerciseActivity workout, int buttonId) {
		workout.onBackPressed();
		AppIdle.settle();
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		AppIdle.settle();
	}

	@Test
	public void workoutIsSavedWithoutEmptySetsAndPrefillsTheNextOne() throws Exception {
		createProfile(1);
		ExerciseActivity workout = startDay1();
		View bench = page(workout, 0);
		assertEquals("Bench Press", text(bench, R.id.exerciseNameTextView));
		assertTrue(bench.findViewById(R.id.weightValue).getWidth() > 0);
		// Two extra sets are added; the last of them is left empty and must not be saved.
		click(bench, R.id.addSetButtonId);
		click(bench, R.id.addSetButtonId);
		((TextView) bench.findViewById(R.id.weightValue)).setText("3");
		// Decrements stop at zero: weight 3 after a double decrement shows 0, and reps already at
		// 0 stay 0.
		click(bench, R.id.doubleDecWeightButton);
		click(bench, R.id.decRepsButton);
		assertEquals("0", text(bench, R.id.weightValue));
		assertEquals("0", text(bench, R.id.repsValue));
		doSet(bench, "60", "8");
		assertEquals("60", text(bench, R.id.weightValue));
		// From 60 and 8, one double increment and two rep decrements record 65x6, as the saved
		// history shows.
		click(bench, R.id.doubleIncWeightButton);
		click(bench, R.id.decRepsButton);
		click(bench, R.id.decRepsButton);
		click(bench, R.id.nextSetButton);
		assertEquals(workout.getString(R.string.next_exercise_button_text), text(bench, R.id.nextSetButton));

		// the third set stays empty; the timed exercise runs 45 s
		((ViewPager) workout.findViewById(R.id.pager)).setCurrentItem(1);
		AppIdle.settle();
		View rope = page(workout, 1);
		assertEquals("Goal: 01:00", text(rope, R.id.goalTimeLabel));
		click(rope, R.id.startStopTimerButton);
		assertEquals(workout.getString(R.string.stop), text(rope, R.id.startStopTimerButton));
		// Moving the start time 45.5 s back stands for 45 s of running; the stop stores it as
		// "0x45".
		workout.exerciseScreenSlidePagerAdapter.getFragment(1).timeGoalClockStart = System.currentTimeMillis() - 45500; // 45 s have passed
		click(rope, R.id.startStopTimerButton);

		stopWithDialogButton(workout, R.id.stop_and_save_exercise_button);
		assertTrue(workout.isFinishing());
		// The empty third set is not stored, and the timed set is stored as 0 weight by 45 s.
		assertEquals("ended|Bench Press: 60x8 65x6|Jump Rope: 0x45", history());

		// last time's values are shown and prefill the next workout of the day
		bench = page(startDay1(), 0);
		ListView sets = (ListView) bench.findViewById(R.id.exerciseSetListView);
		// The next workout of the day lists two set rows, the last of them showing last time's
		// "65x6".
		assertEquals(2, sets.getCount());
		assertEquals("65x6", text(sets.getChildAt(1), R.id.lastTimeSetWeightRepsText));
		// The input fields are prefilled from last time's first set, 60 and 8.
		assertEquals("60", text(bench, R.id.weightValue));
		assertEquals("8", text(bench, R.id.repsValue));
	}

	@Test
	public void restTimerCountsDownThroughItsColoursVibratesAndHides() {
		createProfile(1);
		ExerciseActivity workout = startDay1();
		shadowOf(workout).clickMenuItem(R.id.restTimerOptionsAction);
		AppIdle.settle();
		View options = ShadowDialog.getLatestDialog().findViewById(R.id.restValue).getRootView();
		for (int i = 0; i < 4; i++) {
			// After four presses and with vibration checked, the rest shows "00:40" once a set is
			// done.
			click(options, R.id.incButton);
		}
		click(options, R.id.vibrateCheckBox);
		click(options, R.id.okButton);

		View bench = page(workout, 0);
		click(bench, R.id.addSetButtonId);
		doSet(bench, "60", "8");
		TextView rest = (TextView) bench.findViewById(R.id.restTimeValueTextView);
		assertEquals("00:40", rest.getText().toString());
		assertEquals(workout.getResources().getColor(R.color.holo_green_light), rest.getCurrentTextColor());
		// Tracing the 40 s rest: 10 s in it turns orange, 25 s in it is red with no vibration yet,
		// and at 41 s it is hidden and has vibrated.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(workout.getResources().getColor(R.color.holo_orange_light), rest.getCurrentTextColor());
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertEquals(workout.getResources().getColor(R.color.holo_red_light), rest.getCurrentTextColor());
		Vibrator vibrator = (Vibrator) workout.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
		assertEquals(View.GONE, rest.getVisibility());
		assertTrue(shadowOf(vibrator).getMilliseconds() > 0);
	}

	@Test
	public void timedSetContinuesFromItsTimeOrResets() {
		createProfile(1);
		ExerciseActivity workout = startDay1();
		((ViewPager) workout.findViewById(R.id.pager)).setCurrentItem(1);
		AppIdle.settle();
		View rope = page(workout, 1);
		click(rope, R.id.startStopTimerButton);
		workout.exerciseScreenSlidePagerAdapter.getFragment(1).timeGoalClockStart = System.currentTimeMillis() - 45500; // 45 s have passed
		click(rope, R.id.startStopTimerButton);
		ListView sets = (ListView) rope.findViewById(R.id.exerciseSetListView);
		// The stopped timer adds a set row reading "00:45".
		assertEquals("00:45", text(sets.getAdapter().getView(0, null, sets), R.id.weightSetRepsText));

		// Tapping that row loads its time, so the timer offers to continue from 00:45; reset
		// returns it to start and 00:00 and hides itself.
		sets.performItemClick(sets.getChildAt(0), 0, 0);
		assertEquals(workout.getString(R.string.continue_text), text(rope, R.id.startStopTimerButton));
		assertEquals("00:45", text(rope, R.id.timeGoalCurrentTime));
		click(rope, R.id.resetExerciseTimerButton);
		assertEquals(workout.getString(R.string.start), text(rope, R.id.startStopTimerButton));
		assertEquals("00:00", text(rope, R.id.timeGoalCurrentTime));
		assertEquals(View.GONE, rope.findViewById(R.id.resetExerciseTimerButton).getVisibility());
	}

	@Test
	public void workoutLeftForLaterIsOfferedAndResumesOnItsPage() throws Exception {
		createProfile(1);
		ExerciseActivity workout = startDay1();
		doSet(page(workout, 0), "60", "8");
		((ViewPager) workout.findViewById(R.id.pager)).setCurrentItem(1);
		AppIdle.settle();
		// The workout is left for later while page 1 is showing.
		stopWithDialogButton(workout, R.id.continue_later_button);
		assertTrue(workout.isFinishing());
		// onPause is called by hand before the stored workout is checked.
		workout.onPause();
		// The unfinished workout is stored as ongoing, and the untouched timed exercise is stored
		// as "0x0".
		assertEquals("ongoing|Bench Press: 60x8|Jump Rope: 0x0", history());

		GymTrackerActivity home = Robolectric.buildActivity(GymTrackerActivity.class).setup().visible().get();
		AppIdle.settle();
		View routine = ((ListView) home.findViewById(R.id.exerciseRoutinesList)).getChildAt(0);
		// The home screen offers to continue the unfinished workout in the routine's row.
		assertEquals(home.getString(R.string.continue_exercise), text(routine, R.id.exerciseNamesText));
		workout = startDay1();
		// The resumed workout opens on page 1, where it was left, with the earlier set listed on
		// page 0.
		assertEquals(1, ((ViewPager) workout.findViewById(R.id.pager)).getCurrentItem());
		ListView sets = (ListView) page(workout, 0).findViewById(R.id.exerciseSetListView);
		assertEquals("60x8", text(sets.getChildAt(0), R.id.weightSetRepsText));
	}

	@Test
	public void nextAndPreviousDaySwitchThePagesAfterTheirConfirm() throws Exception {
		Profile profile = createProfile(2);
		// With a two-day profile, every day other than the active one gets Squats, so the two days
		// can be told apart by their pages.
		for (ScheduleDay day : db().getDao(ScheduleDay.class).queryForAll()) {
			if (day.id != profile.getScheduleWeek().activeScheduleId) {
				db().createExerciseTemplate("Squats", profile, day, 0);
			}
		}
		ExerciseActivity workout = startDay1();
		shadowOf(workout).clickMenuItem(R.id.next_schedule_action);
		// Each day switch only happens after its confirm dialog is answered yes.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		AppIdle.settle();
		// Day 2 has one page, Squats; going back restores the two pages of day 1.
		assertEquals(1, workout.exerciseScreenSlidePagerAdapter.getCount());
		assertEquals("Squats", text(page(workout, 0), R.id.exerciseNameTextView));

		shadowOf(workout).clickMenuItem(R.id.previous_schedule_action);
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		AppIdle.settle();
		assertEquals(2, workout.exerciseScreenSlidePagerAdapter.getCount());
		assertEquals("Bench Press", text(page(workout, 0), R.id.exerciseNameTextView));
	}

	@Test
	public void clockRunsAgainWhenTheWorkoutIsShownAgain() {
		createProfile(1);
		ExerciseActivity workout = startDay1();
		workout.onStop();
		workout.onStart();
		TextView clock = (TextView) workout.findViewById(R.id.textClockId);
		// The clock is blanked after the stop and start; text appearing again after the settle
		// shows it is updated once more.
		clock.setText("");
		AppIdle.settle();
		assertFalse(clock.getText().toString().isEmpty());
	}

	@Test
	public void aPointAsWeightCountsZeroAndLeavingATimedSetBeforeItsButtonReturnsIsSafe() throws Exception {
		createProfile(1);
		ExerciseActivity workout = startDay1();
		View bench = page(workout, 0);
		// A lone "." as weight is stored as 0, shown as "0x8".
		doSet(bench, ".", "8");
		ListView sets = (ListView) bench.findViewById(R.id.exerciseSetListView);
		assertEquals("0x8", text(sets.getChildAt(0), R.id.weightSetRepsText));

		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions from any thread, including timer threads, are collected instead of ending the
		// run; the previous handler is put back in the finally block.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				crashes.add(e);
			}
		});
		try {
			((ViewPager) workout.findViewById(R.id.pager)).setCurrentItem(1);
			AppIdle.settle();
			View rope = page(workout, 1);
			// The timer is started and stopped at once, which starts the 1 s before the button is
			// enabled again.
			click(rope, R.id.startStopTimerButton);
			click(rope, R.id.startStopTimerButton);
			// The page leaves its activity before the button is enabled again, 1 s after the stop.
			workout.getSupportFragmentManager().beginTransaction()
					.remove(workout.exerciseScreenSlidePagerAdapter.getFragment(1)).commit();
			workout.getSupportFragmentManager().executePendingTransactions();
			// Sleeping 1.5 s lets that 1 s pass after the page has left; "[]" is the text of an
			// empty list, so no thread may have thrown.
			Thread.sleep(1500);
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(appHandler);
		}
	}
}
