/*
 * Tests the main activity. It covers the drawer, the first-start help screen, creating, switching,
 * remembering and deleting profiles, the routines list and its clicks, stored options, the about
 * screen, the locale default unit, the fallback for a missing active profile, and opening every
 * drawer row. start() records each ActivityController in started. exit() finishes and destroys
 * every controller not yet destroyed, so a test can call it to leave the app and then start again
 * with the same database and preferences. Each UI helper ends with AppIdle.settle so the screen is
 * up to date before the asserts.
 */
package se.norroren.gymtracker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.norroren.gymtracker.AppIdle;
import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.category.ManageCategoriesFragment;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.exercise.ExerciseActivity;
import se.norroren.gymtracker.help.FirstTimeHelpActivity;
import se.norroren.gymtracker.history.HistoryGraphFragment;
import se.norroren.gymtracker.history.HistoryLogFragment;
import se.norroren.gymtracker.model.ExerciseRoutine;
import se.norroren.gymtracker.profile.DragDropExercisesFragment;
import se.norroren.gymtracker.profile.SetProfileNameDialog;

@RunWith(RobolectricTestRunner.class)
public class GymTrackerActivityTest {

	/**
	 * Holds every activity started in a test, including those from before a restart, so exit() can
	 * tear all of them down.
	 */
	private final List<ActivityController<GymTrackerActivity>> started = new ArrayList<ActivityController<GymTrackerActivity>>();

	/** An ORMLite helper left open by an earlier test class is not reused: each test has its own database. */
	@Before
	public void freshDatabase() {
		OpenHelperManager.setHelper(null);
	}

	private GymTrackerActivity start() {
		// Recorded as soon as it is built, so exit() also reaches an activity whose test fails
		// after this point.
		ActivityController<GymTrackerActivity> controller = Robolectric.buildActivity(GymTrackerActivity.class).setup().visible();
		started.add(controller);
		AppIdle.settle();
		return controller.get();
	}

	/** The user leaves the app: the activity finishes and is destroyed. */
	@After
	public void exit() {
		for (ActivityController<GymTrackerActivity> controller : started) {
			// Skipping destroyed activities lets a test call exit() mid-test, with the @After run
			// then leaving those alone.
			if (!controller.get().isDestroyed()) {
				// finish() comes first so the activity is finishing during pause, stop and
				// destroy, as when the user leaves the app.
				controller.get().finish();
				controller.pause().stop().destroy();
				AppIdle.settle();
			}
		}
	}

	private static DatabaseHelper db() {
		return ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();
	}

