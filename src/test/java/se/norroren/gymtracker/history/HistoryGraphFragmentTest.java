/*
 * Checks the history graph against workouts written straight into the app's database. The helpers
 * workout and sets store a finished workout on a chosen day and give it sets. One test reads the
 * chart points from HistoryGraphFragment.pointsByExercise. The other tests open the graph screen
 * through drawer row 2 and draw the graph view into a shadowed Canvas, then count the circles and
 * text it drew. Each test clears the ORMLite helper first. AppIdle.settle follows each UI step so
 * queued work has run before the asserts.
 */
package se.norroren.gymtracker.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import se.norroren.gymtracker.AppIdle;
import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.exercise.ExerciseActivity;
import se.norroren.gymtracker.main.GymTrackerActivity;
import se.norroren.gymtracker.main.GymTrackerApplication;
import se.norroren.gymtracker.main.MainFragment;

@RunWith(RobolectricTestRunner.class)
public class HistoryGraphFragmentTest {
	/**
	 * Milliseconds in one day: 24 * 3600 * 1000L = 86,400,000. The long factor makes the product a
	 * long, so day * DAY stays exact for large day numbers.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	/** Each test has its own database, not the ORMLite helper an earlier test left open. */
	@Before
	public void freshDatabase() {
		// This must run before the test asks the application for its DatabaseHelper, or that call
		// returns the helper still held from before.
		OpenHelperManager.setHelper(null);
	}

	/** A finished workout of the profile's active day, started on the given day. */
	static ExerciseEvent workout(DatabaseHelper db, Profile profile, int day) {
		// The workout belongs to the schedule day that the profile's week marks active through
		// activeScheduleId.
		ExerciseEvent event = db.createExerciseEvent(profile, db.getScheduleDay(profile.getScheduleWeek().activeScheduleId));
		// Day n starts at n * DAY, so day 1 is 86,400,000 ms after the epoch. The graph tests
		// below compare against that value.
		event.setTimeStart(day * DAY);
		// stopEventDebug takes an explicit end, here one hour (3,600,000 ms) after the start. The
		// event counts as finished, and its times do not depend on the clock.
		event.stopEventDebug(day * DAY + 3600000);
		db.updateExerciseEvent(event);
		return event;
	}

	/**
	 * Copies the template into the workout as an Exercise, then adds one set per weight, all with
	 * the same reps. For example, sets(db, e, press, 8, 40, 35) stores 8 x 40 and 8 x 35.
	 */
	static void sets(DatabaseHelper db, ExerciseEvent event, ExerciseTemplate template, int reps, double... weights) {
		Exercise exercise = db.copyExerciseToEvent(template, event);
		for (double weight : weights) {
			db.createExerciseSet(new ExerciseSet(reps, weight, exercise));
		}
	}

