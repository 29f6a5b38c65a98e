/*
 * Owns the app's SQLite database through ORMLite. It creates and upgrades the schema, hands out
 * lazily created DAOs, and offers create, read, update, remove and search calls for profiles,
 * weekly and daily schedules, exercise templates, events, exercises, sets, categories, colors and
 * sample templates. Much of the session work goes to a DatabaseFetcher, which caches one active
 * profile in memory; the helper forwards calls to it and feeds it new or removed rows, so
 * startLoadDatabaseTask must run before any method that dereferences databaseFetcher. Some
 * removals and updates are queued on a single-thread executor while the cache changes at once.
 * Schema creation and the version 38 upgrade start a background task that fills sample templates
 * and their categories, which waitForPopulateDatabaseTask can block on.
 */
package se.norroren.gymtracker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import se.norroren.gymtracker.data.CategoryExerciseTemplate;
import se.norroren.gymtracker.data.CategorySampleExerciseTemplate;
import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseAndSets;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.GymColor;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.SampleExerciseTemplate;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.data.ScheduleWeek;
import se.norroren.gymtracker.model.ExerciseRoutine;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = "se.norroren.gymtracker.DatabaseHelper";

	// name of the database file
	private static final String DATABASE_NAME = "gymtracker_sql.db";
	// any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 39;
	// the DAO objects we use to access the tables
	private Dao<GymColor, Integer> gymColorDao = null;
	/**
	 * Each DAO field is filled on first use by its matching get...Dao method, which callers should
	 * go through instead of reading the field. getProfile reads profileDao directly, but only
	 * after getProfileDao has set it in the same call.
	 */
	private Dao<Profile, Integer> profileDao = null;
	private Dao<ExerciseTemplate, Integer> exerciseTemplateDao = null;
	private Dao<ExerciseCategory, Integer> exerciseCategoryDao = null;
	private Dao<ScheduleWeek, Integer> scheduleWeeksDao = null;
	private Dao<ScheduleDay, Integer> scheduleDayDao = null;
	private Dao<ExerciseSet, Integer> exerciseSetDao = null;
	private Dao<ExerciseEvent, Integer> exerciseEventDao = null;
	private Dao<Exercise, Integer> exerciseDao = null;
	private Dao<SampleExerciseTemplate, Integer> sampleExerciseTemplateDao = null;
	private Dao<CategoryExerciseTemplate, Integer> categoryExerciseTemplateDao = null;
	private Dao<CategorySampleExerciseTemplate, Integer> categorySampleExerciseTemplateDao = null;

	/**
	 * Stays null until startLoadDatabaseTask or restoreInstanceState creates it through
	 * setActiveProfile. Every method that forwards to it without a null check needs it to exist;
	 * isInitStarted reports whether it does.
	 */
	DatabaseFetcher databaseFetcher = null;

	/**
	 * Each of these four prepared join queries is built on first lookup and then reused, with only
	 * its single SelectArg rebound per call through setArgumentHolderValue(0, ...).
	 */
	private PreparedQuery<ExerciseCategory> categoriesForExerciseTemplateQuery = null;
	private PreparedQuery<ExerciseCategory> categoriesForSampleExerciseTemplateQuery = null;
	private PreparedQuery<ExerciseTemplate> exerciseTemplatesForCategoryQuery = null;

	private PreparedQuery<SampleExerciseTemplate> sampleExerciseTemplatesForCategoryQuery = null;
    /**
     * Static, so every helper instance shares it and the most recently constructed helper's
     * context wins; logging and the color names read it.
     */
    static Context context;

	/**
	 * Holds the most recently started population task, so waitForPopulateDatabaseTask can block on
	 * it; it is null until createAllTables or the version 38 upgrade starts one.
	 */
	PopulateDatabaseTask populateDatabaseTask;

	/**
	 * Passing DATABASE_VERSION to the open helper is what makes the framework call onCreate for a
	 * new file or onUpgrade when a stored file has an older version.
	 */
	public DatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		DatabaseHelper.context = context;
	}

	/**
	 * Inserts the six built-in colors, each named from a string resource and paired with an
	 * android.graphics.Color constant. Each insert has its own try, so a failure only skips that
	 * color. It uses plain create, so each call adds six new rows.
	 */
	private void addGlobalColors() {
		GymColor colors[] = new GymColor[6];
		colors[0] = new GymColor(context.getResources().getString(R.string.transparent_color), Color.TRANSPARENT);
		colors[1] = new GymColor(context.getResources().getString(R.string.red_color), Color.RED);
		colors[2] = new GymColor(context.getResources().getString(R.string.blue_color), Color.BLUE);
		colors[3] = new GymColor(context.getResources().getString(R.string.green_color), Color.GREEN);
		colors[4] = new GymColor(context.getResources().getString(R.string.yellow_color), Color.YELLOW);
		colors[5] = new GymColor(context.getResources().getString(R.string.magenta_color), Color.MAGENTA);
		for (int i = 0; i < colors.length; i++) {
			GymColor color = colors[i];
			try {
				getGymColorDao().create(color);
			} catch (SQLException e) {
				logException(e, "db");
			}
		}
	}

	/**
	 * Each table is created only when its DAO reports it missing, so this can run on a partly
	 * populated database. After the tables exist it inserts the built-in colors and starts the
	 * sample population task; both onCreate and factoryResetDB reach this method.
	 */
	private void createAllTables(final ConnectionSource connectionSource) throws SQLException {
		if (!getGymColorDao().isTableExists()) { createTableIfNotExists(connectionSource, GymColor.class); }
		if (!getProfileDao().isTableExists()) { createTableIfNotExists(connectionSource, Profile.class); }
		if (!getExerciseTemplateDao().isTableExists()) { createTableIfNotExists(connectionSource, ExerciseTemplate.class); }
		if (!getExerciseDao().isTableExists()) { createTableIfNotExists(connectionSource, Exercise.class); }
		if (!getExerciseCategoryDao().isTableExists()) { createTableIfNotExists(connectionSource, ExerciseCategory.class); }
		if (!getScheduleWeeksDao().isTableExists()) { createTableIfNotExists(connectionSource, ScheduleWeek.class); }
		if (!getScheduleDayDao().isTableExists()) { createTableIfNotExists(connectionSource, ScheduleDay.class); }
		if (!getExerciseSetDao().isTableExists()) { createTableIfNotExists(connectionSource, ExerciseSet.class); }
		if (!getExerciseEventDao().isTableExists()) { createTableIfNotExists(connectionSource, ExerciseEvent.class); }
		if (!getSampleExerciseTemplateDao().isTableExists()) { createTableIfNotExists(connectionSource, SampleExerciseTemplate.class); }
		if (!getCategoryExerciseTemplateDao().isTableExists()) { createTableIfNotExists(connectionSource, CategoryExerciseTemplate.class); }
		if (!getCategorySampleExerciseTemplateDao().isTableExists()) { createTableIfNotExists(connectionSource, CategorySampleExerciseTemplate.class); }
		// Colors and samples are added only after every table exists, because the population task
		// writes to the category, sample and join tables.
		addGlobalColors();
		startPopulateDatabaseWithSampleExercisesTask();
	}

	/**
	 * Builds the join row that links one sample template to one category and stores it with
	 * createIfNotExists. On a failed insert the error is logged and the unsaved join object is
	 * still returned.
	 */
	private CategorySampleExerciseTemplate createCategorySampleExerciseTemplate(final ExerciseCategory category, final SampleExerciseTemplate sampleExerciseTemplate) {
		CategorySampleExerciseTemplate categorySampleExerciseTemplate = new CategorySampleExerciseTemplate(sampleExerciseTemplate, category);
		try {
			getCategorySampleExerciseTemplateDao().createIfNotExists(categorySampleExerciseTemplate);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return categorySampleExerciseTemplate;
	}

	/**
	 * Gives the example profile a history of 24 Deadlift workouts on day schedule 1. For each date
	 * it creates an event, sets its start to that date and its stop 5000 ms later, then copies the
	 * Deadlift template into the event and attaches four sets.
	 */
	private void createExampleEvents(final Profile parentofEvents, final ScheduleDay activeDaySchedule,
				final HashMap<String, ExerciseTemplate> allExercisesByName) {
		// Deadlift
		ExerciseTemplate deadlift = allExercisesByName.get("Deadlift");
		String[] dates = {"2013-08-06", "2013-08-10",
		    "2013-08-15", "2013-08-19", "2013-08-24", "2013-08-28",
		    "2013-09-02", "2013-09-07", "2013-09-12", "2013-09-16",
		    "2013-09-21", "2013-09-26",
		    "2013-10-01", "2013-10-06", "2013-10-11", "2013-10-16",
		    "2013-10-20", "2013-10-25",
		    "2013-11-01", "2013-11-05", "2013-11-10", "2013-11-14",
		    "2013-11-19", "2013-11-23"};
		// The arrays are read in parallel by date index: set n of date i takes setReps n [i] with
		// the weight from the array one number higher. For i = 0 the four sets are 8x130, 8x160,
		// 8x160 and 8x160; for i = 23 they are 8x180, 8x220, 7x210 and 7x200.
		Integer[] setReps1 = {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
		    8, 8, 8, 8, 8, 8, 8, 8, 8};
		Integer[] setReps2 = {8, 8, 8, 7, 6, 7, 8, 8, 7, 8, 7, 7, 8, 8, 7,
		    8, 7, 7, 7, 8, 8, 7, 7, 8};
		Integer[] setReps3 = {8, 8, 7, 6, 6, 7, 7, 6, 8, 8, 7, 7, 7, 7, 7,
		    8, 7, 7, 7, 8, 8, 7, 7, 7};
		Integer[] setReps4 = {8, 8, 7, 7, 7, 6, 6, 6, 7, 8, 6, 7, 7, 6, 6,
		    7, 7, 7, 7, 7, 7, 7, 6, 7};
		Integer[] setWeight2 = {130, 130, 150, 150, 170, 170, 170, 170, 170,
		    170, 170, 170, 170, 170, 180, 180, 180, 180, 180, 180, 180, 180,
		    180, 180};
		Integer[] setWeight3 = {160, 160, 170, 170, 180, 180, 190, 200, 190,
		    200, 200, 200, 210, 210, 210, 210, 210, 210, 210, 210, 220, 210,
		    220, 220};
		Integer[] setWeight4 = {160, 160, 160, 170, 180, 180, 190, 200, 200,
		    190, 190, 190, 200, 210, 210, 200, 200, 200, 200, 200, 200, 200,
		    210, 210};
		Integer[] setWeight5 = {160, 160, 160, 160, 160, 170, 170, 180, 180,
		    180, 180, 180, 180, 180, 190, 190, 190, 190, 190, 190, 200, 200,
		    200, 200};
		// The loop bound of 24 matches the length of every date, reps and weight array above, so
		// each index reads a value from all of them.
		ExerciseEvent[] events = new ExerciseEvent[24];
		for (int iDate = 0; iDate < 24; iDate++) {
			events[iDate] = createExerciseEvent(parentofEvents, activeDaySchedule);
			Date date;
			try {
				// SimpleDateFormat parses "yyyy-MM-dd" to midnight in the device's default time
				// zone. If parsing fails the event keeps its initial times and is not updated, but
				// the exercise and its sets are still added.
				date = (new SimpleDateFormat("yyyy-MM-dd")).parse(dates[iDate]);
				events[iDate].setTimeStart(date.getTime());
				// stopEventDebug sets an explicit stop time, so each example event counts as
				// finished; it runs 5000 ms.
				events[iDate].stopEventDebug(date.getTime() + 5000);
				updateExerciseEvent(events[iDate]);
			} catch (ParseException e) {
				logException(e, "db");
			}
			// copyExerciseToEvent creates a new Exercise row for this event from the template; the
			// four sets below are then copied onto that new row.
			Exercise copy = copyExerciseToEvent(deadlift, events[iDate]);
			copyExerciseSetToExercise(new ExerciseSet(setReps1[iDate], setWeight2[iDate],
		        copy), copy);
			copyExerciseSetToExercise(new ExerciseSet(setReps2[iDate], setWeight3[iDate],
		        copy), copy);
			copyExerciseSetToExercise(new ExerciseSet(setReps3[iDate], setWeight4[iDate],
		        copy), copy);
			copyExerciseSetToExercise(new ExerciseSet(setReps4[iDate], setWeight5[iDate],
		        copy), copy);
		}
	}

	/**
	 * Gives every example template a random rest between 20 and 99: nextInt(80) yields 0 to 79 and
	 * the code adds 20. Each template is written back at once with updateExerciseTemplate.
	 */
	private void createExampleRestTimes(final HashMap<String, ExerciseTemplate> allExercisesByName) {
		Random rn = new Random();
		for (ExerciseTemplate eT : allExercisesByName.values()) {
			eT.setRest(rn.nextInt(80) + 20);
			updateExerciseTemplate(eT);
		}
	}

	private void createExercise(final Exercise exercise) throws SQLException {
		getExerciseDao().create(exercise);
	}

	/**
	 * Generates iEvents synthetic events for the given profile and day, starting on 2001-01-01.
	 * Each event gets up to eight templates from the map, each with four random sets, and the next
	 * event's date lies 1 to 10 days later.
	 */
	public void createManyEvents(final int iEvents, final Profile parentofEvents, final ScheduleDay activeDaySchedule,
				final HashMap<String, ExerciseTemplate> allExercisesByName) {
		Date date = new Date();
		try {
			// If the fixed start date fails to parse, the current time set above is used as the
			// first event date instead.
			date = (new SimpleDateFormat("yyyy-MM-dd")).parse("2001-01-01");
		} catch (ParseException e) {
			logException(e, "db");
		}
		Random rn = new Random();
		// For each event the start and stop times are fixed and saved before exercises are added,
		// with the stop 5000 ms after the start.
		for (int iEvent = 0; iEvent < iEvents; iEvent++) {
			ExerciseEvent event = createExerciseEvent(parentofEvents, activeDaySchedule);
			event.setTimeStart(date.getTime());
			event.stopEventDebug(date.getTime() + 5000);
			updateExerciseEvent(event);
			int iCount = 0;
			// HashMap order decides which templates are used, so with more than eight templates
			// the chosen eight are not predictable by name. The counter stops the loop after the
			// eighth template; a map with fewer than eight entries is simply used in full.
			for (ExerciseTemplate template: allExercisesByName.values()) {
				Exercise copy = copyExerciseToEvent(template, event);
				copyExerciseSetToExercise(new ExerciseSet(getRandomNumberOfReps(rn), getRandomWeight(rn),
		        copy), copy);
				copyExerciseSetToExercise(new ExerciseSet(getRandomNumberOfReps(rn), getRandomWeight(rn),
		        copy), copy);
				copyExerciseSetToExercise(new ExerciseSet(getRandomNumberOfReps(rn), getRandomWeight(rn),
		        copy), copy);
				copyExerciseSetToExercise(new ExerciseSet(getRandomNumberOfReps(rn), getRandomWeight(rn),
		        copy), copy);
				if (++iCount == 8) {
					break;
				}
			}
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// The rep generator is reused as a day step, so consecutive events are 1 to 10 days
			// apart; for example a draw of 3 moves 2001-01-01 to 2001-01-04.
			c.add(Calendar.DATE, getRandomNumberOfReps(rn));
			date = c.getTime();
		}
	}

	/**
	 * Creates a profile row without creating or touching a DatabaseFetcher, for use where the
	 * cache must stay out of it. It returns null when the insert fails.
	 */
	private Profile createProfileDBOnly(String profileName) {
		Profile activeProfile = null;
		try {
			activeProfile = new Profile(profileName, this);
			getProfileDao().create(activeProfile);
		} catch (SQLException e) {
			logException(e, "db");
			activeProfile = null;
		}
		return activeProfile;
	}

	/**
	 * Stores one sample template with its exercise type, then links it to every category in the
	 * list. A category whose id is 0 is replaced through createExerciseCategory, which reuses an
	 * existing row with that name or inserts one.
	 */
	private void createSampleExerciseTemplate(final String exerciseName, final List<ExerciseCategory> exerciseCategories,
	            byte typeOfExercise) {
		SampleExerciseTemplate sampleExerciseTemplate = new SampleExerciseTemplate(exerciseName);
		sampleExerciseTemplate.setTypeOfExercise(typeOfExercise);
		try {
			getSampleExerciseTemplateDao().createIfNotExists(sampleExerciseTemplate);
		} catch (SQLException e) {
			logException(e, "db");
		}
		for (ExerciseCategory category : exerciseCategories) {
		    // The replacement category is assigned only to the loop variable, so the caller's list
		    // keeps the original object; a later template that shares the list repeats the name
		    // lookup, and that lookup keeps one category row per name.
		    if (category.getId() == 0) {
		    	category = createExerciseCategory(category.getName());
		    }
		    createCategorySampleExerciseTemplate(category, sampleExerciseTemplate);
		}
	}

	 /**
	  * Wraps ORMLite's createTableIfNotExists so every table creation in this class goes through
	  * one call that also accepts a table that already exists.
	  */
	 private <T> void createTableIfNotExists(final ConnectionSource connectionSource, Class<T> cls) throws SQLException {
		 TableUtils.createTableIfNotExists(connectionSource, cls);
	 }

	/**
	 * Drops all twelve entity tables. The true argument tells ORMLite to ignore errors, so a table
	 * that is already missing does not stop the remaining drops.
	 */
	private void dropAllTables(final ConnectionSource connectionSource) throws SQLException {
		TableUtils.dropTable(connectionSource, Profile.class, true);
		TableUtils.dropTable(connectionSource, ScheduleWeek.class, true);
		TableUtils.dropTable(connectionSource, ScheduleDay.class, true);
		TableUtils.dropTable(connectionSource, ExerciseTemplate.class, true);
		TableUtils.dropTable(connectionSource, Exercise.class, true);
		TableUtils.dropTable(connectionSource, ExerciseCategory.class, true);
		TableUtils.dropTable(connectionSource, ExerciseSet.class, true);
		TableUtils.dropTable(connectionSource, ExerciseEvent.class, true);
		TableUtils.dropTable(connectionSource, GymColor.class, true);
		TableUtils.dropTable(connectionSource, SampleExerciseTemplate.class, true);
		TableUtils.dropTable(connectionSource, CategoryExerciseTemplate.class, true);
		TableUtils.dropTable(connectionSource, CategorySampleExerciseTemplate.class, true);
	}

	/**
	 * Returns the context stored by the most recently constructed helper; it is null before any
	 * helper is constructed.
	 */
	public static Context getContext() {
	    return context;
	}

	/**
	 * Returns 1 to 10: nextInt(10) gives 0 to 9 and one is added. createManyEvents also uses it as
	 * a day step.
	 */
	private int getRandomNumberOfReps(Random rn) {
		return rn.nextInt(10) + 1;
	}

	/**
	 * Returns a whole number from 1 to 50 as a double, for example a draw of 49 gives 50.0.
	 */
	private double getRandomWeight(Random rn) {
		return rn.nextInt(50) + 1;
	}

	/**
	 * Sends the exception both to AndroidHelper's reporting and to logcat under TAG, so each
	 * caught error is recorded in both places.
	 */
	final void logException(final Exception exception, final String message) {
		AndroidHelper.logException(exception, message, context);
	    Log.e(TAG, message, exception);
	}

	/**
	 * Same dual reporting as logException, for problems that carry no exception.
	 */
	final void logProblem(final String message) {
		AndroidHelper.logProblem(message, context);
	    Log.e(TAG, message);
	}

	/**
	 * Builds a query for the categories of one exercise template. The inner query selects
	 * exercisecategory_id from join rows whose exercisetemplate_id equals the bound argument; the
	 * outer query keeps categories whose id is in that set.
	 */
	private PreparedQuery<ExerciseCategory> makeCategoriesForExerciseTemplateQuery() throws SQLException {
		final QueryBuilder<CategoryExerciseTemplate, Integer> join = getCategoryExerciseTemplateDao().queryBuilder();
		join.selectColumns("exercisecategory_id"); // select just the category id column
		final SelectArg selectArg = new SelectArg(); // inner query uses select-arg
		// The SelectArg is the query's only argument, which is why the lookup methods bind the
		// template or category at index 0 before each run.
		join.where().eq("exercisetemplate_id", selectArg);
		// the outer query matches its 'id' field against the inner query
		final QueryBuilder<ExerciseCategory, Integer> categoriesForExerciseTemplateqb = getExerciseCategoryDao().queryBuilder();
		categoriesForExerciseTemplateqb.where().in("id", join);
		return categoriesForExerciseTemplateqb.prepare();
	}

	/**
	 * Same two-level shape as the exercise-template query, but it reads the sample join table and
	 * matches on sampleexercisetemplate_id.
	 */
	private PreparedQuery<ExerciseCategory> makeCategoriesForSampleExerciseTemplateQuery() throws SQLException {
		final QueryBuilder<CategorySampleExerciseTemplate, Integer> join = getCategorySampleExerciseTemplateDao().queryBuilder();
		join.selectColumns("exercisecategory_id"); // select just the category id column
		final SelectArg selectArg = new SelectArg(); // inner query uses select-arg
		join.where().eq("sampleexercisetemplate_id", selectArg);
		// the outer query matches its 'id' field against the inner query
		final QueryBuilder<ExerciseCategory, Integer> categoriesForSampleExerciseTemplateqb = getExerciseCategoryDao().queryBuilder();
		categoriesForSampleExerciseTemplateqb.where().in("id", join);
		return categoriesForSampleExerciseTemplateqb.prepare();
	}

	/**
	 * Inverse of the category lookup: the inner query picks exercisetemplate_id values for the
	 * bound category, and the outer query returns the templates with those ids.
	 */
	private PreparedQuery<ExerciseTemplate> makeExerciseTemplatesForCategoryQuery() throws SQLException {
		final QueryBuilder<CategoryExerciseTemplate, Integer> join = getCategoryExerciseTemplateDao().queryBuilder();
		join.selectColumns("exercisetemplate_id"); // select just the template id column
		final SelectArg selectArg = new SelectArg();// inner query uses select-arg
		join.where().eq("exercisecategory_id", selectArg);
		// the outer query matches its 'id' field against the inner query
		final QueryBuilder<ExerciseTemplate, Integer> queryBuilder = getExerciseTemplateDao().queryBuilder();
		queryBuilder.where().in("id", join);
		return queryBuilder.prepare();
	}

	/**
	 * Returns the sample templates linked to the bound category through the sample join table.
	 */
	private PreparedQuery<SampleExerciseTemplate> makeSampleExerciseTemplatesForCategoryQuery() throws SQLException {
		final QueryBuilder<CategorySampleExerciseTemplate, Integer> join = getCategorySampleExerciseTemplateDao().queryBuilder();
		join.selectColumns("sampleexercisetemplate_id"); // select just the sample template id column
		final SelectArg selectArg = new SelectArg();// inner query uses select-arg
		join.where().eq("exercisecategory_id", selectArg);
		// the outer query matches its 'id' field against the inner query
		final QueryBuilder<SampleExerciseTemplate, Integer> queryBuilder = getSampleExerciseTemplateDao().queryBuilder();
		queryBuilder.where().in("id", join);
		return queryBuilder.prepare();
	}

	/**
	 * Fills the sample catalog: 46 weight-exercise names across ten categories and six cardio
	 * names in Cardio. Category objects are built unsaved and get stored on first use by
	 * createSampleExerciseTemplate. Names sit in TreeMaps, so templates are created in
	 * alphabetical order within each group.
	 */
	final void populateSampleExerciseTemplates() {
		ExerciseCategory categoryChest = new ExerciseCategory("Chest");
		ExerciseCategory categoryBack = new ExerciseCategory("Back");
		ExerciseCategory categoryShoulder = new ExerciseCategory("Shoulder");
		ExerciseCategory categoryTriceps = new ExerciseCategory("Triceps");
		ExerciseCategory categoryBiceps = new ExerciseCategory("Biceps");
		ExerciseCategory categoryForearms = new ExerciseCategory("Forearms");
		ExerciseCategory categoryAbs = new ExerciseCategory("Abs");
		ExerciseCategory categoryHips = new ExerciseCategory("Hips");
		ExerciseCategory categoryThighs = new ExerciseCategory("Thighs");
		ExerciseCategory categoryCalves = new ExerciseCategory("Calves");
		ExerciseCategory categoryCardio = new ExerciseCategory("Cardio");
		// One list object is shared by every name in a group, so all those names get the same
		// categories; the lists are only read afterwards.
		TreeMap<String, List<ExerciseCategory>> catExerciseTemplateNames = new TreeMap<String, List<ExerciseCategory>>();
		// Chest ////////////////////////////////////////////////////////////////////////////////
		List<ExerciseCategory> chestCategories = new ArrayList<ExerciseCategory>();
		chestCategories.add(categoryChest);
		catExerciseTemplateNames.put("Bench Press", chestCategories);
		catExerciseTemplateNames.put("Chest Dip", chestCategories);
		catExerciseTemplateNames.put("Barbell Bench Press", chestCategories);
		catExerciseTemplateNames.put("Cable Decline Fly", chestCategories);
		catExerciseTemplateNames.put("Smith Decline Bench Press", chestCategories);
		catExerciseTemplateNames.put("Butterfly", chestCategories);
		catExerciseTemplateNames.put("Cable Incline Press", chestCategories);
		catExerciseTemplateNames.put("Inclined bench Press (30\u00b0)", chestCategories);
		// Back /////////////////////////////////////////////////////////////////////////////////
		List<ExerciseCategory> backCategories = new ArrayList<ExerciseCategory>();
		backCategories.add(categoryBack);
		catExerciseTemplateNames.put("Barbell Bent Over Row", backCategories);
		catExerciseTemplateNames.put("T Bar Row", backCategories);
		catExerciseTemplateNames.put("Chin Up", backCategories);
		catExerciseTemplateNames.put("Dumbbell One Arm Row", backCategories);
		catExerciseTemplateNames.put("V-Bar Pulldown", backCategories);
		catExerciseTemplateNames.put("Wide Grip Lat Pulldown", backCategories);
		// Shoulders ////////////////////////////////////////////////////////////////////////////
		List<ExerciseCategory> shoulderCategories = new ArrayList<ExerciseCategory>();
		shoulderCategories.add(categoryShoulder);
		catExerciseTemplateNames.put("Military Press", shoulderCategories);
		catExerciseTemplateNames.put("Shoulder Press", shoulderCategories);
		catExerciseTemplateNames.put("Behind Neck Press", shoulderCategories);
		catExerciseTemplateNames.put("Alternating Deltoid Raise", shoulderCategories);
		catExerciseTemplateNames.put("Barbell Shrug", shoulderCategories);

		// Shoulder/Back ///////////////////////////////////////////////////////////////////////
		List<ExerciseCategory> shoulderBackCategories = new ArrayList<ExerciseCategory>();
		// Pull Ups is the only name here with two categories. Later mixed lists give Deadlift
		// three (Back, Abs, Hips) and Squats two (Back, Hips).
		shoulderBackCategories.add(categoryShoulder);
		shoulderBackCategories.add(categoryBack);
		catExerciseTemplateNames.put("Pull Ups", shoulderBackCategories);

		// Triceps ///////////////////////////////////////////////////////////////////////////////
		List<ExerciseCategory> tricepsCategories = new ArrayList<ExerciseCategory>();
		tricepsCategories.add(categoryTriceps);
		catExerciseTemplateNames.put("Triceps Dips", tricepsCategories);
		catExerciseTemplateNames.put("Bench Dip", tricepsCategories);
		catExerciseTemplateNames.put("Triceps Rope Push Down", tricepsCategories);
		catExerciseTemplateNames.put("Cable Rope Overhead Triceps Extension", tricepsCategories);
		catExerciseTemplateNames.put("Cable Tricep Kickback", tricepsCategories);

		// Biceps ////////////////////////////////////////////////////////////////////////////////
		List<ExerciseCategory> bicepsCategories = new ArrayList<ExerciseCategory>();
		bicepsCategories.add(categoryBiceps);
		catExerciseTemplateNames.put("Cable Curl", bicepsCategories);
		catExerciseTemplateNames.put("Dumbbell Curl", bicepsCategories);
		catExerciseTemplateNames.put("Underhand Chin-up", bicepsCategories);
		catExerciseTemplateNames.put("Barbell Preacher Curl", bicepsCategories);
		catExerciseTemplateNames.put("Cable Concentration Curl", bicepsCategories);
		catExerciseTemplateNames.put("Hammer Curl", bicepsCategories);

		//  ForeArms /////////////////////////////////////////////////////////////////////////////
		List<ExerciseCategory> forearmsCategories = new ArrayList<ExerciseCategory>();
		forearmsCategories.add(categoryForearms);
		catExerciseTemplateNames.put("Barbell Reverse Curl", forearmsCategories);
		catExerciseTemplateNames.put("Cable Hammer Curl", forearmsCategories);
		catExerciseTemplateNames.put("Dumbbell Wrist Curl", forearmsCategories);
		catExerciseTemplateNames.put("Reverse Wrist Curl", forearmsCategories);
		catExerciseTemplateNames.put("Seated Palms Down Wrist Curl", forearmsCategories);

		// Abs //////////////////////////////////////////////////////////////////////////////////
		List<ExerciseCategory> absCategories = new ArrayList<ExerciseCategory>();
		absCategories.add(categoryAbs);
		catExerciseTemplateNames.put("Sit-up", absCategories);
		catExerciseTemplateNames.put("V-up", absCategories);
		catExerciseTemplateNames.put("Jack-knife Sit-up", absCategories);
		catExerciseTemplateNames.put("Twisting Sit-up", absCategories);

		// Hips //////////////////////////////////////////////////////////////////////////////////
		List<ExerciseCategory> deadliftCategories = new ArrayList<ExerciseCategory>();
		// Hips is used only through these two mixed lists, so its category row is first stored
		// when Deadlift is processed.
		deadliftCategories.add(categoryBack);
		deadliftCategories.add(categoryAbs);
		deadliftCategories.add(categoryHips);
		catExerciseTemplateNames.put("Deadlift", deadliftCategories);
		List<ExerciseCategory> squatsCategories = new ArrayList<ExerciseCategory>();
		squatsCategories.add(categoryBack);
		squatsCategories.add(categoryHips);
		catExerciseTemplateNames.put("Squats", squatsCategories);

		// Thighs ///////////////////////////////////////////////////////////////////////////////
		List<ExerciseCategory> thighsCategories = new ArrayList<ExerciseCategory>();
		thighsCategories.add(categoryThighs);
		catExerciseTemplateNames.put("Leg Press", thighsCategories);
		catExerciseTemplateNames.put("Walking Lunge", thighsCategories);

		// Calves ///////////////////////////////////////////////////////////////////////////////
		List<ExerciseCategory> calvesCategories = new ArrayList<ExerciseCategory>();
		calvesCategories.add(categoryCalves);
		catExerciseTemplateNames.put("Lying Calf Press", calvesCategories);
		catExerciseTemplateNames.put("Smith Machine Calf Raise", calvesCategories);

		// Create SampleExerciseTemplates ///////////////////////////////////////////////////////
		for (Map.Entry<String, List<ExerciseCategory>> templateNameAndCatstring : catExerciseTemplateNames.entrySet()) {
			// Every name in the first map is stored as a weight exercise; the cardio names below
			// get the time type in a separate pass.
			createSampleExerciseTemplate(templateNameAndCatstring.getKey(), templateNameAndCatstring.getValue(), ExerciseTemplate.WEIGHT_EXERCISE_TYPE);
		}

		// Cardio ///////////////////////////////////////////////////////////////////////////////
		TreeMap<String, List<ExerciseCategory>> catCardioExerciseTemplateNames = new TreeMap<String, List<ExerciseCategory>>();
		// Cardio names use the shared public constants, so other code can look these samples up by
		// the same strings.
		List<ExerciseCategory> cardioCategories = new ArrayList<ExerciseCategory>();
		cardioCategories.add(categoryCardio);
		catCardioExerciseTemplateNames.put(JUMP_ROPE, cardioCategories);
		catCardioExerciseTemplateNames.put(RUNNING_TREADMILL, cardioCategories);
		catCardioExerciseTemplateNames.put(STEP_MACHINE, cardioCategories);
		catCardioExerciseTemplateNames.put(CROSS_TRAINER, cardioCategories);
		catCardioExerciseTemplateNames.put(BURPEE, cardioCategories);
		catCardioExerciseTemplateNames.put(JUMPING_JACK, cardioCategories);

		// Create cardio SExerciseTemplates /////////////////////////////////////////////////////
		for (Map.Entry<String, List<ExerciseCategory>> templateNameAndCatstring : catCardioExerciseTemplateNames.entrySet()) {
			// Cardio entries differ from the others only in being stored with TIME_EXERCISE_TYPE.
			createSampleExerciseTemplate(templateNameAndCatstring.getKey(), templateNameAndCatstring.getValue(), ExerciseTemplate.TIME_EXERCISE_TYPE);
		}
	}

	/**
	 * Deletes one event with its exercises and their sets straight from the tables, leaving the
	 * DatabaseFetcher cache untouched. Within each exercise the sets go before the exercise, and
	 * the event goes only after all of its exercises.
	 */
	final void removeExerciseEventOnlyDB(ExerciseEvent lastEvent) {
		try {
			// The refresh reloads the event from its row so its exercises collection reflects what
			// is stored before it is iterated.
			getExerciseEventDao().refresh(lastEvent);
			if (lastEvent.getExercises() != null && !lastEvent.getExercises().isEmpty()) {
				CloseableIterator<Exercise> iterator = lastEvent.getExercises().closeableIterator();
				while (iterator.hasNext()) {
					Exercise exercise = iterator.next();
					// exercise.getSets() is the exercise's foreign collection, deleted as a batch
					// through the set DAO.
					getExerciseSetDao().delete(exercise.getSets());
					getExerciseDao().delete(exercise);
				}
				// closeQuietly releases the database cursor behind the closeable iterator once the
				// loop is done.
				iterator.closeQuietly();
			}
			getExerciseEventDao().delete(lastEvent);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	/**
	 * Removes a profile and everything under it without the cache: each event through
	 * removeExerciseEventOnlyDB, then the schedule week with its days and templates, then the
	 * profile row. The version 36 upgrade uses it to drop its placeholder profile.
	 */
	private void removeProfileAndAllChildrenDBOnly(final Profile profile) {
		refreshProfile(profile);
		CloseableIterator<ExerciseEvent> iterator = profile.getEvents().closeableIterator();
		while (iterator.hasNext()) {
			ExerciseEvent lastEvent = iterator.next();
			removeExerciseEventOnlyDB(lastEvent);
		}
		iterator.closeQuietly();
		// The week goes only after the events, and the profile only after the week, so each parent
		// row is deleted after its children.
		removeScheduleWeekOnlyDB(profile.getScheduleWeek());
		try {
			getProfileDao().delete(profile);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	/**
	 * Deletes each template of a day, refreshing it before the delete; the day row itself stays.
	 */
	private void removeScheduleDay(ScheduleDay daySchedule) {
		for(ExerciseTemplate exercise: daySchedule.getExercises()) {
			try {
				getExerciseTemplateDao().refresh(exercise);
				getExerciseTemplateDao().delete(exercise);
			} catch (SQLException e) {
				logException(e, "db");
			}
		}
	}

	/**
	 * Each template and day is deleted in its own try, so one failed delete is logged and the rest
	 * still run; the week row is deleted last.
	 */
	private void removeScheduleWeekOnlyDB(final ScheduleWeek scheduleWeek) {
		refreshScheduleWeek(scheduleWeek);
		for(ScheduleDay daySchedule: scheduleWeek.getSchedules()) {
			for(ExerciseTemplate exercise: daySchedule.getExercises()) {
				try {
					getExerciseTemplateDao().refresh(exercise);
					getExerciseTemplateDao().delete(exercise);
				} catch (SQLException e) {
					logException(e, "db");
				}
			}
			try {
				getScheduleDayDao().delete(daySchedule);
			} catch (SQLException e) {
				logException(e, "db");
			}
		}
		try {
			getScheduleWeeksDao().delete(scheduleWeek);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	/**
	 * Makes a new DatabaseFetcher when none exists, when the name is null, or when the name
	 * differs from the current fetcher's active profile. If the constructor throws, the old
	 * fetcher stays in place.
	 */
	private void setActiveProfile(final String activeProfileName) {
		// The null checks come first in the condition, so getNameOfActiveProfile is only called on
		// an existing fetcher with a non-null name to compare.
		if (databaseFetcher == null || activeProfileName == null || !databaseFetcher.getNameOfActiveProfile().equals(activeProfileName)) {
			try {
				databaseFetcher = new DatabaseFetcher(this, activeProfileName);
			} catch (SQLException e) {
				logException(e, "db");
			}
		}
	}

	/**
	 * Replacing the field means a second call leaves only the newer task reachable through
	 * waitForPopulateDatabaseTask.
	 */
	private void startPopulateDatabaseWithSampleExercisesTask() {
		populateDatabaseTask = new PopulateDatabaseTask(this);
		populateDatabaseTask.execute();
	}

	/**
	 * UpgradeToV39Task waits itself for any sample population started earlier in the same upgrade,
	 * so the two never run side by side. The upgrade does not wait for either: both need the
	 * database that onUpgrade holds until it returns.
	 */
	private void startUpgradeToV39Task() {
		new UpgradeToV39TaskStarter(this).run();
	}

	final void updateSampleExerciseTemplate(final SampleExerciseTemplate sampleExerciseTemplate) {
		try {
			getSampleExerciseTemplateDao().update(sampleExerciseTemplate);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	/**
	 * Adds the name column to exercise and fills it for every stored exercise from its template's
	 * name. An exercise without a template is pointed at a temporary placeholder template on day 1
	 * of a placeholder profile and named "Exercise Removed".
	 */
	private void upgradeToVersion36(final int oldVersion) {
	    if (oldVersion < 36) {
		    try {
			    // A failed ALTER TABLE is logged and the data pass still runs.
			    getExerciseDao().executeRaw("ALTER TABLE `exercise` ADD COLUMN name VARCHAR;");
		    } catch (SQLException e) {
			    logException(e, "alter table... upgrade from " + oldVersion + " to 36");
			}
		    // Add placeholder for Exercises with missing Exercisetemplates (if any).
		    Profile placeholderProfile = createProfileDBOnly("placeholder");
		    // Both the placeholder day and template are made with the DBOnly variants, so the
		    // cache is not involved during the upgrade.
		    ExerciseTemplate placeholderET = createExerciseTemplateDBOnly("placeholder", placeholderProfile, 
		                createDayScheduleDBOnly(placeholderProfile.getScheduleWeek(), 1), 0, null);
	        try {
	    	    List<Exercise> exercises = getExerciseDao().queryForAll();
	            for (Exercise exercise : exercises) {
	                ExerciseTemplate exerciseTemplate = exercise.getExerciseTemplate();
	                // The template is read through the exercise's foreign field; a null value is
	                // what marks an exercise whose template row is gone.
	                if (exerciseTemplate == null) {
	                    exercise.setExerciseTemplate(placeholderET);
	                    exercise.setName("Exercise Removed");
	                } else {
	                    exercise.setName(exerciseTemplate.getName());
	                }
	                getExerciseDao().update(exercise);
	            }
	        } catch (SQLException e) {
	            logException(e, "upgrade from " + oldVersion + " to 36");
	        }
	        // After every exercise has been rewritten, the placeholder profile is removed together
	        // with its events, schedule week, days and templates.
	        removeProfileAndAllChildrenDBOnly(placeholderProfile);
	    }
	}

	/**
	 * Ensures the color table exists, adds the color_id and rest columns to exercisetemplate, then
	 * inserts the built-in colors. It uses the helper's own connectionSource field, because it
	 * receives none as a parameter.
	 */
	private void upgradeToVersion37(final int oldVersion) {
	    if (oldVersion < 37) {
	    	try {
				// The color table is created only if missing, because the ALTER statements and
				// addGlobalColors below both need it.
				if (!getGymColorDao().isTableExists()) { createTableIfNotExists(connectionSource, GymColor.class); }
	    		// Add color to ExerciseTemplate.
			    getExerciseTemplateDao().executeRaw("ALTER TABLE `exercisetemplate` ADD COLUMN `color_id` INTEGER;");

			    // Add rest to ExerciseTemplate.
			    getExerciseTemplateDao().executeRaw("ALTER TABLE `exercisetemplate` ADD COLUMN `rest` INTEGER;");

	    	} catch (SQLException e) {
	    		logException(e, "alter table... upgrade from " + oldVersion + " to 37");
	    	}
	    	 // Create global colors.
	    	addGlobalColors();
		}
	}

	/**
	 * Dropping exercisecategory discards every stored category, and the table is recreated from
	 * the current ExerciseCategory class. The sample and join tables are then created, and sample
	 * templates are repopulated in the background. The V39 task waits for that population to
	 * finish.
	 */
	private void upgradeToVersion38(final int oldVersion) {
	    // Applies only to databases older than 38; a database already at 38 keeps its categories.
	    if (oldVersion < 38) {
	    	try {
				// Recreate exercisecategory table.
				TableUtils.dropTable(connectionSource, ExerciseCategory.class, true);
			    createTableIfNotExists(connectionSource, ExerciseCategory.class);
			    // Create SampleExerciseTemplate table.
			    createTableIfNotExists(connectionSource, SampleExerciseTemplate.class);
			    // Create CategoryExerciseTemplate table (Join table).
			    createTableIfNotExists(connectionSource, CategoryExerciseTemplate.class);
			    // Create CategorySampleExerciseTemplate table (Join table).
			    createTableIfNotExists(connectionSource, CategorySampleExerciseTemplate.class);
		    } catch (SQLException e) {
			    logException(e, "upgrade from " + oldVersion);
		    }
			// Populate SampleExerciseTemplate and join tables.
			startPopulateDatabaseWithSampleExercisesTask();
		}
	}

	/**
	 * Adds the time-goal and type columns to exercisetemplate and the type column to exercise,
	 * then starts the V39 task. Each ALTER group has its own try, so one failure does not skip the
	 * later ones.
	 */
	private void upgradeToVersion39(final int oldVersion) {
		if (oldVersion < 39) {
			try {
				getExerciseTemplateDao().executeRaw("ALTER TABLE `exercisetemplate` ADD COLUMN `secondsTimeGoal` INTEGER;");
				getExerciseTemplateDao().executeRaw("ALTER TABLE `exercisetemplate` ADD COLUMN `typeOfExercise` BYTE;");
			} catch (SQLException e) {
				logException(e, "alter exercisetemplate table... upgrade from " + oldVersion + " to 39");
			}
			// The sample table is altered only when coming from 38; from an older version the 38
			// step has just created it from the current SampleExerciseTemplate class in this same
			// run.
			if (oldVersion == 38) {
				try {
					getSampleExerciseTemplateDao().executeRaw("ALTER TABLE `sampleexercisetemplate` ADD COLUMN `secondsTimeGoal` INTEGER;");
					getSampleExerciseTemplateDao().executeRaw("ALTER TABLE `sampleexercisetemplate` ADD COLUMN `typeOfExercise` BYTE;");
				} catch (SQLException e) {
					logException(e, "alter sampleexercisetemplate table... upgrade from " + oldVersion + " to 39");
				}
			}
			try {
				getExerciseDao().executeRaw("ALTER TABLE `exercise` ADD COLUMN `typeOfExercise` BYTE;");
			} catch (SQLException e) {
				logException(e, "alter exercise table... upgrade from " + oldVersion + " to 39");
			}
			// Runs last in this step, after every column it may rely on has been added.
			startUpgradeToV39Task();
		}
	}

    /**
     * Shorthand for creating or fetching a profile without adding any day schedules.
     */
    public Profile addProfile(String profileName) {
		return addProfile(profileName, 0);
    }

    /**
     * Fetches the named profile or inserts a new one, then appends numberOfSchedules day schedules
     * at positions 1 to n to its week. With n = 3 the days get positions 1, 2 and 3, and the
     * week's activeScheduleId becomes the id of the position 1 day. An existing profile also gets
     * the new days.
     */
    public Profile addProfile(String profileName, int numberOfSchedules) {
    	Profile activeProfile = null;
    	try {
    		// Looking the name up first means calling addProfile twice with the same name reuses
    		// the first row instead of adding a second profile.
    		activeProfile = getProfile(profileName);
    		if (activeProfile == null) {
    			activeProfile = new Profile(profileName, this);
    			getProfileDao().create(activeProfile);
    		}
    		ScheduleWeek scheduleWeek = activeProfile.getScheduleWeek();
    		// With numberOfSchedules 0 the loop does nothing and the week's active schedule is
    		// left as it was.
    		for (int iSchedule = 0; iSchedule < numberOfSchedules; iSchedule++) {
    			ScheduleDay daySchedule = createDaySchedule(scheduleWeek, iSchedule + 1);
    			if (iSchedule == 0) {
    				// The first schedule is the active one by default.
    				scheduleWeek.activeScheduleId = daySchedule.id;
    				updateScheduleWeek(scheduleWeek);
    			}
    		}
    	} catch (SQLException e) {
    		logException(e, "db");
    	}
		return activeProfile;
    }

	/**
	 * Forwards to the fetcher, so a fetcher must already exist.
	 */
	public void changeActiveDaySchedule(ScheduleDay daySchedule) {
	    databaseFetcher.updateActiveDaySchedule(daySchedule);
	}

	/**
	 * Needs a fetcher; the change is made by DatabaseFetcher.changeActiveExerciseEvent.
	 */
	public void changeActiveExerciseEvent(ExerciseEvent lastExerciseEvent) {
		databaseFetcher.changeActiveExerciseEvent(lastExerciseEvent);
	}

	/**
	 * Fetcher tasks are stopped before the executor is shut down and waited on, for at most 5
	 * seconds. The wait's result is not checked, so close continues even if tasks remain. The DAO
	 * fields are cleared so the getters fetch new DAOs after a reopen.
	 */
	@Override
	public void close() {
		if (databaseFetcher != null) {
			databaseFetcher.stopTasks();
		}
		// Close resources:
		try {
			// Block until all tasks are completed (5 seconds max).
			executorService.shutdown();
			executorService.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logException(e, "Database executor terminated with unfinished tasks.");
		}
		gymColorDao = null;
		profileDao = null;
		exerciseTemplateDao = null;
		exerciseCategoryDao = null;
		scheduleWeeksDao = null;
		scheduleDayDao = null;
		exerciseSetDao = null;
		exerciseEventDao = null;
		exerciseDao  = null;
		sampleExerciseTemplateDao = null;
		categoryExerciseTemplateDao = null;
		categorySampleExerciseTemplateDao = null;
		super.close();
	}

	/**
	 * One worker thread runs every queued removal and update in submission order, so an update
	 * queued after a delete runs after it. After close has shut the executor down, further
	 * submissions are rejected by it.
	 */
	final ExecutorService executorService = Executors.newSingleThreadExecutor();

	/**
	 * Inserts a new set with the source's reps and weight under the target exercise and returns
	 * it; the source set is not changed. Unlike the two-argument createExerciseSet, it does not
	 * update the fetcher's maximum set count.
	 */
	ExerciseSet copyExerciseSetToExercise(final ExerciseSet exerciseSet_i, final Exercise exercise_o) {
        ExerciseSet exerciseSet_o = new ExerciseSet(exerciseSet_i.getNumberOfReps(), exerciseSet_i.getWeight(), exercise_o);
		createExerciseSet(exerciseSet_o);
		return exerciseSet_o;
	}

	/**
	 * Copies each set in list order through copyExerciseSetToExercise, so the result has one new
	 * stored set per input set, in the same order; an empty input gives an empty list.
	 */
	public ArrayList<ExerciseSet> copyExerciseSetsToExercise(final ArrayList<ExerciseSet> exerciseSets_i,
	            final Exercise exercise_o) {
		ArrayList<ExerciseSet> exerciseSets_o = new ArrayList<ExerciseSet>();
		for (ExerciseSet set_i: exerciseSets_i) {
			ExerciseSet exerciseSet_o = copyExerciseSetToExercise(set_i, exercise_o);
			exerciseSets_o.add(exerciseSet_o);
		}
		return exerciseSets_o;
	}

	/**
	 * Makes a new exercise for the target event from the source exercise's template; sets are not
	 * copied. It returns null when the source has no template, and returns the unsaved object when
	 * the insert fails.
	 */
	public Exercise copyExerciseToEvent(final Exercise exercise_i, final ExerciseEvent event_o) {
		Exercise exercise_o = null;
		try {
		    if (exercise_i.getExerciseTemplate() != null) {
		    	exercise_o = new Exercise(exercise_i.getExerciseTemplate(), event_o);
			    createExercise(exercise_o);
		    }
		} catch (SQLException e) {
			logException(e, "db");
		}
		return exercise_o;
	}

	/**
	 * Template-based variant: a null template gives null; otherwise the new exercise is built for
	 * the event and inserted.
	 */
	public Exercise copyExerciseToEvent(final ExerciseTemplate exerciseTemplate_i, final ExerciseEvent event_o) {
		Exercise exercise_o = null;
		if (exerciseTemplate_i != null) {
			try {
				exercise_o = new Exercise(exerciseTemplate_i, event_o);
				createExercise(exercise_o);
			} catch (SQLException e) {
				logException(e, "db");
			}
		}
		return exercise_o;
	}

	/**
	 * Counts days by walking the week's schedule collection and closes the iterator afterwards; a
	 * week with a null collection counts as 0.
	 */
	public int countDaysInSchedule(final ScheduleWeek schedule) {
		int iDaysInSchedule = 0;
		if (schedule.getSchedules() != null) {
			CloseableIterator<ScheduleDay> iterator = schedule.getSchedules().closeableIterator();
			while (iterator.hasNext()) {
				iterator.next();
				iDaysInSchedule++;
			}
			iterator.closeQuietly();
		}
		return iDaysInSchedule;
	}

	/**
	 * Counts a day's templates by iterating its foreign collection. A null day or a null
	 * collection gives 0. createExerciseTemplate uses the count as the next free index.
	 */
	public int countExercises(final ScheduleDay daySchedule) {
		int iExercises = 0;
		if (daySchedule != null) {
			ForeignCollection<ExerciseTemplate> exercises_i = daySchedule.getExercises();
			if (exercises_i != null) {
				CloseableIterator<ExerciseTemplate> iterator = exercises_i.closeableIterator();
				while (iterator.hasNext()) {
					iterator.next();
					iExercises++;
				}
			}
		}
		return iExercises;
	}

	/**
	 * Inserts the day and, when a fetcher exists, adds it to the fetcher's cache. On a failed
	 * insert it returns null and the cache is not touched, because the exception jumps past
	 * addDaySchedule.
	 */
	public ScheduleDay createDaySchedule(ScheduleDay daySchedule) {
		try {
			getScheduleDayDao().create(daySchedule);
			if (databaseFetcher != null) {
				databaseFetcher.addDaySchedule(daySchedule);
			}
		} catch (SQLException e) {
			logException(e, "db");
			daySchedule = null;
		}
		return daySchedule;
	}

	/**
	 * Builds a day for the week at the given position and stores it through the cache-aware
	 * overload.
	 */
	public ScheduleDay createDaySchedule(final ScheduleWeek scheduleWeek, final int position) {
		return createDaySchedule(new ScheduleDay(scheduleWeek, position));
	}

	/**
	 * Same insert as createDaySchedule but never touches the fetcher; returns null when the insert
	 * fails.
	 */
	public ScheduleDay createDayScheduleDBOnly(final ScheduleWeek scheduleWeek, final int position) {
	    ScheduleDay daySchedule = new ScheduleDay(scheduleWeek, position);
	    try {
		    getScheduleDayDao().create(daySchedule);
	    } catch (SQLException e) {
	        logException(e, "db");
	    	daySchedule = null;
	    }
	    return daySchedule;
	}

	/**
	 * Runs only when no "Example" profile exists. Starting the load task right after the profile
	 * is created ensures a DatabaseFetcher exists, so the days and templates below are also passed
	 * to its cache. Template indices restart at 0 for each day. Names are map keys, so "Leg Press"
	 * and "Leg press" stay separate entries. Day 1 then gets the Deadlift workouts of 2013, and
	 * every exercise a random rest time.
	 */
	public void createExampleProfile() {
	    // Create an example profile.
	    if (getProfile("Example") == null) {
	    	// addProfile with no schedule count only creates or fetches the profile; the three
	    	// days are added below.
	    	Profile parentofEvents = addProfile("Example");
	    	// This starts the fetcher for "Example", so the createDaySchedule and
	    	// createExerciseTemplate calls below also feed its cache.
	    	startLoadDatabaseTask("Example");
	    	ScheduleWeek emptyScheduleWeek = parentofEvents.getScheduleWeek();
	    	// Create day schedule 1.
	    	ScheduleDay dbScheduleDay1 = createDaySchedule(emptyScheduleWeek, 1);
	    	// Create day schedule 2.
	    	ScheduleDay dbScheduleDay2 = createDaySchedule(emptyScheduleWeek, 2);
	    	// Create day schedule 3.
	    	ScheduleDay dbScheduleDay3 = createDaySchedule(emptyScheduleWeek, 3);
    	    // TODO: Hardcoded string resources.
    	    // Make the first schedule active.
    	    emptyScheduleWeek.activeScheduleId = dbScheduleDay1.id;
    	    updateScheduleWeek(emptyScheduleWeek);
    	    // HashMap order decides which day's templates are created first; the index counter
    	    // restarts for each day, so it does not depend on that order.
    	    HashMap<ScheduleDay, List<String>> exerciseNamesByDaySchedule = new HashMap<ScheduleDay, List<String>>();

    	    // Schedule 1:
	    	List<String> exerciseNames1 = new ArrayList<String>();
	    	exerciseNames1.add("Leg Press");
	    	exerciseNames1.add("Bench press");
	    	exerciseNames1.add("Deadlift");
	    	exerciseNames1.add("Seated cable row");
	    	exerciseNames1.add("Triceps pushdown");
	    	exerciseNames1.add("Lat Pulldown");
	    	exerciseNames1.add("Overhead press");
	    	exerciseNames1.add("Biceps curl");

	    	// Schedule 2:
	    	List<String> exerciseNames2 = new ArrayList<String>();
	    	exerciseNames2.add("Inclined bench (30\u00b0)");
	    	exerciseNames2.add("Flat bench press");
	    	exerciseNames2.add("Pec Deck");
	    	exerciseNames2.add("Bench Fly's");
	    	exerciseNames2.add("Cable Cross Over's");
	    	exerciseNames2.add("Standing Biceps");
	    	exerciseNames2.add("Incline Bench Dumbbell curls");
	    	exerciseNames2.add("Seated cable curls");
	    	exerciseNames2.add("Reverse Curl");
	    	exerciseNames2.add("Machine Tricep Dips");
	    	exerciseNames2.add("Cable Pull Down");
	    	exerciseNames2.add("Swiss Ball Close Grip Press Up");
	    	exerciseNames2.add("Single Arm Tricep Pullover");

	    	// Schedule 3:
	    	List<String> exerciseNames3 = new ArrayList<String>();
	    	exerciseNames3.add("Leg press");
	    	exerciseNames3.add("Squats");
	    	exerciseNames3.add("Dumbbell lunges");
	    	exerciseNames3.add("Leg extension");
	    	exerciseNames3.add("Lying leg curls");
	    	exerciseNames3.add("Dead lifts");
	    	exerciseNames3.add("wide grip pull-down");
	    	exerciseNames3.add("bent over rows");
	    	exerciseNames3.add("chin lifts");
	    	exerciseNames3.add("shoulder press");
	    	exerciseNames3.add("seated dumbbell side lateral raises");
	    	exerciseNames3.add("heavy dumbbell shrugs");

	    	exerciseNamesByDaySchedule.put(dbScheduleDay1, exerciseNames1);
	    	exerciseNamesByDaySchedule.put(dbScheduleDay2, exerciseNames2);
	    	exerciseNamesByDaySchedule.put(dbScheduleDay3, exerciseNames3);
	    	HashMap<String, ExerciseTemplate> allExercisesByName = new HashMap<String, ExerciseTemplate>();
	    	for (Map.Entry<ScheduleDay, List<String>> exerciseNamesEntry : exerciseNamesByDaySchedule.entrySet()) {
	    		List<String> exerciseNames = exerciseNamesEntry.getValue();
	    		int iCount = 0;
	    		for (String exerciseName : exerciseNames) {
	    			// The post-increment gives the first template of each day index 0, the second
	    			// 1, and so on.
	    			ExerciseTemplate exercise = createExerciseTemplate(exerciseName, parentofEvents, exerciseNamesEntry.getKey(), iCount++);
	    			allExercisesByName.put(exercise.getName(), exercise);
	    		}
	    	}
	    	// Only day schedule 1 receives example history, and it depends on the "Deadlift" entry
	    	// put into the map above.
	    	createExampleEvents(parentofEvents, dbScheduleDay1, allExercisesByName);
	    	createExampleRestTimes(allExercisesByName);
	    }
	}

	/**
	 * Returns the first stored category with exactly this name, or inserts a new one when there is
	 * none. It returns null if the lookup or insert throws.
	 */
	public ExerciseCategory createExerciseCategory(String category) {
		ExerciseCategory newCategory = null;
		try {
			// First see if the category already exists:
			List<ExerciseCategory> existingCategories = getCategories(category);
			// getCategories returns an empty list on error, so a failed lookup also leads to an
			// insert attempt.
			if (existingCategories.isEmpty()) {
				Dao<ExerciseCategory, Integer> ec = getExerciseCategoryDao();
				// No category found => create it:
				newCategory = ec.createIfNotExists(new ExerciseCategory(category));
				ec.queryForAll();
			} else {
				// Category found, but return only one (assuming no duplicates):
				newCategory = existingCategories.get(0);
			}
		} catch (SQLException e) {
			logException(e, "db");
		}
		return newCategory;
	}

	public ExerciseEvent createExerciseEvent(final Profile profile, final ScheduleDay daySchedule) {
	    ExerciseEvent event = null;
		try {
			// createIfNotExists returns the stored object, which is what the caller gets back;
			// null if the insert fails.
			event = getExerciseEventDao().createIfNotExists(new ExerciseEvent(profile, daySchedule));
		} catch (SQLException e) {
			logException(e, "db");
		}
	    return event;
	}

	/**
	 * Stores the given set object and returns the same object, whether or not the insert
	 * succeeded.
	 */
	public ExerciseSet createExerciseSet(ExerciseSet exerciseSet) {
		try {
			getExerciseSetDao().create(exerciseSet);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return exerciseSet;
	}

	/**
	 * Copies the set's reps and weight into a new set under the given exercise, then has the
	 * fetcher recompute its maximum set count for that exercise. Returns null when either argument
	 * is null; the fetcher must exist.
	 */
	public ExerciseSet createExerciseSet(final ExerciseSet exerciseSet, final Exercise exercise) {
        if (exercise == null || exerciseSet == null) {
            return null;
        }
		ExerciseSet realSet = createExerciseSet(new ExerciseSet(exerciseSet.getNumberOfReps(), exerciseSet.getWeight(),
		            exercise));
		databaseFetcher.setMaxNumberOfSetsFound(exercise);
		return realSet;
	}

	/**
	 * Builds a template at the given index with no categories and stores it through the full
	 * overload, so the cache is also updated.
	 */
	public ExerciseTemplate createExerciseTemplate(final String exerciseName, final Profile parent,
				final ScheduleDay daySchedule, final int iExercise) {
		ExerciseTemplate exercise = new ExerciseTemplate(exerciseName, parent, daySchedule, iExercise);
	    createExerciseTemplate(exercise, null);
	    return exercise;
	}

	/**
	 * Stores a template, links it to each given category, and adds it to the cache when a fetcher
	 * exists. Each join insert has its own try, so one failure does not stop the others.
	 */
	public ExerciseTemplate createExerciseTemplate(ExerciseTemplate exercise, List<ExerciseCategory> categories) {
		// An index of -1 means "append": the template takes the current count of its day's
		// templates, so a day with 3 templates gives the new one index 3.
		if (exercise.getIndex() == -1) {
	        exercise.setIndex(countExercises(exercise.getScheduleDay()));	
		}
		try {
			getExerciseTemplateDao().createIfNotExists(exercise);
		} catch (SQLException e) {
			logException(e, "db");
		}
		// A null category list skips the joins entirely; an empty list also adds none.
		if (categories != null) {
			// Create join categoryexercisetemplate(s) - One for each category.
			for (ExerciseCategory cat : categories) {
			    try {
				    getCategoryExerciseTemplateDao().createIfNotExists(new CategoryExerciseTemplate(exercise, cat));
			    } catch (SQLException e) {
			    	logException(e, "db");
			    }
			}
		}
		// Without a fetcher the row is still stored, only the cache is skipped.
		if (databaseFetcher != null) {
			databaseFetcher.addExerciseTemplate(exercise);
		}
		return exercise;
	}

	/**
	 * Mirror of the full createExerciseTemplate that never touches the fetcher; the version 36
	 * upgrade uses it for its placeholder template.
	 */
	public ExerciseTemplate createExerciseTemplateDBOnly(final String exerciseName, final Profile parent,
				final ScheduleDay daySchedule, final int iExercise, List<ExerciseCategory> categories) {
		ExerciseTemplate exercise = new ExerciseTemplate(exerciseName, parent, daySchedule, iExercise);
		if (exercise.getIndex() == -1) {
	        exercise.setIndex(countExercises(exercise.getScheduleDay()));	
		}
		try {
			getExerciseTemplateDao().createIfNotExists(exercise);
		} catch (SQLException e) {
			logException(e, "db");
		}
		if (categories != null) {
			// Create join categoryexercisetemplate(s) - One for each category.
			for (ExerciseCategory cat : categories) {
			    try {
				    getCategoryExerciseTemplateDao().createIfNotExists(new CategoryExerciseTemplate(exercise, cat));
			    } catch (SQLException e) {
			    	logException(e, "db");
			    }
			}
		}
		return exercise;
	}

	/**
	 * Links one category to one template; createIfNotExists is keyed on the join object's id,
	 * which a new object has not yet been given.
	 */
	public void createJoinCategoryExerciseTemplate(ExerciseCategory category, ExerciseTemplate exerciseTemplate) {
		try {
		    getCategoryExerciseTemplateDao().createIfNotExists(new CategoryExerciseTemplate(exerciseTemplate, category));
	    } catch (SQLException e) {
	    	logException(e, "db");
	    }
	}

	/**
	* Finish an exercise event.
	*/
	public boolean eventFinished(final ExerciseEvent finishedEvent) {
		// Needs a fetcher; the result comes from DatabaseFetcher.eventFinished.
		return databaseFetcher.eventFinished(finishedEvent);
	}
	
    /**
    * Save all non-saved changes of the exercise.
    * @param exercise
    * @param copyOfExercise
    */
	public void exerciseFinished(final Exercise exercise, final ArrayList<ExerciseSet> copyOfExercise) {
	    if (databaseFetcher == null) logProblem("exerciseFinished databaseFetcher is null");
		databaseFetcher.exerciseFinished(exercise, copyOfExercise);
	}

	/**
	* Drop all tables and create them. They will be empty.
	*/
	public void factoryResetDB() {
		// Drops and then recreates every table. createAllTables also inserts the six colors and
		// starts sample population, so the new database is not empty once those finish.
		try {
			dropAllTables(getConnectionSource());
			createAllTables(getConnectionSource());
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	/**
	 * Returns a map of all active exercise event exercise objects by exercise template.
	 */
	public HashMap<ExerciseTemplate, Exercise> getActiveExerciseEventExercisesByTemplateId() {
		return databaseFetcher.getActiveExerciseEventExercisesByTemplateId();
	}

	public ArrayList<ExerciseSet> getActiveExerciseEventExercisesSets(ExerciseTemplate exerciseTemplate) {
		return databaseFetcher.getActiveExerciseEventExercisesSets(exerciseTemplate);
	}

	/**
	 * Returns the active profile.
	 * @return The Profile
	 */
	public Profile getActiveProfile() {
		return databaseFetcher.getActiveProfile();
	}

	public TreeSet<ExerciseTemplate> getActiveScheduleSortedExercises() {
		return databaseFetcher.getActiveScheduleSortedExercises();
	}

	/**
	 * Provides a list of all categories, sorted if requested.
	 */
	public List<ExerciseCategory> getAllCategories(final boolean order) {
		// Starts as an empty list so a failed query still returns a usable, empty result.
		List<ExerciseCategory> exerciseCategories = new ArrayList<ExerciseCategory>();
		try {
			exerciseCategories = getExerciseCategoryDao().queryForAll();
		} catch (SQLException e) {
			logException(e, "db");
		}
		// Sorting uses ExerciseCategoryNameComparator; with order false the list keeps the
		// database's order.
		if (order) {
			Collections.sort(exerciseCategories, new ExerciseCategoryNameComparator(this));
		}
		return exerciseCategories;
	}

	public ArrayList<GymColor> getAllColors() {
		return databaseFetcher.getAllColors();
	}

	public TreeMap<ExerciseEvent, TreeMap<Exercise, ArrayList<ExerciseSet>>> getAllExerciseEventsExercises() {
		return databaseFetcher.getAllExerciseEventsExercises();
	}

	/**
	 * This delegate alone is guarded, returning an empty map when no fetcher has been started.
	 */
	public TreeMap<ScheduleDay, ArrayList<ExerciseTemplate>> getAllExerciseTemplates() {
		if (databaseFetcher == null) {
			return new TreeMap<ScheduleDay, ArrayList<ExerciseTemplate>>();
		}
		return databaseFetcher.getAllExerciseTemplates();
	}

	/**
	 * Provides all exercises with associated events.
	 */
	public HashMap<ExerciseTemplate, ArrayList<Exercise>> getAllExercisesWithEvents() {
		return databaseFetcher.getAllExercisesWithEvents();
	}

	/**
	 * Exact-name query on the category table. On error the list is empty.
	 */
	public List<ExerciseCategory> getCategories(final String category) {
		List<ExerciseCategory> theCategories = null;
		try {
			Dao<ExerciseCategory, Integer> ec = getExerciseCategoryDao();
			final QueryBuilder<ExerciseCategory, Integer> cbuilder = ec.queryBuilder();
			// eq with a plain value makes ORMLite bind it as a query argument.
			cbuilder.where().eq("name", category);
			PreparedQuery<ExerciseCategory> prepared = cbuilder.prepare();
			theCategories = ec.query(prepared);
		} catch (SQLException e) {
			logException(e, "db");
			theCategories = new ArrayList<ExerciseCategory>();
		}
		return theCategories;
	}

	/**
	 * Like every get...Dao method here, it fetches the DAO from the open helper once and caches it
	 * in the field until close clears it.
	 */
	Dao<CategoryExerciseTemplate, Integer> getCategoryExerciseTemplateDao() throws SQLException {
	    if (categoryExerciseTemplateDao == null) {
			categoryExerciseTemplateDao = getDao(CategoryExerciseTemplate.class);
	    }
		return categoryExerciseTemplateDao;
    }

	Dao<CategorySampleExerciseTemplate, Integer> getCategorySampleExerciseTemplateDao() throws SQLException {
	    if (categorySampleExerciseTemplateDao == null) {
			categorySampleExerciseTemplateDao = getDao(CategorySampleExerciseTemplate.class);
	    }
		return categorySampleExerciseTemplateDao;
    }

    public Exercise getExercise(int id) {
		Exercise theExercise = null;
		try {
			theExercise = getExerciseDao().queryForId(id);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return theExercise;
	}

	/**
	 * Same lookup as getCategories, but a name with no match returns null instead of an empty
	 * list.
	 */
	public List<ExerciseCategory> getExerciseCategory(String category) {
		List<ExerciseCategory> theCategories = getCategories(category);
		if (theCategories.isEmpty()) {
			theCategories = null;
		}
		return theCategories;
	}

	public Dao<ExerciseCategory, Integer> getExerciseCategoryDao() throws SQLException {
	    if (exerciseCategoryDao == null) {
	        exerciseCategoryDao = getDao(ExerciseCategory.class);
	    }
	    return exerciseCategoryDao;
	}
	
    Dao<Exercise, Integer> getExerciseDao() throws SQLException {
    	if (exerciseDao == null) {
    		exerciseDao = getDao(Exercise.class);
    	}
    	return exerciseDao;
    }

	public ExerciseEvent getExerciseEvent(int id) {
		ExerciseEvent theEvent = null;
		try {
			theEvent = getExerciseEventDao().queryForId(id);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return theEvent;
	}

	Dao<ExerciseEvent, Integer> getExerciseEventDao() throws SQLException {
	    if (exerciseEventDao == null) {
	        exerciseEventDao = getDao(ExerciseEvent.class);
	    }
	    return exerciseEventDao;
	}

	/**
	* Returns all ExerciseEvents, sorted newest first.
	*/
	public List<ExerciseEvent> getExerciseEventsMostRecentFirst() {
		return databaseFetcher.getExerciseEventsMostRecentFirst();
	}

	public HashMap<ScheduleDay, ExerciseRoutine> getExerciseRoutines() {
		return databaseFetcher.getExerciseRoutines();
	}

    Dao<ExerciseSet, Integer> getExerciseSetDao() throws SQLException {
	    if (exerciseSetDao == null) {
	    	exerciseSetDao = getDao(ExerciseSet.class);
	    }
	    return exerciseSetDao;
	}

	public ExerciseTemplate getExerciseTemplate(int id) {
		ExerciseTemplate theDBExercise = null;
		try {
			theDBExercise = getExerciseTemplateDao().queryForId(id);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return theDBExercise;
	}

	Dao<ExerciseTemplate, Integer> getExerciseTemplateDao() throws SQLException {
	    if (exerciseTemplateDao == null) {
	    	exerciseTemplateDao = getDao(ExerciseTemplate.class);
	    }
	    return exerciseTemplateDao;
	}

	public List<ExerciseTemplate> getExercises() {
		List<ExerciseTemplate> theDBExercises = new ArrayList<ExerciseTemplate>();
		try {
			theDBExercises = getExerciseTemplateDao().queryForAll();
		} catch (SQLException e) {
			logException(e, "db");
		}
		return theDBExercises;
	}


	public List<ExerciseTemplate> getExercises(String profileName) {
		List<ExerciseTemplate> list = new ArrayList<ExerciseTemplate>();
		try {
			Profile prof = getProfile(profileName);
			Dao<ExerciseTemplate, Integer> theExerciseTemplateDao = getExerciseTemplateDao();
			final QueryBuilder<ExerciseTemplate, Integer> querybuilder = theExerciseTemplateDao.queryBuilder();
			querybuilder.where().eq("profile_id", prof);
			PreparedQuery<ExerciseTemplate> pq = querybuilder.prepare();
			list = theExerciseTemplateDao.query(pq);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return list;
	}

	public List<ExerciseTemplate> getExercises(Profile profile) {
		List<ExerciseTemplate> list = new ArrayList<ExerciseTemplate>();
		try {
			Dao<ExerciseTemplate, Integer> theExerciseTemplateDao = getExerciseTemplateDao();
			final QueryBuilder<ExerciseTemplate, Integer> queryBuilder = theExerciseTemplateDao.queryBuilder();
			queryBuilder.where().eq("profile_id", profile);
			PreparedQuery<ExerciseTemplate> pq = queryBuilder.prepare();
			list = theExerciseTemplateDao.query(pq);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return list;
	}

	public Dao<GymColor, Integer> getGymColorDao() throws SQLException {
	    if (gymColorDao == null) {
	    	gymColorDao = getDao(GymColor.class);
	    }
	    return gymColorDao;
	}

	/**
	 * @return max number of sets found for template
	 */
	public int getMaxNumberOfSetsFound(final ExerciseTemplate exerciseTemplate) {
		return databaseFetcher.getMaxNumberOfSetsFound(exerciseTemplate);
	}

	/**
	 * Returns exerciseSets of most recent known exercises.
	 * 
	 * @param exerciseTemplate
	 */
	public final ExerciseAndSets getMostRecentExerciseValues(final ExerciseTemplate exerciseTemplate) {
	    return databaseFetcher.getMostRecentExerciseValues(exerciseTemplate);
	}

	public Profile getProfile(int id) {
		Profile theProfile = null;
		try {
			theProfile = getProfileDao().queryForId(id);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return theProfile;
	}

	/**
	 * Finds a profile by exact name and refreshes it from its row. A null or empty name returns
	 * null without a query, as does a name with no match or an error.
	 */
	public Profile getProfile(String profileName) {
		Profile theProfile = null;
		if (profileName != null && !profileName.isEmpty()) {
			try {
				Dao<Profile, Integer> theProfileDao = getProfileDao();
				final QueryBuilder<Profile, Integer> profilebuilder = theProfileDao.queryBuilder();
				profilebuilder.where().eq("name", new SelectArg());
				PreparedQuery<Profile> query = profilebuilder.prepare();

				List<Profile> profiles = null;
				// The name is bound to the query's single SelectArg at index 0.
				query.setArgumentHolderValue(0, profileName);
				profiles = theProfileDao.query(query);
				if (!profiles.isEmpty()) {
					theProfile = profiles.get(0);
				}
				// When several profiles share the name, only the first returned one is refreshed
				// and returned.
				if (theProfile != null) {
					// DB may have changed. Please refresh database values:
					profileDao.refresh(theProfile);
				}
			} catch (SQLException e) {
				logException(e, "getProfile failed");
			}
		}
		return theProfile;
	}

	public Dao<Profile, Integer> getProfileDao() throws SQLException {
	    if (profileDao == null) {
	        profileDao = getDao(Profile.class);
	    }
	    return profileDao;
	}

	/**
	 * An error returns an empty list, so callers never get null.
	 */
	public List<Profile> getProfiles() {
		List<Profile> profiles;
		try {
			profiles = getProfileDao().queryForAll();
		} catch (SQLException e) {
			logException(e, "Exception on getProfiles.");
        	profiles = new ArrayList<Profile>();
		}
		return profiles;
	}

	/**
	 * Returns null when no sample template has the id or the query fails.
	 */
	public SampleExerciseTemplate getSampleExerciseTemplate(int id) {
	    SampleExerciseTemplate sampleExerciseTemplate = null;
		try {
			sampleExerciseTemplate = getSampleExerciseTemplateDao().queryForId(id);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return sampleExerciseTemplate;
    }

    Dao<SampleExerciseTemplate, Integer> getSampleExerciseTemplateDao() throws SQLException {
	    if (sampleExerciseTemplateDao == null) {
			sampleExerciseTemplateDao = getDao(SampleExerciseTemplate.class);
	    }
		return sampleExerciseTemplateDao;
    }

	public ScheduleDay getScheduleDay(int id) {
		ScheduleDay daySchedule = null;
		try {
			daySchedule = getScheduleDayDao().queryForId(id);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return daySchedule;
	}

	/**
	 * Refreshes the given day in place from its row and returns the same object.
	 */
	public ScheduleDay getScheduleDay(ScheduleDay daySchedule) {
		try {
			getScheduleDayDao().refresh(daySchedule);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return daySchedule;
	}

	Dao<ScheduleDay, Integer> getScheduleDayDao() throws SQLException {
	    if (scheduleDayDao == null) {
	    	scheduleDayDao = getDao(ScheduleDay.class);
	    }
	    return scheduleDayDao;
	}

	/**
	 * Refresh data.
	 */
	ScheduleWeek getScheduleWeek(ScheduleWeek week) {
		// Reloads the week's fields from its row into the same object, which is then returned.
		try {
			getScheduleWeeksDao().refresh(week);
		} catch (SQLException e) {
			logException(e, "getScheduleWeek() failed for schedule " + week.id);
		}
	    return week;
	}

	public Dao<ScheduleWeek, Integer> getScheduleWeeksDao() throws SQLException {
	    if (scheduleWeeksDao == null) {
	        scheduleWeeksDao = getDao(ScheduleWeek.class);
	    }
	    return scheduleWeeksDao;
	}

	/**
	 * Counts every row in the exercise template table across all profiles; 0 on error.
	 */
	public long getTotalNumberOfExercises() {
		long count = 0;
		try {
			count = getExerciseTemplateDao().countOf();
		} catch (SQLException e) {
			logException(e, "db");
		}
		return count;
	}

	/**
	* Continue with the previous exercise?
	* This is the case only when the active profile exists and its most recent event
	* belongs to the given day schedule and is still not finished.
	* 
	* @return true if last exercise event is still not finished.
	*/
	public boolean isContinueExercise(final ScheduleDay daySchedule) {
		// getActiveProfile needs the fetcher, so this method can only run after loading has
		// started.
		String activeProfileName = getActiveProfile().getName();
		if (!activeProfileName.isEmpty() && getProfile(activeProfileName) != null) {
			// Active profile exists. OK.
			List<ExerciseEvent> exerciseEvents = getExerciseEventsMostRecentFirst();
			if (!exerciseEvents.isEmpty()) {
				ExerciseEvent lastEvent = exerciseEvents.get(0);
				if (lastEvent.getDaySchedule().equals(daySchedule)) {
					refreshExerciseEvent(lastEvent);
					// The event is refreshed first so the stop time comes from the database; a
					// stop time of -1 is what counts as not finished here.
					if (lastEvent.timeStop == -1) {
						return true;
					}
				}
			}
		}
	    return false;
	}

	/**
	 * Return true if user hasn't used me before.
	 */
	public boolean isFirstTime() {
		return databaseFetcher.isFirstTime();
	}

	/**
	 * Loading of database is done and all init values are set.
	 */
	public boolean isInitComplete() {
		// True only once a fetcher exists and has set its databaseFetcherDone flag; isInitStarted
		// covers the null check first.
		return isInitStarted() && databaseFetcher.databaseFetcherDone;
	}

	/**
	 * Loading of database is started and active values are being initialized.
	 */
	public boolean isInitStarted() {
		return databaseFetcher != null;
	}

	/**
	 * Binds the template to the cached join query and returns its categories, sorted by name when
	 * requested. A null template is logged and gives an empty list.
	 */
	public List<ExerciseCategory> lookupCategoriesForExerciseTemplate(ExerciseTemplate exerciseTemplate, boolean order) {
		List<ExerciseCategory> categories = new ArrayList<ExerciseCategory>();
		if (exerciseTemplate != null) {
			try {
				if (categoriesForExerciseTemplateQuery == null) {
					categoriesForExerciseTemplateQuery = makeCategoriesForExerciseTemplateQuery();
				}
				// The template object is bound as the argument; ORMLite compares it as the foreign
				// id in the join table.
				categoriesForExerciseTemplateQuery.setArgumentHolderValue(0, exerciseTemplate);
				categories = getExerciseCategoryDao().query(categoriesForExerciseTemplateQuery);
			} catch (SQLException e) {
				logException(e, "db");
			}
			if (order) {
				Collections.sort(categories, new ExerciseCategoryNameComparator(this));
			}
		} else { 
			logProblem("lookupCategoriesForExerciseTemplate exerciseTemplate is null!");
		}
		return categories;
	}

	/**
	 * Same lookup for sample templates, through the sample join table, with optional sorting by
	 * name.
	 */
	public List<ExerciseCategory> lookupCategoriesForSampleExerciseTemplate(SampleExerciseTemplate
	            sampleExerciseTemplate, boolean order) {
		List<ExerciseCategory> categories = new ArrayList<ExerciseCategory>();
		if (sampleExerciseTemplate == null) {
			logProblem("lookupCategoriesForSampleExerciseTemplate sampleExerciseTemplate is null!");
		}
		try {
			if (categoriesForSampleExerciseTemplateQuery == null) {
				categoriesForSampleExerciseTemplateQuery = makeCategoriesForSampleExerciseTemplateQuery();
			}
			categoriesForSampleExerciseTemplateQuery.setArgumentHolderValue(0, sampleExerciseTemplate);
			categories = getExerciseCategoryDao().query(categoriesForSampleExerciseTemplateQuery);
		} catch (SQLException e) {
			logException(e, "db");
		}
		if (order) {
			Collections.sort(categories, new ExerciseCategoryNameComparator(this));
		}
		return categories;
	}

	/**
	 * Returns the exercise templates linked to the category, or an empty list on error.
	 */
	public List<ExerciseTemplate> lookupExerciseTemplatesForCategory(ExerciseCategory theCategory) {
		List<ExerciseTemplate> exerciseTemplates = new ArrayList<ExerciseTemplate>();
		try {
			if (exerciseTemplatesForCategoryQuery == null) {
				exerciseTemplatesForCategoryQuery = makeExerciseTemplatesForCategoryQuery();
			}
			exerciseTemplatesForCategoryQuery.setArgumentHolderValue(0, theCategory);
			exerciseTemplates = getExerciseTemplateDao().query(exerciseTemplatesForCategoryQuery);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return exerciseTemplates;
	}

	/**
	 * Returns the sample templates linked to the category, or an empty list on error.
	 */
	public List<SampleExerciseTemplate> lookupSampleExerciseTemplatesForCategory(ExerciseCategory theCategory) {
		List<SampleExerciseTemplate> sampleExerciseTemplates = new ArrayList<SampleExerciseTemplate>();
		try {
			if (sampleExerciseTemplatesForCategoryQuery == null) {
				sampleExerciseTemplatesForCategoryQuery = makeSampleExerciseTemplatesForCategoryQuery();
			}
			sampleExerciseTemplatesForCategoryQuery.setArgumentHolderValue(0, theCategory);
			sampleExerciseTemplates = getSampleExerciseTemplateDao().query(sampleExerciseTemplatesForCategoryQuery);
		} catch (SQLException e) {
			logException(e, "db");
		}
		return sampleExerciseTemplates;
	}

	/**
	 * This should only be called once in the lifetime of the app on a particular device.
	 */
	@Override
	public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
		// Builds the full schema for a new database file, then adds the built-in colors and starts
		// sample population.
		try {
			createAllTables(connectionSource);
		} catch (SQLException e) {
			logException(e, "Can't create database");
			// onCreate cannot throw a checked SQLException, so it is wrapped in a RuntimeException
			// to leave the callback.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Needs a fetcher; both the new and the previous type are passed on to it.
	 */
	public void onExerciseTypeChanged(ExerciseTemplate exerciseTemplate, byte typeOfExercise, byte previousType) {
		databaseFetcher.onExerciseTypeChanged(exerciseTemplate, typeOfExercise, previousType);
	}

	/**
	 * This is called when your application is upgraded and it has a higher version number.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource,
				final int oldVersion, final int newVersion) {
		Log.i(TAG, "Upgrading database from " + oldVersion + " to " + newVersion);
		// Each step checks oldVersion itself, so an old database passes through every later step.
		// For example, 35 to 39 runs all four steps and 38 to 39 runs only the 39 step. onUpgrade
		// has steps up to 39, so a higher DATABASE_VERSION needs a matching upgradeToVersionN step
		// here. The 38 step must stay before the 39 step, because 39 waits for the sample
		// population that 38 starts. The 36 step runs last: its data pass reads exercises and
		// templates through the current classes, whose columns the 37 and 39 steps add.
		upgradeToVersion37(oldVersion);
		upgradeToVersion38(oldVersion);
		upgradeToVersion39(oldVersion);
		upgradeToVersion36(oldVersion);
	}

	public void putActiveExerciseEventExercises(ExerciseTemplate exerciseTemplate, Exercise exercise,
	            ArrayList<ExerciseSet> exerciseSets) {
		// Both overloads forward to the fetcher's cache of the active event, one with a set list
		// and one with a single set.
		databaseFetcher.putActiveExerciseEventExercises(exerciseTemplate, exercise, exerciseSets);
	}

	public void putActiveExerciseEventExercises(ExerciseTemplate exerciseTemplate, Exercise exercise, ExerciseSet exerciseSet) {
	    databaseFetcher.putActiveExerciseEventExercises(exerciseTemplate, exercise, exerciseSet);
	}

	/**
	 * Adds all exercisetemplates in this cache.
	 * 
	 * @param scheduleDay
	 * @param exercises
	 */
	public void putAllExerciseTemplates(final ScheduleDay scheduleDay, final ArrayList<ExerciseTemplate> exercises) {
		databaseFetcher.putAllExerciseTemplates(scheduleDay, exercises);
	}

	/**
	 * Reloads the exercise's fields from its row; errors are only logged.
	 */
	public void refreshExercise(Exercise exercise) {
		try {
			getExerciseDao().refresh(exercise);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	public void refreshExerciseEvent(ExerciseEvent event) {
		try {
			getExerciseEventDao().refresh(event);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	public void refreshExerciseTemplate(ExerciseTemplate exerciseTemplate) {
		try {
			getExerciseTemplateDao().refresh(exerciseTemplate);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	public void refreshProfile(final Profile profile) {
		try {
			getProfileDao().refresh(profile);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	public void refreshScheduleDay(final ScheduleDay daySchedule) {
		try {
			getScheduleDayDao().refresh(daySchedule);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	public void refreshScheduleWeek(final ScheduleWeek emptyScheduleWeek) {
		try {
			getScheduleWeeksDao().refresh(emptyScheduleWeek);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	/**
	 * Removes all exercisesets <sets> belonging to a template in this cache.
	 * 
	 * @param exercise
	 */
	public void removeActiveExerciseEventExercisesSets(final ExerciseTemplate exercise) {
		// Remove all ExerciseSets for this template.
		databaseFetcher.removeActiveExerciseEventExercisesSetsCache(exercise);
	}

	/**
	 * The cache entry is removed on the calling thread while the row delete waits on the executor,
	 * so the cache reflects the removal before the database does.
	 */
	public void removeExercise(Exercise exercise) {
		// Asynchronously remove from db, then remove from cache.
		executorService.execute(new ExerciseDeleter(this, exercise));
		databaseFetcher.removeActiveExerciseEventExercises(exercise);
	}

	/**
	 * Removes the category's join rows first, then its sample join rows, then the category itself.
	 * Each step has its own try, so a failed step is logged and the next still runs; the first two
	 * log only through AndroidHelper, not logcat.
	 */
	public void removeExerciseCategory(ExerciseCategory ec) {
		// First remove category in join table:
		try {
			final QueryBuilder<CategoryExerciseTemplate, Integer> joinQueryBuilder = getCategoryExerciseTemplateDao().queryBuilder();
			joinQueryBuilder.where().eq("exercisecategory_id", ec);
			final PreparedQuery<CategoryExerciseTemplate> query = joinQueryBuilder.prepare();
			final List<CategoryExerciseTemplate> categories = getCategoryExerciseTemplateDao().query(query);
			getCategoryExerciseTemplateDao().delete(categories);
		} catch (SQLException e) {
			AndroidHelper.logException(e, "removeExerciseCategory template" , context);
		}
	    // Then remove category in sample join table:
		try {
			final QueryBuilder<CategorySampleExerciseTemplate, Integer> sampleJoinQueryBuilder = getCategorySampleExerciseTemplateDao().queryBuilder();
			sampleJoinQueryBuilder.where().eq("exercisecategory_id", ec);
			final PreparedQuery<CategorySampleExerciseTemplate> query = sampleJoinQueryBuilder.prepare();
			final List<CategorySampleExerciseTemplate> samplecategories = getCategorySampleExerciseTemplateDao().query(query);
			getCategorySampleExerciseTemplateDao().delete(samplecategories);
		} catch (SQLException e) {
			AndroidHelper.logException(e, "removeExerciseCategory SampleTemplate" , context);
		}
		// Now remove category itself:
		try {
			getExerciseCategoryDao().delete(ec);
	    } catch (SQLException e) {
		    logException(e, "db");
		}
	}

	/**
	 * Removes the event from the cache first, then deletes its exercises, their sets and the event
	 * row. Each exercise is also removed from the cache before its rows go. A null event does
	 * nothing.
	 */
	public void removeExerciseEvent(final ExerciseEvent lastExerciseEvent) {
	    if (lastExerciseEvent != null) {
		    // Needs a fetcher, which this method dereferences without a check.
		    databaseFetcher.removeExerciseEvent(lastExerciseEvent);
			try {
				getExerciseEventDao().refresh(lastExerciseEvent);
				if (lastExerciseEvent.getExercises() != null && !lastExerciseEvent.getExercises().isEmpty()) {
					CloseableIterator<Exercise> iterator = lastExerciseEvent.getExercises().closeableIterator();
					while (iterator.hasNext()) {
						Exercise exercise = iterator.next();
						// Remove exercise also from cache.
						databaseFetcher.removeExercise(exercise);
						// Remove all sets.
						getExerciseSetDao().delete(exercise.getSets());
						// Remove exercise itself.
						getExerciseDao().delete(exercise);
					}
					iterator.closeQuietly();
				}
				getExerciseEventDao().delete(lastExerciseEvent);
			} catch (SQLException e) {
				logException(e, "db");
			}
	    }
	}

	/**
	 * Deletes every set in the collection as one batch; the cache is not updated.
	 */
	public void removeExerciseSet(ForeignCollection<ExerciseSet> exerciseSets) {
		try {
			// TODO: We should perhaps also use the database fetcher here.
			getExerciseSetDao().delete(exerciseSets);
		} catch (SQLException e) {
			logException(e, "db");
	    }
	}

	/**
	 * The set is removed from the cache at once; its row is deleted on the executor only when
	 * isInDatabase reports it is stored.
	 */
	public void removeExerciseSet(final ExerciseSet exerciseSet) {
		databaseFetcher.removeSet(exerciseSet);
		if (exerciseSet.isInDatabase()) {
			executorService.execute(new ExerciseSetDeleter(this, exerciseSet));
		}
	}

	/**
	 * Refreshing first reloads the exercise's set collection, so the sets deleted are the ones
	 * currently stored.
	 */
	public void removeExerciseSets(Exercise exercise) {
		refreshExercise(exercise);
		// Remove old ExerciseSets from db.
		removeExerciseSet(exercise.getSets());
	}

	/**
	 * An id of 0 marks a template that was never stored, so only the cache removal happens;
	 * otherwise the row delete is queued on the executor.
	 */
	public void removeExerciseTemplate(final ExerciseTemplate exercise) {
		// Asynchronously remove from db, then remove from cache.
		if (exercise.id != 0) {
			executorService.execute(new ExerciseTemplateRemover(this, exercise));
		}
		databaseFetcher.removeExerciseTemplate(exercise);
	}

	/**
	 * Deletes a day's templates as one batch; errors are logged.
	 */
	void removeExercises(ForeignCollection<ExerciseTemplate> exercises) {
	    try {
			getExerciseTemplateDao().delete(exercises);
		} catch (SQLException e) {
			logException(e, "db");
	    }
	}

	/**
	 * Deletes every join row that links this category to this template. More than one match is
	 * reported as a problem, but all matches are still deleted.
	 */
	public void removeJoinCategoryExerciseTemplate(ExerciseCategory category, ExerciseTemplate exerciseTemplate) {
		try {
			final QueryBuilder<CategoryExerciseTemplate, Integer> joinQueryBuilder = getCategoryExerciseTemplateDao().queryBuilder();
			joinQueryBuilder.where().eq("exercisecategory_id", category).and().eq("exercisetemplate_id", exerciseTemplate);
			final PreparedQuery<CategoryExerciseTemplate> query = joinQueryBuilder.prepare();
			final List<CategoryExerciseTemplate> joinCategoriesAndTemplates = getCategoryExerciseTemplateDao().query(query);
			if (joinCategoriesAndTemplates.size() > 1) {
				AndroidHelper.logProblem("Multiple CategoryExerciseTemplate join objects found!", context);
			}
			for (CategoryExerciseTemplate categoryAndTemplate : joinCategoriesAndTemplates) {
				getCategoryExerciseTemplateDao().delete(categoryAndTemplate);
			}
        } catch (SQLException e) {
	        logException(e, "db");
	    }
	}

	/**
	 * Deletes the named profile and reports false only when a database call throws. When the
	 * profile is the fetcher's active one, its load task is cancelled first. Removing the last
	 * profile triggers a factory reset.
	 */
	public boolean removeProfile(final String profileName) {
		// Note! Remember to set a new profilename before removing the current one.
		Profile profile = getProfile(profileName);
		if (databaseFetcher.activeProfile.getName().equals(profileName)) {
			// Don't update db for a removed active profile.
			databaseFetcher.cancelLoadDatabaseTask();
		}
		boolean result = true;
		try {
			getProfileDao().delete(profile);
			// With no profiles left, factoryResetDB drops and recreates every table, re-adding the
			// colors and restarting sample population.
			if (getProfileDao().countOf() == 0) {
			    factoryResetDB();
			}
		} catch (SQLException e) {
			logException(e, "db");
			result = false;
		}
		return result;
	}

	/**
	 * Order: the cache entry, then the day's templates, then the day row.
	 */
	public void removeSchedule(final ScheduleDay daySchedule) {
		databaseFetcher.removeSchedule(daySchedule);
	    removeExercises(daySchedule.getExercises());
		try {
			getScheduleDayDao().delete(daySchedule);
		} catch (SQLException e) {
			logException(e, "db");
	    }
	}

	/**
	 * Clears a day's templates but keeps the day. Removing the day and adding it back gives the
	 * cache an entry for the day with no templates.
	 */
	public void removeScheduleExercises(ScheduleDay daySchedule) {
		// Clear schedule from cache but keep other schedules:
		databaseFetcher.removeSchedule(daySchedule);
		removeExercises(daySchedule.getExercises());
		// Notify cache that daySchedule is empty(!):
		databaseFetcher.addDaySchedule(daySchedule);
	}

	/**
	 * Deletes every day of the week with its templates. The week row and the cache are left
	 * untouched.
	 */
	public void removeSchedules(ScheduleWeek week) {
		CloseableIterator<ScheduleDay> iterator = week.getSchedules().closeableIterator();
		while (iterator.hasNext()) {
			ScheduleDay daySchedule = iterator.next();
			removeExercises(daySchedule.getExercises());
			try {
				getScheduleDayDao().delete(daySchedule);
			} catch (SQLException e) {
		        logException(e, "db");
		    }
		}
	}

	/**
	* Deletes all sets belonging to a template in this cache.
	* @param exerciseTemplate
	*/
	public void resetActiveExerciseEventExercisesSets(final ExerciseTemplate exerciseTemplate) {
		databaseFetcher.resetActiveExerciseEventExercisesSets(exerciseTemplate);
	}

	/**
	* Starts loading the database if it has not been started yet.
	* @param profileName
	*/
	public void restoreInstanceState(final String profileName) {
		// A fetcher that already exists is kept, so calling this again does not restart loading.
		if (databaseFetcher == null) {
			startLoadDatabaseTask(profileName);
		}
	}

	/**
	 * Search in exercisetemplate index.
	 * @param pattern
	 */
	public List<ExerciseTemplate> searchExerciseTemplateIndex(String pattern) {
		List<ExerciseTemplate> list;
		try {
			Dao<ExerciseTemplate, Integer> et = getExerciseTemplateDao();
			QueryBuilder<ExerciseTemplate, Integer> queryb = et.queryBuilder();
			queryb.where().like("name", new SelectArg());
			PreparedQuery<ExerciseTemplate> query = queryb.prepare();

			// The pattern is wrapped in % for a substring match, so "curl" becomes "%curl%" and
			// matches "Hammer Curl", since SQLite's LIKE ignores ASCII case. A % or _ inside the
			// pattern also acts as a wildcard, and an empty pattern matches every non-null name.
			query.setArgumentHolderValue(0, "%" + pattern + "%");
			list = getExerciseTemplateDao().query(query);
		} catch (SQLException e) {
			logException(e, "db");
			list = new ArrayList<ExerciseTemplate>();
		}
		return list;
    }

	/**
	 * Substring search on category names, built the same way as the template search; an error
	 * gives an empty list.
	 */
	public List<ExerciseCategory> searchForExerciseCategoryByNameWildcard(String pattern) {
		List<ExerciseCategory> list;
		try {
			Dao<ExerciseCategory, Integer> ec = getExerciseCategoryDao();
			QueryBuilder<ExerciseCategory, Integer> queryb = ec.queryBuilder();
			queryb.where().like("name", new SelectArg());
			PreparedQuery<ExerciseCategory> query = queryb.prepare();

			query.setArgumentHolderValue(0, "%" + pattern + "%");
			list = getExerciseCategoryDao().query(query);
		} catch (SQLException e) {
			logException(e, "db");
			list = new ArrayList<ExerciseCategory>();
		}
		return list;
	}

	/**
	 * Search in sampleexercisetemplate index.
	 * @param pattern
	 */
	public List<SampleExerciseTemplate> searchSampleExerciseTemplateIndex(String pattern) {
		List<SampleExerciseTemplate> list;
		try {
			Dao<SampleExerciseTemplate, Integer> et = getSampleExerciseTemplateDao();
			QueryBuilder<SampleExerciseTemplate, Integer> queryb = et.queryBuilder();
			queryb.where().like("name", new SelectArg());
			PreparedQuery<SampleExerciseTemplate> query = queryb.prepare();

			// Same %pattern% binding as the other searches, applied to sample template names.
			query.setArgumentHolderValue(0, "%" + pattern + "%");
			list = getSampleExerciseTemplateDao().query(query);
		} catch (SQLException e) {
			logException(e, "db");
			list = new ArrayList<SampleExerciseTemplate>();
		}
		return list;
	}

	/**
	 * Renames a template only when the name really changed, writing the database first and then
	 * updating the cache entry with the same id.
	 */
	public void setExerciseName(final int exerciseTemplateId, final String exerciseName) {
		ExerciseTemplate exerciseTemplate = getExerciseTemplate(exerciseTemplateId);
		String oldName = exerciseTemplate.getName();
		if (!oldName.equals(exerciseName)) {
			exerciseTemplate.setName(exerciseName);
			updateExerciseTemplate(exerciseTemplate);
			// Changed name. Update the cache too.
			databaseFetcher.setExerciseNameForCache(exerciseTemplateId, exerciseName);
		}
	}

	/**
	 * Stores the URI on the template with the given id and returns true once the update ran. A
	 * null URI returns false without touching the database.
	 */
	public boolean setMusicURI(final int id, final String musicURI) {
		boolean good = false;
		if (musicURI != null) {
			try {
				Dao<ExerciseTemplate, Integer> et = getExerciseTemplateDao();
				ExerciseTemplate exercise = et.queryForId(id);
				exercise.setMusicURI(musicURI);
				et.update(exercise);
				good = true;
			} catch (SQLException e) {
				logException(e, "db");
			}
		}
		return good;
	}

	/**
	* Init databaseFetcher to the specific profile and start loading it.
	* 
	* @param activeProfileName
	* @return The loaded profile or null.
	*/
	public Profile startLoadDatabaseTask(String activeProfileName) {
		// Creates a fetcher for the profile only when none exists; an existing fetcher is reused
		// and told the new name through its own startLoadDatabaseTask.
		try {
			// Check if we need to create the DatabaseFetcher:
			if (databaseFetcher == null) {
				// Create a new DatabaseFetcher entry for this profile:
				setActiveProfile(activeProfileName);
			}
			return databaseFetcher.startLoadDatabaseTask(activeProfileName, this);
		} catch (Throwable t) {
			AndroidHelper.logException(t, "startLoadDatabaseTask failed.", context);
			return null;
		}
	}

	/**
	 * Asynchronously update the active day schedule in database.
	 */
	public void updateActiveDaySchedule() {
		// Queued on the executor, so it runs after any removal or update submitted earlier.
		executorService.execute(new ActiveDayScheduleUpdater(this));
	}

	/**
	 * Update exercise.
	 * @param ec
	 */
	public void updateExercise(final Exercise ec) {
		try {
			getExerciseDao().update(ec);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	public void updateExerciseCategory(ExerciseCategory ec) {
		try {
			getExerciseCategoryDao().update(ec);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	public void updateExerciseEvent(final ExerciseEvent exerciseEvent) {
		try {
			getExerciseEventDao().update(exerciseEvent);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	/**
	 * Returns true only when the update touched exactly one row. A failed update leaves the count
	 * at 0 and returns false, as does a set with no matching row.
	 */
	public boolean updateExerciseSet(final ExerciseSet exerciseSet) {
		boolean good = true;
		int updated = 0;
		try {
			// TODO: Should we put this update in cache?
			updated = getExerciseSetDao().update(exerciseSet);
		} catch (SQLException e) {
			logException(e, "db");
		}
		good = updated == 1;
		return good;
	}

	public void updateExerciseTemplate(final ExerciseTemplate exercise) {
		try {
			getExerciseTemplateDao().update(exercise);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	/**
	 * The update runs later on the executor, so a read made right after this call may still see
	 * the old values.
	 */
	public void updateProfile(final Profile profile) {
		// Asynchronously update profile in db.
		executorService.execute(new ProfileUpdater(this, profile));
	}

	public void updateScheduleDay(final ScheduleDay daySchedule) {
		try {
			getScheduleDayDao().update(daySchedule);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	public void updateScheduleWeek(final ScheduleWeek scheduleWeek) {
		try {
			getScheduleWeeksDao().update(scheduleWeek);
		} catch (SQLException e) {
			logException(e, "db");
		}
	}

	/**
	 * Needs a fetcher; the waiting is done by DatabaseFetcher.waitForLoadDatabaseTask.
	 */
	public void waitForLoadDatabaseTask(final Runnable waitTask) {
		databaseFetcher.waitForLoadDatabaseTask(waitTask);
	}

	/**
	 * Blocks the calling thread until the last started population task finishes, then runs
	 * waitTask on that same thread. With no task started it runs waitTask at once. An interruption
	 * or a failed task is logged and waitTask still runs.
	 */
	public void waitForPopulateDatabaseTask(final Runnable waitTask) {
		if (populateDatabaseTask != null) {
			try {
				populateDatabaseTask.get();
			} catch (InterruptedException e) {
				logException(e, "waitForPopulateDatabaseTask");
			} catch (ExecutionException e) {
				logException(e, "waitForPopulateDatabaseTask");
			}
		}
		// Done waiting. Now run the task.
		waitTask.run();
	}

	// Constants

	public static final String CARDIO_CATEGORY_NAME = "Cardio";
	/**
	 * These cardio names are the keys populateSampleExerciseTemplates uses for the time-based
	 * samples; CARDIO_CATEGORY_NAME equals the name it gives the cardio category.
	 */
	public static final String JUMP_ROPE = "Jump Rope";
	public static final String RUNNING_TREADMILL = "Running Treadmill";
	public static final String STEP_MACHINE = "Step Machine";
	public static final String CROSS_TRAINER = "Cross Trainer";
	public static final String BURPEE = "Burpee";
	public static final String JUMPING_JACK = "Jumping Jack";

}
