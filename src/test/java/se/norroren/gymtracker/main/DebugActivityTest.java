/*
 * Tests DebugActivity, whose start depends on the ANDROID_ID secure setting. With another value it
 * finishes at once, and with null it stays open so its buttons can be clicked. The buttons add a
 * random profile, wipe the database, add the example profile, and add the typed number of finished
 * workouts, which the tests check through DatabaseHelper queries. The application is destroyed
 * after each test.
 */
package se.norroren.gymtracker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norroren.gymtracker.AppIdle;
import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.ScheduleDay;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

	@After
	public void releaseDatabase() {
		((GymTrackerApplication) RuntimeEnvironment.getApplication()).destroyApplication();
	}

	Activity start(String androidId) {
		// The ID is written before the activity is built, because the activity decides at start
		// whether to finish.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		return Robolectric.buildActivity(DebugActivity.class).setup().get();
	}

	@Test
	public void anotherDeviceFinishesAtOnce() {
		assertTrue(start("another device").isFinishing());
	}

	@Test
	public void buttonsAddARandomProfileWipeTheDatabaseAndAddTheExampleProfile() throws Exception {
		DatabaseHelper databaseHelper = ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();
		Activity activity = start(null);
		activity.findViewById(R.id.addRandomProfile).performClick();
		List<Profile> profiles = databaseHelper.getProfiles();
		// Checks the newest profile, the one just added.
		int days = databaseHelper.countDaysInSchedule(profiles.get(profiles.size() - 1).getScheduleWeek());
		// A random profile has 1 to 7 days and at least three exercises per day, counted over all
		// stored exercises.
		assertTrue(days >= 1 && days <= 7 && databaseHelper.getExercises().size() >= 3 * days);
		activity.findViewById(R.id.wipeDBButtonId).performClick();
		assertEquals(0, databaseHelper.getProfiles().size());
		activity.findViewById(R.id.addCustomProfile).performClick();
		Profile example = databaseHelper.getProfile("Example");
		assertEquals(3, databaseHelper.countDaysInSchedule(example.getScheduleWeek()));
		// The example profile has 3 days, 33 exercise templates with rests from 20 to 99, and 24
		// finished workouts.
		assertEquals(33, databaseHelper.getExercises(example).size());
		for (ExerciseTemplate exercise : databaseHelper.getExercises(example)) {
			assertTrue(exercise.getRest() >= 20 && exercise.getRest() <= 99);
		}
		List<ExerciseEvent> events = databaseHelper.getDao(ExerciseEvent.class).queryForAll();
		assertEquals(24, events.size());
		for (ExerciseEvent event : events) {
			assertTrue(event.isEnded());
			// Only the first exercise of each workout is checked, and it is always Deadlift.
			assertEquals("Deadlift", event.getExercises().iterator().next().getName());
		}
	}

	@Test
	public void addExerciseEventsAddsTheTypedNumberOfFinishedWorkoutsToTheActiveDay() throws Exception {
		DatabaseHelper databaseHelper = ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();
		Profile anna = databaseHelper.addProfile("Anna", 1);
		databaseHelper.createExerciseTemplate("Press", anna, databaseHelper.getScheduleDay(anna.getScheduleWeek().activeScheduleId), 0);
		databaseHelper.startLoadDatabaseTask("Anna");
		AppIdle.settle();
		Activity activity = start(null);
		activity.findViewById(R.id.addExerciseEventToProfile).performClick();
		// With the number field still empty, the click adds no workout.
		assertEquals(0, databaseHelper.getExerciseEventsMostRecentFirst().size());
		((EditText) activity.findViewById(R.id.numberField)).setText("2");
		activity.findViewById(R.id.addExerciseEventToProfile).performClick();
		List<ExerciseEvent> events = databaseHelper.getExerciseEventsMostRecentFirst();
		assertEquals(2, events.size());
		for (ExerciseEvent event : events) {
			assertTrue(event.isEnded());
			// Only the first exercise of each added workout is checked, and it has 4 sets.
			assertEquals(4, event.getExercises().iterator().next().getSets().size());
		}
	}

	@Test
	public void withNoActiveDayTheEventsGoToTheFirstDayAndWithNoDayNothingIsAdded() throws Exception {
		DatabaseHelper databaseHelper = ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();
		// No day count is given, so the week has no days and the first click below adds nothing.
		Profile anna = databaseHelper.addProfile("Anna");
		databaseHelper.startLoadDatabaseTask("Anna");
		AppIdle.settle();
		Activity activity = start(null);
		((EditText) activity.findViewById(R.id.numberField)).setText("3");
		activity.findViewById(R.id.addExerciseEventToProfile).performClick();
		assertEquals(0, databaseHelper.getExerciseEventsMostRecentFirst().size());
		// As the edit screen adds a day: the week keeps activeScheduleId -1.
		ScheduleDay day1 = databaseHelper.createDaySchedule(anna.getScheduleWeek(), 1);
		databaseHelper.createExerciseTemplate("Bench Press", anna, day1, 0);
		// The field still holds 3. With no active day the workouts go to day1, and the active id
		// stays unchanged, as checked at the end.
		activity.findViewById(R.id.addExerciseEventToProfile).performClick();
		List<ExerciseEvent> events = databaseHelper.getExerciseEventsMostRecentFirst();
		assertEquals(3, events.size());
		for (ExerciseEvent event : events) {
			assertTrue(event.isEnded());
			assertEquals(day1, event.getDaySchedule());
		}
		assertEquals(-1, databaseHelper.getProfile("Anna").getScheduleWeek().activeScheduleId);
	}
}