	@Test
	public void pointsFollowDatesWithHeaviestSetOrLongestTime() throws Exception {
		DatabaseHelper db = ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();
		Profile profile = db.addProfile("Anna", 1);
		ExerciseTemplate press = db.createExerciseTemplate("Press", profile, db.getScheduleDay(profile.getScheduleWeek().activeScheduleId), 0);
		ExerciseTemplate plank = db.createExerciseTemplate("Plank", profile, db.getScheduleDay(profile.getScheduleWeek().activeScheduleId), 1);
		// The plank becomes a time exercise. Its first ExerciseSet argument is then graphed
		// instead of the weight, and the update stores that type.
		plank.setTimeExerciseType();
		db.updateExerciseTemplate(plank);
		// Stored out of date order; the unfinished workout gives no point.
		sets(db, workout(db, profile, 3), press, 8, 30, 45);
		ExerciseEvent first = workout(db, profile, 1);
		sets(db, first, press, 8, 40, 35);
		Exercise plankDone = db.copyExerciseToEvent(plank, first);
		db.createExerciseSet(new ExerciseSet(60, 20, plankDone));
		db.createExerciseSet(new ExerciseSet(90, 0, plankDone));
		sets(db, workout(db, profile, 2), press, 8, 50);
		sets(db, db.createExerciseEvent(profile, db.getScheduleDay(profile.getScheduleWeek().activeScheduleId)), press, 8, 70);

		// The load task runs for profile Anna, and settle lets it finish before
		// getAllExerciseEventsExercises reads the events back.
		db.startLoadDatabaseTask("Anna");
		AppIdle.settle();

		LinkedHashMap<ExerciseTemplate, ArrayList<HistoryGraphView.Point>> points = HistoryGraphFragment.pointsByExercise(db.getAllExerciseEventsExercises());
		ArrayList<HistoryGraphView.Point> pressPoints = points.get(press);
		assertEquals(3, pressPoints.size());
		// The first point is day 1's workout, dated by its start time 1 * DAY, though it was
		// stored after day 3.
		assertEquals(DAY, pressPoints.get(0).date);
		// Each point is the heaviest set of one workout: day 1 gives max(40, 35) = 40, day 2 gives
		// 50, and day 3 gives max(30, 45) = 45. The unfinished workout's 70 is absent.
		assertEquals(40, pressPoints.get(0).value, 0);
		assertEquals(50, pressPoints.get(1).value, 0);
		assertEquals(45, pressPoints.get(2).value, 0);
		// The plank's single point is 90, the longer of its two sets (60 and 90). The 20 weight on
		// the first set plays no part.
		assertEquals(1, points.get(plank).size());
		assertEquals(90, points.get(plank).get(0).value, 0);
	}

	/** Starts the app, opens drawer row 2 and returns the history graph screen's activity. */
	static GymTrackerActivity openHistoryGraph() {
		// setup() runs the create, start and resume steps, and visible() attaches the views so
		// they can be found and clicked.
		GymTrackerActivity activity = Robolectric.buildActivity(GymTrackerActivity.class).setup().visible().get();
		AppIdle.settle();
		ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
		// Row 2 is passed as both position and id. No row view is needed to trigger the drawer's
		// click listener.
		drawer.performItemClick(null, 2, 2);
		AppIdle.settle();
		return activity;
	}

	static ShadowCanvas drawGraph(GymTrackerActivity activity) {
		// Draws into a new Canvas, whose Robolectric shadow records the circles and text drawn.
		// Each call starts from empty counts.
		Canvas canvas = new Canvas();
		activity.findViewById(R.id.historyGraphView).draw(canvas);
		return shadowOf(canvas);
	}

