/*
 * Robolectric tests of DatabaseHelper on the app's own database: building a fresh database,
 * loading a profile and trimming a finished workout, loading after a day is deleted or after the
 * load is cancelled, storing an event read back from a Parcel, and upgrading a version 35 file.
 * Background work is awaited before asserting, through the helper's task futures, an empty task on
 * its executor, AsyncTask's serial executor or AppIdle.settle. After each test destroyApplication
 * runs, so a test that calls it itself calls it twice.
 */
package se.norroren.gymtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Parcel;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.SampleExerciseTemplate;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.main.GymTrackerApplication;
import se.norroren.gymtracker.model.ExerciseRoutine;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	/**
	 * The cast needs Robolectric to build the app's GymTrackerApplication from the manifest.
	 */
	private final GymTrackerApplication app = (GymTrackerApplication) RuntimeEnvironment.getApplication();

	@After
	public void closeDatabase() {
		app.destroyApplication();
	}

	/**
	 * Checks that the cardio category has six sample templates and that each is timed; the fresh
	 * and upgrade tests both call it, so the two paths must yield the same samples.
	 */
	private static void assertCardioSamplesTimed(DatabaseHelper helper) {
		List<ExerciseCategory> cardio = helper.getCategories(DatabaseHelper.CARDIO_CATEGORY_NAME);
		List<SampleExerciseTemplate> samples = helper.lookupSampleExerciseTemplatesForCategory(cardio.get(0));
		assertEquals(6, samples.size());
		for (SampleExerciseTemplate sample : samples) {
			assertTrue(sample.getName(), sample.isTimedExercise());
		}
	}

	@Test
	public void freshDatabaseHasTablesColorsAndSampleTemplates() throws Exception {
		DatabaseHelper helper = app.getDatabaseHelper();
		// Colours are counted before the population task is awaited; tables and sample templates
		// only after it.
		assertEquals(6, helper.getGymColorDao().countOf());
		helper.populateDatabaseTask.get();
		// Counts the app's tables, leaving out the two bookkeeping tables SQLite and Android add.
		assertEquals(12, DatabaseUtils.longForQuery(helper.getReadableDatabase(),
				"SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null));
		assertEquals(52, helper.getSampleExerciseTemplateDao().countOf());
		SampleExerciseTemplate deadlift = helper.searchSampleExerciseTemplateIndex("Deadlift").get(0);
		// A category list's toString gives its names in brackets, in the order the lookup returns
		// them.
		assertEquals("[Abs, Back, Hips]", helper.lookupCategoriesForSampleExerciseTemplate(deadlift, true).toString());
		assertCardioSamplesTimed(helper);
	}

	@Test
	public void profileIsLoadedFinishedEventIsCleanedAndLastRemovalResets() throws Exception {
		DatabaseHelper helper = app.getDatabaseHelper();
		Profile profile = helper.addProfile("Anna", 2);
		helper.populateDatabaseTask.get();
		ScheduleDay day1 = helper.getScheduleDay(profile.getScheduleWeek().activeScheduleId);
		ExerciseTemplate squats = helper.createExerciseTemplate("Squats", profile, day1, 0);
		ExerciseTemplate curl = helper.createExerciseTemplate("Curl", profile, day1, 1);
		helper.startLoadDatabaseTask("Anna");
		// get() waits for the load and would rethrow any failure inside it.
		helper.databaseFetcher.loadDatabaseTask.get();

		assertEquals(day1, helper.databaseFetcher.activeSchedule);
		assertEquals(2, helper.getActiveScheduleSortedExercises().size());
		// Only the day with exercises is a routine.
		HashMap<ScheduleDay, ExerciseRoutine> routines = helper.getExerciseRoutines();
		assertEquals(1, routines.size());
		assertTrue(routines.containsKey(day1));

		ExerciseEvent event = helper.createExerciseEvent(profile, day1);
		Exercise done = helper.copyExerciseToEvent(squats, event);
		Exercise skipped = helper.copyExerciseToEvent(curl, event);
		// The first exercise gets one set with nonzero values and one with zeros; the second gets
		// only a zero set.
		helper.createExerciseSet(new ExerciseSet(5, 100, done), done);
		helper.createExerciseSet(new ExerciseSet(0, 0, done), done);
		helper.createExerciseSet(new ExerciseSet(0, 0, skipped), skipped);
		assertTrue(helper.eventFinished(event));
		// Waiting for an empty task on the helper's executor lets the cleanup started by
		// eventFinished finish before the counts are read.
		helper.executorService.submit(new Runnable() { public void run() {} }).get();
		// Only the exercise with a nonzero set remains, holding only that set.
		assertEquals(1, helper.getExerciseDao().countOf());
		assertEquals(done.id, helper.getExerciseDao().queryForAll().get(0).id);
		assertEquals(1, helper.getExerciseSetDao().countOf());

		assertTrue(helper.removeProfile("Anna"));
		assertEquals(0, helper.getExerciseEventDao().countOf());
		assertEquals(0, helper.getExerciseTemplateDao().countOf());
		assertEquals(0, helper.getScheduleDayDao().countOf());
		// The colour rows remain after the last profile's data is gone.
		assertEquals(6, helper.getGymColorDao().countOf());
		helper.populateDatabaseTask.get();
		app.destroyApplication();
		// destroyApplication is expected to shut the helper's executor down.
		assertTrue(helper.executorService.isTerminated());
	}

	@Test
	public void aProfileWhoseDayIsGoneLoadsAndACancelledLoadStillCallsBack() throws Exception {
		DatabaseHelper helper = app.getDatabaseHelper();
		Profile profile = helper.addProfile("Anna", 1);
		helper.populateDatabaseTask.get();
		ScheduleDay day = helper.getScheduleDay(profile.getScheduleWeek().activeScheduleId);
		ExerciseEvent event = helper.createExerciseEvent(profile, day);
		event.stopEvent();
		helper.updateExerciseEvent(event);
		// The profile points at a finished event whose day is deleted below, so the load meets a
		// missing day.
		profile.mostRecentFinishedEvent = event;
		helper.getProfileDao().update(profile);
		// The week's stored day is deleted, and no day is left.
		helper.getScheduleDayDao().deleteById(day.id);
		helper.startLoadDatabaseTask("Anna");
		// The test only needs this load to finish; get() would rethrow an exception thrown inside
		// it.
		helper.databaseFetcher.loadDatabaseTask.get();

		helper.addProfile("Bo", 1);
		final CountDownLatch hold = new CountDownLatch(1);
		// This task blocks the serial executor until the latch is released.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		// Bo's load waits behind the held task and is cancelled before it starts.
		helper.startLoadDatabaseTask("Bo");
		// Cancelled while still queued; the latch is released only afterwards.
		helper.databaseFetcher.loadDatabaseTask.cancel(true);
		hold.countDown();
		// A one-element array lets the anonymous Runnable set the flag.
		final boolean[] calledBack = { false };
		helper.waitForLoadDatabaseTask(new Runnable() {
			public void run() {
				calledBack[0] = true;
			}
		});
		// Runs the main looper and the AsyncTask pool until quiet, so the callback has had its
		// chance to run.
		AppIdle.settle();
		assertTrue(calledBack[0]);
	}

	@Test
	public void anEventReadFromAParcelCanBeStoredAgain() throws Exception {
		DatabaseHelper helper = app.getDatabaseHelper();
		Profile profile = helper.addProfile("Anna", 1);
		helper.populateDatabaseTask.get();
		ScheduleDay day = helper.getScheduleDay(profile.getScheduleWeek().activeScheduleId);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(helper.createExerciseEvent(profile, day), 0);
		// Rewinding to 0 is needed before reading what was just written.
		parcel.setDataPosition(0);
		ExerciseEvent copy = parcel.readParcelable(ExerciseEvent.class.getClassLoader());
		copy.stopEvent();
		helper.updateExerciseEvent(copy);
		// The copy keeps the row id, so the update reaches the stored row and stores the stop
		// time.
		assertTrue(helper.getExerciseEvent(copy.id).isEnded());
	}

	@Test
	public void upgradeFromVersion35KeepsDataAndTimesCardio() throws Exception {
		// A version 35 file is written by hand before the helper first opens the database, so
		// opening it runs the upgrade from 35.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("gymtracker_sql.db"), null);
		String[] schema35 = {
			"CREATE TABLE `profile` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` VARCHAR, `ongoingEvent_id` INTEGER, `mostRecentFinishedEvent_id` INTEGER, `schedule_id` INTEGER)",
			"CREATE TABLE `scheduleweek` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `activeScheduleId` INTEGER)",
			"CREATE TABLE `scheduleday` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `parent_id` INTEGER, `nameNumber` INTEGER NOT NULL)",
			"CREATE TABLE `exercisetemplate` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` VARCHAR, `profile_id` INTEGER NOT NULL, `scheduleDay_id` INTEGER, `idOfTheScheduleExercise` INTEGER, `index` INTEGER NOT NULL, `musicURI` VARCHAR)",
			"CREATE TABLE `exerciseevent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `currentExerciseTemplate_id` INTEGER, `schedule_id` INTEGER NOT NULL, `parent_id` INTEGER NOT NULL, `timeStart` BIGINT, `timeStop` BIGINT)",
			"CREATE TABLE `exercise` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `exerciseTemplate_id` INTEGER, `parentEvent_id` INTEGER NOT NULL, `index` INTEGER NOT NULL)",
			"CREATE TABLE `exerciseset` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `numberOfReps` INTEGER, `weight` DOUBLE PRECISION, `parent_id` INTEGER)",
			"CREATE TABLE `exercisecategory` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` VARCHAR)",
			"INSERT INTO `scheduleweek` VALUES (1, 1)",
			"INSERT INTO `profile` VALUES (1, 'Anna', NULL, 1, 1)",
			"INSERT INTO `scheduleday` VALUES (1, 1, 1)",
			"INSERT INTO `exercisetemplate` VALUES (1, 'Bench Press', 1, 1, 0, 0, NULL)",
			"INSERT INTO `exercisetemplate` VALUES (2, 'Jump Rope', 1, 1, 0, 1, NULL)",
			"INSERT INTO `exerciseevent` VALUES (1, NULL, 1, 1, 1000, 2000)",
			"INSERT INTO `exercise` VALUES (1, 1, 1, 0)",
			"INSERT INTO `exerciseset` VALUES (1, 8, 60, 1)",
			"INSERT INTO `exerciseset` VALUES (2, 6, 70, 1)"};
		for (String sql : schema35) {
			old.execSQL(sql);
		}
		// Closed here so the helper opens the file itself.
		old.setVersion(35);
		old.close();

		DatabaseHelper helper = app.getDatabaseHelper();
		assertEquals(1, helper.getProfileDao().countOf());
		helper.populateDatabaseTask.get();
		// The v39 task runs on AsyncTask's serial executor after the population.
		FutureTask<Void> afterUpgrade = new FutureTask<Void>(new Runnable() { public void run() {} }, null);
		AsyncTask.SERIAL_EXECUTOR.execute(afterUpgrade);
		afterUpgrade.get();

		assertEquals(39, helper.getReadableDatabase().getVersion());
		assertEquals(1, helper.getScheduleDayDao().countOf());
		// Both templates of the profile survive the upgrade.
		assertEquals(2, helper.getExercises("Anna").size());
		assertEquals(1, helper.getExerciseEventDao().countOf());
		Exercise exercise = helper.getExercise(1);
		// The exercise row now holds the name of its template, "Bench Press".
		assertEquals("Bench Press", DatabaseUtils.stringForQuery(helper.getReadableDatabase(), "SELECT name FROM exercise", null));
		// Both stored sets stay attached to the exercise.
		assertEquals(2, exercise.getSets().size());
		assertEquals(6, helper.getGymColorDao().countOf());
		assertCardioSamplesTimed(helper);
	}
}