	private static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(GymTrackerActivity.PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	private static void openDrawerRow(GymTrackerActivity activity, int row) {
		((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(null, row, row);
		AppIdle.settle();
	}

	private static void back(GymTrackerActivity activity) {
		activity.onBackPressed();
		AppIdle.settle();
	}

	private static void click(GymTrackerActivity activity, int id) {
		activity.findViewById(id).performClick();
		AppIdle.settle();
	}

	private static void nameProfile(GymTrackerActivity activity, String name) {
		// Finds the profile name dialog by its fragment tag, types the name and presses OK. An
		// empty name stores no profile, as the profile test shows.
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("setProfileNameDialogTag");
		((EditText) dialog.getDialog().findViewById(R.id.profileNameEditText)).setText(name);
		dialog.getDialog().findViewById(R.id.okButton).performClick();
		AppIdle.settle();
	}

	private static void answerYesToDeleteProfile(String name) {
		TextView question = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textArea);
		// The dialog must name the profile about to be deleted before yes is pressed.
		assertTrue(question.getText().toString().contains(name));
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		AppIdle.settle();
	}

	private static boolean isDrawerRowPulsing(GymTrackerActivity activity, int row) {
		ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
		// Builds a new row view from the adapter, so the check sees the adapter's current state. A
		// row pulses when an animation is set on its container.
		return drawer.getAdapter().getView(row, null, drawer).findViewById(R.id.listItemContainer).getAnimation() != null;
	}

	@Test
	public void startShowsDrawerRowsHomeAndAd() {
		GymTrackerActivity activity = start();
		String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_items);
		ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
		// The drawer shows one row fewer than the title array holds, and its last row carries the
		// second-to-last title.
		assertEquals(titles.length - 1, drawer.getAdapter().getCount());
		TextView lastRowTitle = (TextView) drawer.getAdapter().getView(titles.length - 2, null, drawer).findViewById(R.id.title);
		assertEquals(titles[titles.length - 2], lastRowTitle.getText().toString());
		assertEquals(titles[0], activity.getSupportActionBar().getTitle());
		assertTrue(activity.homeFragment.isVisible());
		// The ad view shows the text "Ad" in tests.
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adViewId)).getText().toString());
	}

	@Test
	public void helpOpensOnTheFirstStartOnlyAndStartClosesIt() {
		GymTrackerActivity activity = start();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(FirstTimeHelpActivity.class.getName(), help.getComponent().getClassName());
		FirstTimeHelpActivity helpActivity = Robolectric.buildActivity(FirstTimeHelpActivity.class, help).setup().visible().get();
		assertEquals(3, ((ViewPager) helpActivity.findViewById(R.id.pager)).getAdapter().getCount());
		assertNotNull(helpActivity.findViewById(R.id.pageIndicator));
		assertNull(helpActivity.getSupportActionBar());
		helpActivity.findViewById(R.id.startButton).performClick();
		assertTrue(helpActivity.isFinishing());
		// After leaving and starting again, no activity is started, so help opens only on the
		// first start.
		exit();
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	@Test
	public void profilesAreCreatedSwitchedRememberedAndDeleted() {
		GymTrackerActivity activity = start();
		assertTrue(SetProfileNameDialog.isExists());
		// An empty name is refused: no profile is stored.
		nameProfile(activity, "");
		assertTrue(db().getProfiles().isEmpty());
		nameProfile(activity, "Anna");
		back(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.addExerciseRoutinesBtn).getVisibility());
		click(activity, R.id.newProfileButtonId);
		nameProfile(activity, "Bo");
		back(activity);
		Spinner spinner = (Spinner) activity.findViewById(R.id.profileSpinnerId);
		assertEquals(2, spinner.getCount());
		// Anna, at index 0, is made active before leaving. The restart then shows that the choice
		// was stored.
		spinner.setSelection(0);
		AppIdle.settle();
		exit();

		activity = start();
		spinner = (Spinner) activity.findViewById(R.id.profileSpinnerId);
		assertEquals("Anna", spinner.getSelectedItem());
		TextView shown = (TextView) spinner.getSelectedView();
		// The selected name fits inside the text view's width minus its padding, so it is not cut
		// off.
		assertTrue(shown.getPaint().measureText("Anna") <= shown.getWidth() - shown.getTotalPaddingLeft() - shown.getTotalPaddingRight());
		spinner.setSelection(1);
		AppIdle.settle();
		click(activity, R.id.deleteProfileId);
		answerYesToDeleteProfile("Bo");
		assertNull(db().getProfile("Bo"));
		assertEquals(1, spinner.getCount());
		click(activity, R.id.deleteProfileId);
		answerYesToDeleteProfile("Anna");
		assertTrue(db().getProfiles().isEmpty());
		// Deleting the last profile brings back the name dialog of a first start.
		assertTrue(SetProfileNameDialog.isExists());
	}

	@Test
	public void routinesListShowsDaysWithExercisesAndOpensEditScheduleOrWorkout() {
		DatabaseHelper db = db();
		Profile anna = db.addProfile("Anna", 1);
		ScheduleDay day = db.getScheduleDay(anna.getScheduleWeek().activeScheduleId);
		ExerciseTemplate press = db.createExerciseTemplate("Press", anna, day, 0);
		ExerciseCategory arms = db.createExerciseCategory("Arms");
		db.createJoinCategoryExerciseTemplate(arms, press);
		ExerciseEvent event = db.createExerciseEvent(anna, day);
		// Ends the first day's workout one second after its start, so that day's row shows a last
		// run.
		event.stopEventDebug(event.getTimeStart() + 1000);
		db.updateExerciseEvent(event);
		// The second day's workout is still going on.
		ScheduleDay ongoingDay = db.createDaySchedule(anna.getScheduleWeek(), 2);
		db.createExerciseTemplate("Squat", anna, ongoingDay, 0);
		db.createExerciseEvent(anna, ongoingDay);
		db.addProfile("Bo", 1);
		preferences().edit().putString(GymTrackerActivity.ACTIVE_PROFILE, "Bo").commit();

		GymTrackerActivity activity = start();
		// Bo has no routines: the add button shows and the edit schedule row pulses until opened.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.addExerciseRoutinesBtn).getVisibility());
		// Drawer row 3 is the schedule editor. It pulses only while the profile has no routines
		// and the editor has not been opened.
		assertTrue(isDrawerRowPulsing(activity, 3));
		openDrawerRow(activity, 3);
		assertTrue(activity.currentFragment instanceof DragDropExercisesFragment);
		assertFalse(isDrawerRowPulsing(activity, 3));
		back(activity);

		((Spinner) activity.findViewById(R.id.profileSpinnerId)).setSelection(0);
		AppIdle.settle();
		assertEquals(View.GONE, activity.findViewById(R.id.addExerciseRoutinesBtn).getVisibility());
		ListView routines = (ListView) activity.findViewById(R.id.exerciseRoutinesList);
		// Anna's two days with exercises give two rows.
		assertEquals(2, routines.getAdapter().getCount());
		View row = routines.getAdapter().getView(0, null, routines);
		assertEquals(day.getName(), ((TextView) row.findViewById(R.id.dayText)).getText().toString());
		assertEquals("Press", ((TextView) row.findViewById(R.id.exerciseNamesText)).getText().toString().trim());
		assertTrue(((TextView) row.findViewById(R.id.categoriesTextView)).getText().toString().contains("Arms"));
		assertTrue(((TextView) row.findViewById(R.id.lastRunText)).getText().toString().startsWith("Last run"));
		// The first row's view is recycled for the ongoing routine, which has no category.
		View ongoingRow = routines.getAdapter().getView(1, row, routines);
		assertEquals(activity.getString(R.string.continue_exercise), ((TextView) ongoingRow.findViewById(R.id.exerciseNamesText)).getText().toString());
		assertFalse(((TextView) ongoingRow.findViewById(R.id.categoriesTextView)).getText().toString().contains("Arms"));

		// A long press on a routine opens the schedule editor.
		routines.getOnItemLongClickListener().onItemLongClick(routines, row, 0, 0);
		AppIdle.settle();
		assertTrue(activity.currentFragment instanceof DragDropExercisesFragment);
		back(activity);

		// Starting the first day asks first, then removes the ongoing workout.
		shadowOf(routines).performItemClick(0);
		AppIdle.settle();
		TextView question = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textArea);
		assertTrue(question.getText().toString().contains(ongoingDay.getName()));
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		AppIdle.settle();
		Intent workout = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExerciseActivity.class.getName(), workout.getComponent().getClassName());
		assertEquals(anna.id, workout.getIntExtra(MainFragment.SE_FFK_GYMTRACKER_PROFILE, -1));
		// The two stored events drop to one: the ongoing workout was removed, and no new event
		// exists yet when ExerciseActivity is started.
		assertEquals(1, db.getExerciseEventsMostRecentFirst().size());

		// A new profile's home shows its own routines, none yet, on the way back.
		click(activity, R.id.newProfileButtonId);
		nameProfile(activity, "Cy");
		back(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.addExerciseRoutinesBtn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.exercise_routines_container).getVisibility());
	}

	@Test
	public void homeRowCountsEveryNameItLeavesOut() {
		Profile anna = db().addProfile("Anna", 1);
		ScheduleDay day = db().getScheduleDay(anna.getScheduleWeek().activeScheduleId);
		// The limit is a screen width of characters: the second name alone passes it.
		String[] names = { "Plank hold", TextUtils.join("", Collections.nCopies(40, "Bench Press")), "Sit-up", "Row" };
		for (int i = 0; i < names.length; i++) {
			db().createExerciseTemplate(names[i], anna, day, i);
		}
		GymTrackerActivity activity = start();
		ListView routines = (ListView) activity.findViewById(R.id.exerciseRoutinesList);
		// "Bench Press" times 40 is 440 characters. Plank hold fits, the next name does not, and
		// the count covers all three names left out, including the short Sit-up and Row.
		assertEquals("Plank hold [3 more]", ((ExerciseRoutine) routines.getItemAtPosition(0)).getExerciseNamesText());
	}

	@Test
	public void optionsAreStoredAndShownAgain() {
		db().addProfile("Anna", 1);
		GymTrackerActivity activity = start();
		openDrawerRow(activity, 5);
		// The default follows the locale, here en-US.
		assertTrue(((RadioButton) activity.findViewById(R.id.imperialRadioButton)).isChecked());
		// The volume starts at 70.
		assertEquals(70, ((SeekBar) activity.findViewById(R.id.volumeSeekBar)).getProgress());
		click(activity, R.id.metricRadioButton);
		click(activity, R.id.keepScreenOnNoRadioButton);
		click(activity, R.id.soundCheckBox);
		SeekBar volume = (SeekBar) activity.findViewById(R.id.volumeSeekBar);
		// setProgress alone does not call the touch-end callback. The test calls
		// onStopTrackingTouch itself so the volume is stored: 35 becomes 0.35.
		volume.setProgress(35);
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		assertTrue(preferences().getBoolean(GymTrackerActivity.USE_METRIC_SYSTEM, false));
		assertFalse(preferences().getBoolean(GymTrackerActivity.KEEP_SCREEN_ON_DURING_EXERCISE, true));
		assertTrue(preferences().getBoolean(GymTrackerActivity.SOUND_FOR_REST_TIMER, false));
		assertEquals(0.35f, preferences().getFloat(GymTrackerActivity.SOUND_VOLUME_FOR_REST_TIMER, 0), 0.001f);
		// Leaving and starting again shows that each option is read back from the preferences.
		exit();

		activity = start();
		openDrawerRow(activity, 5);
		assertTrue(((RadioButton) activity.findViewById(R.id.metricRadioButton)).isChecked());
		assertTrue(((RadioButton) activity.findViewById(R.id.keepScreenOnNoRadioButton)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.soundCheckBox)).isChecked());
		assertEquals(35, ((SeekBar) activity.findViewById(R.id.volumeSeekBar)).getProgress());
	}

	@Test
	public void aboutSendsFeedbackMailAndShowsLinks() {
		db().addProfile("Anna", 1);
		GymTrackerActivity activity = start();
		openDrawerRow(activity, 6);
		click(activity, R.id.send_feedback_button);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Feedback starts a chooser. The mail intent inside it is a SENDTO with a mailto address.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		TextView link = (TextView) activity.findViewById(R.id.linkToOrmLite);
		// The ORMLite credit holds exactly one link span.
		assertEquals(1, ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class).length);
	}

	@Test
	@Config(qualifiers = "sv-rSE")
	public void metricIsTheDefaultOutsideTheUsAndUk() {
		start();
		// With no unit stored yet, starting under a Swedish locale stores metric.
		assertTrue(preferences().getBoolean(GymTrackerActivity.USE_METRIC_SYSTEM, false));
	}

	@Test
	public void aStoredActiveProfileThatIsGoneFallsBackToTheFirstProfile() {
		db().addProfile("Anna", 1);
		db().addProfile("Bo", 1);
		preferences().edit().putString(GymTrackerActivity.ACTIVE_PROFILE, "Gone").commit();
		GymTrackerActivity activity = start();
		// The stored name matches no profile, so the first profile, Anna, is selected and also
		// becomes the database's active profile.
		assertEquals("Anna", ((Spinner) activity.findViewById(R.id.profileSpinnerId)).getSelectedItem());
		assertEquals("Anna", db().getActiveProfile().name);
	}

	@Test
	public void everyDrawerRowOpensItsScreenAndBackReturnsHome() {
		db().addProfile("Anna", 1);
		GymTrackerActivity activity = start();
		String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_items);
		Class<?>[] screens = { MainFragment.class, HistoryLogFragment.class, HistoryGraphFragment.class,
				DragDropExercisesFragment.class, ManageCategoriesFragment.class, OptionsFragment.class, AboutFragment.class };
		// Rows 1 to 6 line up with the screens array and with the drawer titles. Row 0 is home,
		// which is already open.
		for (int row = 1; row < screens.length; row++) {
			openDrawerRow(activity, row);
			assertTrue(screens[row].isInstance(activity.currentFragment));
			assertTrue(activity.currentFragment.isVisible());
			assertEquals(titles[row], activity.getSupportActionBar().getTitle());
			back(activity);
			// Back returns to the same home fragment instance, not a new one.
			assertSame(activity.homeFragment, activity.currentFragment);
			assertTrue(activity.homeFragment.isVisible());
		}
		back(activity);
		// Back on the home screen finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
