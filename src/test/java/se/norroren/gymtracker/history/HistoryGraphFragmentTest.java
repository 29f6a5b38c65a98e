package se.norroren.gymtracker.history;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.main.GymTrackerApplication;

@RunWith(RobolectricTestRunner.class)
public class HistoryGraphFragmentTest {
	static final long DAY = 24 * 3600 * 1000L;

	/** A finished workout of the profile's active day, started on the given day. */
	static ExerciseEvent workout(DatabaseHelper db, Profile profile, int day) {
		ExerciseEvent event = db.createExerciseEvent(profile, db.getScheduleDay(profile.getScheduleWeek().activeScheduleId));
		event.setTimeStart(day * DAY);
		event.stopEventDebug(day * DAY + 3600000);
		db.updateExerciseEvent(event);
		return event;
	}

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

		db.startLoadDatabaseTask("Anna");
		final boolean[] loaded = {false};
		db.waitForLoadDatabaseTask(() -> loaded[0] = true);
		for (int i = 0; i < 500 && !loaded[0]; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}

		LinkedHashMap<ExerciseTemplate, ArrayList<HistoryGraphView.Point>> points = HistoryGraphFragment.pointsByExercise(db.getAllExerciseEventsExercises());
		ArrayList<HistoryGraphView.Point> pressPoints = points.get(press);
		assertEquals(3, pressPoints.size());
		assertEquals(DAY, pressPoints.get(0).date);
		assertEquals(40, pressPoints.get(0).value, 0);
		assertEquals(50, pressPoints.get(1).value, 0);
		assertEquals(45, pressPoints.get(2).value, 0);
		assertEquals(1, points.get(plank).size());
		assertEquals(90, points.get(plank).get(0).value, 0);
	}
}