	@Test
	public void graphScreenDrawsEachExercisesWorkouts() throws Exception {
		DatabaseHelper db = ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();
		Profile profile = db.addProfile("Anna", 1);
		ExerciseTemplate squat = db.createExerciseTemplate("Squat", profile, db.getScheduleDay(profile.getScheduleWeek().activeScheduleId), 0);
		ExerciseTemplate row = db.createExerciseTemplate("Row", profile, db.getScheduleDay(profile.getScheduleWeek().activeScheduleId), 1);
		ExerciseEvent first = workout(db, profile, 1);
		sets(db, first, squat, 8, 40);
		sets(db, first, row, 8, 30);
		sets(db, workout(db, profile, 2), squat, 8, 50);
		sets(db, workout(db, profile, 3), squat, 8, 45);

		GymTrackerActivity activity = openHistoryGraph();
		Spinner spinner = (Spinner) activity.findViewById(R.id.historyGraphExerciseSpinner);
		// The spinner lists both exercises, Squat first, and starts on Squat.
		assertEquals(2, spinner.getCount());
		assertEquals("Squat", spinner.getItemAtPosition(0).toString());
		assertEquals("Row", spinner.getItemAtPosition(1).toString());
		ShadowCanvas graph = drawGraph(activity);
		// One circle for each of Squat's three workouts.
		assertEquals(3, graph.getCirclePaintHistoryCount());
		float y40 = graph.getDrawnCircle(0).centerY, y50 = graph.getDrawnCircle(1).centerY, y45 = graph.getDrawnCircle(2).centerY;
		assertTrue(graph.getDrawnCircle(0).centerX < graph.getDrawnCircle(1).centerX
				&& graph.getDrawnCircle(1).centerX < graph.getDrawnCircle(2).centerX);
		// Screen y grows downwards: 40 lies 10 units below 50, 45 lies 5 units below it.
		assertTrue(y45 > y50);
		// The y scale is linear: the 40-to-50 gap (10 units) is twice the 45-to-50 gap (5 units),
		// within 0.01 pixels, whatever the scale and offset.
		assertEquals(y40 - y50, 2 * (y45 - y50), 0.01);

		// With Row selected, only its single day-1 workout is drawn.
		spinner.setSelection(1);
		AppIdle.settle();
		assertEquals(1, drawGraph(activity).getCirclePaintHistoryCount());

		// A fresh activity is started with the new profile active. That profile has no workouts,
		// so the empty-history message shows.
		db.addProfile("New", 1);
		activity.getSharedPreferences(GymTrackerActivity.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
				.putString(GymTrackerActivity.ACTIVE_PROFILE, "New").commit();
		assertEquals(View.VISIBLE, openHistoryGraph().findViewById(R.id.noHistoryFoundMsg).getVisibility());
	}

	private static boolean drawsText(GymTrackerActivity activity, String text) {
		ShadowCanvas graph = drawGraph(activity);
		for (int i = 0; i < graph.getTextHistoryCount(); i++) {
			if (graph.getDrawnTextEvent(i).text.equals(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aWorkoutStoppedAndSavedShowsAtOnceInTheUnitOfTheOptions() throws Exception {
		DatabaseHelper db = ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();
		Profile profile = db.addProfile("Anna", 1);
		ExerciseTemplate squat = db.createExerciseTemplate("Squat", profile, db.getScheduleDay(profile.getScheduleWeek().activeScheduleId), 0);
		sets(db, workout(db, profile, 1), squat, 8, 80);
		// Written before the activity is built so that it starts with these settings. With the
		// first-start flag off, the next started activity is the workout and not the first-start
		// help screen.
		RuntimeEnvironment.getApplication().getSharedPreferences(GymTrackerActivity.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
				.putBoolean(GymTrackerActivity.USE_METRIC_SYSTEM, true).putBoolean(MainFragment.FIRST_APP_START_SHARED_PREF, false).commit();
		GymTrackerActivity activity = Robolectric.buildActivity(GymTrackerActivity.class).setup().visible().get();
		AppIdle.settle();
		ListView routines = (ListView) activity.findViewById(R.id.exerciseRoutinesList);
		// Clicking the first routine makes the activity start ExerciseActivity. Robolectric only
		// records that intent, so the next line builds the activity from it.
		routines.performItemClick(routines.getChildAt(0), 0, 0);
		ExerciseActivity workout = Robolectric.buildActivity(ExerciseActivity.class, shadowOf(activity).getNextStartedActivity()).setup().visible().get();
		AppIdle.settle();
		((TextView) workout.findViewById(R.id.weightValue)).setText("87.5");
		((TextView) workout.findViewById(R.id.repsValue)).setText("8");
		// Records one set of 8 x 87.5. Back then opens the dialog whose stop-and-save button ends
		// and stores the workout.
		workout.findViewById(R.id.nextSetButton).performClick();
		workout.onBackPressed();
		AppIdle.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.stop_and_save_exercise_button).performClick();
		AppIdle.settle();

		ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(null, 2, 2);
		AppIdle.settle();
		// Two circles: the stored day-1 workout and the one just saved.
		assertEquals(2, drawGraph(activity).getCirclePaintHistoryCount());
		assertTrue(drawsText(activity, activity.getString(R.string.measurement_kg_text)));
		// Row 5 is the options screen. Choosing imperial there and reopening the graph shows the
		// lb label instead of kg.
		drawer.performItemClick(null, 5, 5);
		AppIdle.settle();
		activity.findViewById(R.id.imperialRadioButton).performClick();
		drawer.performItemClick(null, 2, 2);
		AppIdle.settle();
		assertTrue(drawsText(activity, activity.getString(R.string.measurement_lb_text)));
	}
}
