/*
 * Keeps in-memory caches of one profile's schedule days, exercise templates, events, exercises and
 * sets, mostly in maps keyed by template, day or event. The constructor only resolves the profile
 * and its schedule week. The maps exerciseEvents, mostRecentExercises and mostRecentExerciseEvents
 * are not created here, so the methods that read them need them assigned first.
 * changeActiveExerciseEvent selects the ongoing event and refills the active-event caches through
 * getExercisesAndSets. The put methods grow those caches as sets are logged, and exerciseFinished
 * and eventFinished move finished results into the history maps. getExercises and
 * updateActiveDaySchedule rebuild the active day's sorted template set under this object's lock.
 */
package se.norroren.gymtracker;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseAndSets;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.GymColor;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.data.ScheduleWeek;
import se.norroren.gymtracker.exercise.ExerciseTemplateIndexValueComparator;
import se.norroren.gymtracker.model.ExerciseRoutine;

/**
 * In-memory caches of one profile's schedule days, templates, events, exercises and sets. The
 * getters return the cached maps themselves, so callers share and can change the same objects;
 * the active day's sorted templates are the one exception.
 */
public class DatabaseFetcher {
	/**
	 * Used for every database read and write, and for the executor that deletes exercises in
	 * eventFinished.
	 */
	final DatabaseHelper databaseHelper;

	/**
	 * For each template, the Exercise rows recorded for it in events, in insertion order; one
	 * exercise is listed at most once per template by equals.
	 */
	HashMap<ExerciseTemplate, ArrayList<Exercise>> allExercisesWithEvents;
	/**
	 * Keys are ExerciseTemplate objects; each maps to the ongoing event's Exercise for that
	 * template, and a later exercise with the same template replaces the earlier one.
	 */
	HashMap<ExerciseTemplate, Exercise> activeExerciseEventExercisesByTemplateId;
	/**
	 * Set lists of the ongoing event per template; putActiveExerciseEventExercises adds to these
	 * lists in place.
	 */
	HashMap<ExerciseTemplate, ArrayList<ExerciseSet>> activeExerciseEventExerciseSets;
	/**
	 * Starts with natural ordering; getExercises replaces it with a set ordered by
	 * ExerciseTemplateIndexValueComparator when it reloads the active day.
	 */
	TreeSet<ExerciseTemplate> activeDayScheduleSortedExercises;
	HashMap<ExerciseTemplate, ExerciseAndSets> mostRecentExerciseValues;
	/**
	 * A TreeMap without a comparator, so ScheduleDay keys must be Comparable and the days iterate
	 * in that order.
	 */
	TreeMap<ScheduleDay, ArrayList<ExerciseTemplate>> allExerciseTemplates;
	HashMap<ScheduleDay, ExerciseEvent> mostRecentExerciseEvents;
	HashMap<ExerciseTemplate, Integer> maxNumberOfSetsFound;
	/**
	 * Per event, its exercises and their sets; removeSet and exerciseFinished edit the inner lists
	 * in place.
	 */
	TreeMap<ExerciseEvent, TreeMap<Exercise, ArrayList<ExerciseSet>>> exerciseEvents;
	TreeMap<Exercise, ArrayList<ExerciseSet>> mostRecentExercises;
	LoadDatabaseTask loadDatabaseTask;
	ArrayList<GymColor> colors;
	ScheduleDay activeSchedule;
	boolean databaseFetcherDone;
	private final String nameOfActiveProfile;
	Profile activeProfile;
	ScheduleWeek week;
	/**
	 * Created on first use in waitForLoadDatabaseTask; being single-threaded, queued waits run one
	 * at a time in submission order.
	 */
	private ExecutorService waitForLoadDatabaseTaskExecutor;
	
	/**
	 * Loads the profile with the given name. If it can not be loaded, falls back to the profile
	 * with id 1.
	 * <br/><br/>
	 * If even that fails, or the profile has no schedule week, an exception is thrown.
	 * @param helper
	 * @param nameOfActiveProfile
	 * @throws SQLException
	 */

	public DatabaseFetcher(DatabaseHelper helper, String nameOfActiveProfile) throws SQLException {
		// Every cache is created empty before the profile lookup, so a fetcher whose profile
		// lookup later fails never has half-built maps.
		databaseHelper = helper;
		allExercisesWithEvents = new HashMap<ExerciseTemplate, ArrayList<Exercise>>();
		activeExerciseEventExercisesByTemplateId = new HashMap<ExerciseTemplate, Exercise>();
		activeExerciseEventExerciseSets = new HashMap<ExerciseTemplate, ArrayList<ExerciseSet>>();
		activeDayScheduleSortedExercises = new TreeSet<ExerciseTemplate>();
		mostRecentExerciseValues = new HashMap<ExerciseTemplate, ExerciseAndSets>();
		allExerciseTemplates = new TreeMap<ScheduleDay, ArrayList<ExerciseTemplate>>();
		maxNumberOfSetsFound = new HashMap<ExerciseTemplate, Integer>();
		colors = new ArrayList<GymColor>();
		databaseFetcherDone = false;
		this.nameOfActiveProfile = nameOfActiveProfile;
		// Get the active profile from database.
		activeProfile = helper.getProfile(nameOfActiveProfile);
		// A name that matches no profile is not an error while a profile with id 1 exists; in that
		// case activeProfile differs from nameOfActiveProfile.
		if (activeProfile == null) {
			// Fall back to the profile with id 1.
			activeProfile = helper.getProfile(1);
			if (activeProfile == null) {
				throw new SQLException("No profile with name " + nameOfActiveProfile + " and no profile with id 1");
			}
		}
		// The week is required because updateActiveDaySchedule reads and writes its active
		// schedule id.
		week = activeProfile.getScheduleWeek();
		if (week == null) {
			throw new SQLException("No Schedule Week in profile " + nameOfActiveProfile);
		}
	}

	/**
	 * This method is used to get all the exercises, in the proper order, that belongs to a specific day schedule.
	 * Synchronized with updateActiveDaySchedule, since the helper's executor and the main thread
	 * may rebuild the active day's sorted set at the same time.
	 * @param day
	 */
	final synchronized LinkedHashMap<ExerciseTemplate, ArrayList<ExerciseSet>> getExercises(ScheduleDay day) {
		// A LinkedHashMap keeps the order in which the day's foreign collection returns templates;
		// each value starts as a new empty set list.
		LinkedHashMap<ExerciseTemplate, ArrayList<ExerciseSet>> exercises = new LinkedHashMap<ExerciseTemplate, ArrayList<ExerciseSet>>();
		if (day != null) {
			// Without an active schedule nothing is loaded, so even a valid day yields an empty
			// map.
			if (activeSchedule == null) {
				AndroidHelper.logProblem("getExercises(" + day.getName() + "): activeSchedule is null.", DatabaseHelper.context);
			} else {
				ForeignCollection<ExerciseTemplate> exerciseTemplates = day.getExercises();
				if (exerciseTemplates != null) {
					CloseableIterator<ExerciseTemplate> iterator = exerciseTemplates.closeableIterator();
					while (iterator.hasNext()) {
						ExerciseTemplate exerciseTemplate = iterator.next();
						ArrayList<ExerciseSet> exerciseSets = new ArrayList<ExerciseSet>();
						exercises.put(exerciseTemplate, exerciseSets);
					}
					// Closing releases the database cursor behind the closeable iterator; without
					// it the cursor stays open.
					iterator.closeQuietly();
				}
				// Days are matched by id, not by reference, so a freshly queried copy of the
				// active day still rebuilds the sorted set.
				if (day.id == activeSchedule.id) {
					// The set is replaced rather than cleared, so copies handed out by
					// getActiveScheduleSortedExercises keep their contents; templates the
					// comparator ranks equal collapse into one entry.
					activeDayScheduleSortedExercises = new TreeSet<ExerciseTemplate>(new ExerciseTemplateIndexValueComparator());
					activeDayScheduleSortedExercises.addAll(exercises.keySet());
				}
			}
		}
		return exercises;
	}

	/**
	 * Loads the exercises and sets of the given event into the active event caches
	 * when it is the ongoing event of the active profile.
	 * @param controllingEvent
	 */
	final void getExercisesAndSets(ExerciseEvent controllingEvent) {
		// A null exercise collection leaves both active caches unchanged.
		ForeignCollection<Exercise> exercises = controllingEvent.getExercises();
		if (exercises != null) {
			CloseableIterator<Exercise> exerciseIterator = exercises.closeableIterator();
			while (exerciseIterator.hasNext()) {
				Exercise exercise = exerciseIterator.next();
				// The sets are copied into a list so the cursor can be closed before caching.
				CloseableIterator<ExerciseSet> exerciseSets = exercise.getSets().closeableIterator();
				// The sets of this exercise.
				ArrayList<ExerciseSet> setsList = new ArrayList<ExerciseSet>();
				while (exerciseSets.hasNext()) {
					ExerciseSet exerciseSet = exerciseSets.next();
					setsList.add(exerciseSet);
				}
				exerciseSets.closeQuietly();
				// Only the ongoing event fills the active event caches.
				if (activeProfile.ongoingEvent == controllingEvent) {
					ExerciseTemplate exerciseTemplate = exercise.getExerciseTemplate();
					if (exerciseTemplate != null) {
						// Exercises without a template are skipped; the test above compares
						// references, so only the very event object stored as ongoing fills the
						// caches.
						activeExerciseEventExercisesByTemplateId.put(exerciseTemplate, exercise);
						activeExerciseEventExerciseSets.put(exerciseTemplate, setsList);
					}
				}
			}
			exerciseIterator.closeQuietly();
		}
	}

	public void addDaySchedule(ScheduleDay day) {
		// Replaces any existing template list for the day with an empty one.
		allExerciseTemplates.put(day, new ArrayList<ExerciseTemplate>());
	}

	public void	addExerciseTemplate(ExerciseTemplate exerciseTemplate) {
		ScheduleDay day = exerciseTemplate.getScheduleDay();
		// Adding the same template twice appends it twice, since the list does not check for
		// duplicates.
		ArrayList<ExerciseTemplate> templates = allExerciseTemplates.get(day);
		if (templates == null) {
			templates = new ArrayList<ExerciseTemplate>();
		}
		templates.add(exerciseTemplate);
		allExerciseTemplates.put(exerciseTemplate.getScheduleDay(), templates);
	}

	public void cancelLoadDatabaseTask() {
		if (loadDatabaseTask != null) {
			// cancel(true) asks the task to stop, and get() then returns or throws; any of the
			// three listed exceptions is swallowed, so the field is always cleared afterwards.
			loadDatabaseTask.cancel(true);
			try {
				loadDatabaseTask.get();
			} catch (InterruptedException e) {
				// Ignore.
			} catch (ExecutionException e) {
				// Ignore.
			} catch (CancellationException e) {
				// Ignore.
			}
			loadDatabaseTask = null;
		}
	}

	/**
	 * Makes the given event the ongoing event of the active profile and reloads the active event caches.
	 * @param controllingEvent
	 */
	public void changeActiveExerciseEvent(ExerciseEvent controllingEvent) {
		// Events are compared by reference; selecting the event that is already ongoing does
		// nothing and keeps the cached sets.
		if (activeProfile.ongoingEvent == null || activeProfile.ongoingEvent != controllingEvent) {
			// The caches are cleared first so entries of the previous event do not remain under
			// the same templates.
			activeExerciseEventExercisesByTemplateId.clear();
			activeExerciseEventExerciseSets.clear();
			activeProfile.ongoingEvent = controllingEvent;
			// The profile is saved before loading, and getExercisesAndSets fills the caches only
			// because ongoingEvent now equals the argument.
			databaseHelper.updateProfile(activeProfile);
			getExercisesAndSets(activeProfile.ongoingEvent);
		}
	}

	/**
	 * Cleans up a finished event.
	 * <br/><br/>
	 * <ul>
		 * <li>Exercises without any set with values are removed.</li>
		 * <li>Sets without values are removed from exercises that have values.</li>
		 * <li>If no set has values, the event itself is removed.</li>
		 * <li>Otherwise the cache data is updated.</li>
		 * </ul>
	 * @param controllingEvent
	 * @return true if at least one set in the event has values.
	 */
	public boolean eventFinished(ExerciseEvent controllingEvent) {
		boolean atleastOneSetHasValues = false;
		// Refreshing first makes the exercise and set collections reflect the database rather than
		// stale objects.
		databaseHelper.refreshExerciseEvent(controllingEvent);
		ArrayList<Exercise> exercisesWithNoValues = new ArrayList<Exercise>();
		CloseableIterator<Exercise> exIter = controllingEvent.getExercises().closeableIterator();
		ArrayList<ExerciseSet> exerciseSetsWithNoValues = new ArrayList<ExerciseSet>();
		while (exIter.hasNext()) {
			Exercise ex = exIter.next();
			boolean exerciseHasValues = false;
			ArrayList<ExerciseSet> zeroExerciseSets = new ArrayList<ExerciseSet>();
			CloseableIterator<ExerciseSet> exSetIter = ex.getSets().closeableIterator();
			while (exSetIter.hasNext()) {
				ExerciseSet exSet = exSetIter.next();
				// A set counts as empty only when reps and weight are both zero; for example 0
				// reps at 20 weight counts as a value and keeps the exercise.
				if (exSet.getNumberOfReps() == 0 && exSet.getWeight() == 0) {
					zeroExerciseSets.add(exSet);
					continue;
				}
				atleastOneSetHasValues = true;
				exerciseHasValues = true;
			}
			exSetIter.closeQuietly();
			// Empty sets are removed one by one only from exercises that have values; an exercise
			// with no values is deleted whole, sets included.
			if (exerciseHasValues) {
				exerciseSetsWithNoValues.addAll(zeroExerciseSets);
			} else {
				exercisesWithNoValues.add(ex);
			}
		}
		exIter.closeQuietly();
		/*
		 * Remove exercises without values.
		 */
		for (Exercise exercise : exercisesWithNoValues) {
			// Cache removals happen here at once, while the database deletion below runs later on
			// the helper's executor.
			removeExercise(exercise);
			ArrayList<Exercise> eventExercises = allExercisesWithEvents.get(exercise.getExerciseTemplate());
			if (eventExercises != null) {
				eventExercises.remove(exercise);
				// An emptied list drops its template key, so the template no longer appears to
				// have exercises with events.
				if (eventExercises.isEmpty()) {
					allExercisesWithEvents.remove(exercise.getExerciseTemplate());
				} else {
					allExercisesWithEvents.put(exercise.getExerciseTemplate(), eventExercises);
				}
			}
			databaseHelper.executorService.execute(new ExerciseWithSetsDeleter(this, exercise));
		}
		for (ExerciseSet set : exerciseSetsWithNoValues) {
			databaseHelper.removeExerciseSet(set);
		}
		// With no values anywhere, the event is removed from the caches first and then from the
		// database.
		if (!atleastOneSetHasValues) {
			removeExerciseEvent(controllingEvent);
			databaseHelper.removeExerciseEventOnlyDB(controllingEvent);
		} else {
			/*
			 * Update cache data.
			 */
			Iterator<Exercise> exIterator = mostRecentExercises.keySet().iterator();
			while (exIterator.hasNext()) {
				// Refresh each recent exercise and update the max number of sets.
				Exercise next = exIterator.next();
				databaseHelper.refreshExercise(next);
				setMaxNumberOfSetsFound(next);
			}
			// The event's map is built from the active caches, so it covers the ongoing event's
			// exercises whichever event is passed in.
			TreeMap<Exercise, ArrayList<ExerciseSet>> eventExercises = new TreeMap<Exercise, ArrayList<ExerciseSet>>();
			for (Exercise exercise : activeExerciseEventExercisesByTemplateId.values()) {
				eventExercises.put(exercise, activeExerciseEventExerciseSets.get(exercise.getExerciseTemplate()));
			}
			// An entry already present, for example one filled by exerciseFinished, is kept
			// instead of replaced.
			if (!exerciseEvents.containsKey(controllingEvent)) {
				exerciseEvents.put(controllingEvent, eventExercises);
			}
			ExerciseEvent latestEvent = mostRecentExerciseEvents.get(controllingEvent.getDaySchedule());
			// Only a strictly later start time replaces the day's latest event; an equal start
			// time keeps the existing one.
			if (latestEvent == null || controllingEvent.getTimeStart() > latestEvent.getTimeStart()) {
				mostRecentExerciseEvents.put(controllingEvent.getDaySchedule(), controllingEvent);
			}
		}
		return atleastOneSetHasValues;
	}

	public void exerciseFinished(Exercise exercise, ArrayList<ExerciseSet> exerciseSets) {
		// Each exercise is recorded once; a null map also ends the call.
		if (mostRecentExercises == null || mostRecentExercises.containsKey(exercise)) {
			return;
		}
		// Exercises whose sets ExerciseSet.isNonZero rejects are not recorded.
		if (!ExerciseSet.isNonZero(exerciseSets.toArray(new ExerciseSet[exerciseSets.size()]))) {
			return;
		}
		// Only logs; the steps below still run and throw if either map is null.
		if (mostRecentExerciseValues == null || exerciseEvents == null) {
			databaseHelper.logProblem("Variables in exerciseFinished method are null " + mostRecentExerciseValues + "---" + exerciseEvents + "+++" + exercise + "'''" + exerciseSets);
		}
		// The same list object goes into mostRecentExercises and exerciseEvents, so removing a set
		// from it shows up in both.
		mostRecentExercises.put(exercise, exerciseSets);
		mostRecentExerciseValues.put(exercise.getExerciseTemplate(), new ExerciseAndSets(exercise, exerciseSets));
		TreeMap<Exercise, ArrayList<ExerciseSet>> eventExercise = exerciseEvents.get(exercise.getParentEvent());
		if (eventExercise == null) {
			eventExercise = new TreeMap<Exercise, ArrayList<ExerciseSet>>();
		}
		eventExercise.put(exercise, exerciseSets);
		exerciseEvents.put(exercise.getParentEvent(), eventExercise);
	}

	public HashMap<ExerciseTemplate, Exercise> getActiveExerciseEventExercisesByTemplateId() {
		return activeExerciseEventExercisesByTemplateId;
	}

	public ArrayList<ExerciseSet> getActiveExerciseEventExercisesSets(ExerciseTemplate exerciseTemplate) {
		// Returns null when no sets are cached for the template.
		return activeExerciseEventExerciseSets.get(exerciseTemplate);
	}

	/**
	 * Get the active profile of the fetcher.
	 * @return Profile
	 */
	public Profile getActiveProfile() {
		return activeProfile;
	}

	/**
	 * A copy, taken while no other thread rebuilds the set.
	 */
	public synchronized TreeSet<ExerciseTemplate> getActiveScheduleSortedExercises() {
		// Because the argument's static type is TreeSet, the SortedSet constructor is chosen and
		// the copy keeps the index comparator.
		return new TreeSet<ExerciseTemplate>(activeDayScheduleSortedExercises);
	}

	public ArrayList<GymColor> getAllColors() {
		return colors;
	}

	public TreeMap<ExerciseEvent, TreeMap<Exercise, ArrayList<ExerciseSet>>> getAllExerciseEventsExercises() {
		return exerciseEvents;
	}

	public TreeMap<ScheduleDay, ArrayList<ExerciseTemplate>> getAllExerciseTemplates() {
		return allExerciseTemplates;
	}

	public HashMap<ExerciseTemplate, ArrayList<Exercise>> getAllExercisesWithEvents() {
		return allExercisesWithEvents;
	}
	
	public List<ExerciseEvent> getExerciseEventsMostRecentFirst() {
		QueryBuilder<ExerciseEvent, Integer> queryBuilder;
		List<ExerciseEvent> query = new ArrayList<ExerciseEvent>();
		try {
			Dao<ExerciseEvent, Integer> dao = databaseHelper.getExerciseEventDao();
			// Higher ids are taken as newer events; on SQLException the empty list is returned.
			queryBuilder = dao.queryBuilder().orderBy("id", false/*DESC*/);
			// Only events whose parent_id is the active profile's id are returned.
			queryBuilder.where().eq("parent_id", activeProfile.id);
			query = dao.query(queryBuilder.prepare());
		} catch (SQLException e1) {
			databaseHelper.logException(e1, "getExerciseEventsMostRecentFirst" + activeProfile);
		}
		return query;
	}
	
	public HashMap<ScheduleDay, ExerciseRoutine> getExerciseRoutines() {
		// A LinkedHashMap keeps the days in the order the query returned them.
		HashMap<ScheduleDay, ExerciseRoutine> routines = new LinkedHashMap<ScheduleDay, ExerciseRoutine>();
		if (activeProfile == null) {
			// All profiles were removed before this method fired.
			AndroidHelper.logProblem("activeProfile was null when getExerciseRoutines fired. All profiles removed before this happened.", DatabaseHelper.context);
			return routines;
		}
		List<ScheduleDay> days = new ArrayList<ScheduleDay>();
		try {
			Dao<ScheduleDay, Integer> dao = databaseHelper.getScheduleDayDao();
			QueryBuilder<ScheduleDay, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("parent_id", activeProfile.getScheduleWeek());
			PreparedQuery<ScheduleDay> prepared = queryBuilder.prepare();
			days = dao.query(prepared);
		} catch (SQLException e) {
			AndroidHelper.logException(e, "getExerciseRoutines", DatabaseHelper.context);
		}
		Set<ScheduleDay> hasEvent = new HashSet<ScheduleDay>();
		for (ScheduleDay scheduleDay : days) {
			// The refresh loads the day's foreign collection of templates before it is read.
			databaseHelper.refreshScheduleDay(scheduleDay);
			List<ExerciseTemplate> templates = new ArrayList<ExerciseTemplate>();
			Set<ExerciseCategory> categories = new TreeSet<ExerciseCategory>();
			if (!scheduleDay.getExercises().isEmpty()) {
				CloseableIterator<ExerciseTemplate> exIter = scheduleDay.getExercises().closeableIterator();
				while (exIter.hasNext()) {
					ExerciseTemplate exerciseTemplate = exIter.next();
					templates.add(exerciseTemplate);
					// Categories go into a TreeSet, so a category shared by several templates of
					// the day appears once.
					List<ExerciseCategory> lookupCategoriesForExerciseTemplate = databaseHelper.lookupCategoriesForExerciseTemplate(exerciseTemplate, true);
					categories.addAll(lookupCategoriesForExerciseTemplate);
				}
				exIter.closeQuietly();
				if (!templates.isEmpty()) {
					// Only days with exercises become routines.
					routines.put(scheduleDay, new ExerciseRoutine(scheduleDay, templates, categories));
				}
			}
		}
		List<ExerciseEvent> events = getExerciseEventsMostRecentFirst();
		// Events arrive newest first, so the first event seen for a day is its latest, and
		// hasEvent skips the older ones.
		for (ExerciseEvent event : events) {
			ScheduleDay day = event.getDaySchedule();
			if (!hasEvent.contains(day)) {
				hasEvent.add(day);
				// A day with an event but no templates has no routine, so only a log entry is
				// written.
				ExerciseRoutine r = routines.get(day);
				if (r != null) {
					r.setLastRunText(event);
					r.setLastEventStillOngoing(databaseHelper.isContinueExercise(day));
				} else {
					databaseHelper.logProblem("getExerciseRoutines(): Event was null. " + day + " events: " + events + " routines: " + routines);
				}
			}
			// The loop stops once one event has been seen for as many days as were queried; with
			// three days, it ends right after the third distinct day.
			if (hasEvent.size() == days.size()) {
				break;
			}
		}
		return routines;
	}
	
	/**
	 * Returns the highest number of sets found in any of the exercises
	 * that map to the given exercise template, or 0 if none was found.
	 */
	public int getMaxNumberOfSetsFound(ExerciseTemplate exerciseTemplate) {
		Integer maxNumberOfSets = maxNumberOfSetsFound.get(exerciseTemplate);
		if (maxNumberOfSets == null) {
			maxNumberOfSets = Integer.valueOf(0);
		}
		return maxNumberOfSets;
	}

	public ExerciseAndSets getMostRecentExerciseValues(ExerciseTemplate exerciseTemplate) {
		return mostRecentExerciseValues.get(exerciseTemplate);
	}

	public String getNameOfActiveProfile() {
		return nameOfActiveProfile;
	}

	/**
	 * @return True if there is at most one exercise event and at most three exercises
	 * in the active exercise event.
	 */
	public boolean isFirstTime() {
		// exerciseEvents must be non-null; for example, one finished event and three exercises in
		// the ongoing event still return true.
		return exerciseEvents.size() <= 1 && activeExerciseEventExercisesByTemplateId.size() <= 3;
	}

	public void onExerciseTypeChanged(ExerciseTemplate exerciseTemplate,
			byte newTypeOfExercise, byte oldTypeOfExercise) {
		// Only the cached recent values are dropped, so getMostRecentExerciseValues returns null
		// for this template until it is recorded again; both type arguments are unused.
		mostRecentExerciseValues.remove(exerciseTemplate);
	}

	public void putActiveExerciseEventExercises(Exercise exercise, ExerciseSet newExerciseSet) {
		// Requires a set list already cached for the template; the new set is appended to that
		// list in place.
		ArrayList<ExerciseSet> exerciseSets = activeExerciseEventExerciseSets.get(exercise.getExerciseTemplate());
		exerciseSets.add(newExerciseSet);
		putActiveExerciseEventExercises(exercise.getExerciseTemplate(), exercise, exerciseSets);
	}

	public void putActiveExerciseEventExercises(ExerciseTemplate exerciseTemplate,
			Exercise exercise, ArrayList<ExerciseSet> exSets) {
		activeExerciseEventExercisesByTemplateId.put(exerciseTemplate, exercise);
		activeExerciseEventExerciseSets.put(exerciseTemplate, exSets);
		ArrayList<Exercise> eventExercises = allExercisesWithEvents.get(exerciseTemplate);
		boolean newEvent = false;
		// newEvent marks a new list or a newly added exercise, so an exercise is listed at most
		// once per template.
		if (eventExercises == null) {
			eventExercises = new ArrayList<Exercise>();
			newEvent = true;
		}
		if (!eventExercises.contains(exercise)) {
			eventExercises.add(exercise);
			newEvent = true;
		}
		if (newEvent) {
			allExercisesWithEvents.put(exerciseTemplate, eventExercises);
		}
	}

	public void putActiveExerciseEventExercises(ExerciseTemplate exerciseTemplate,
			Exercise exercise, ExerciseSet exerciseSet) {
		ArrayList<ExerciseSet> exerciseSets = activeExerciseEventExerciseSets.get(exerciseTemplate);
		// Unlike the two-argument overload, this one creates the set list when none is cached.
		if (exerciseSets == null) {
			exerciseSets = new ArrayList<ExerciseSet>();
		}
		exerciseSets.add(exerciseSet);
		putActiveExerciseEventExercises(exerciseTemplate, exercise, exerciseSets);
	}

	public void putAllExerciseTemplates(ScheduleDay scheduleDay, ArrayList<ExerciseTemplate> exerciseTemplates) {
		allExerciseTemplates.put(scheduleDay, exerciseTemplates);
	}

	public void removeActiveExerciseEventExercises(Exercise exercise) {
		// Both active caches are keyed by the exercise's template, so this clears whatever
		// exercise the ongoing event holds for it.
		activeExerciseEventExercisesByTemplateId.remove(exercise.getExerciseTemplate());
		activeExerciseEventExerciseSets.remove(exercise.getExerciseTemplate());
	}

	public void removeActiveExerciseEventExercisesSetsCache(ExerciseTemplate exerciseTemplate) {
		activeExerciseEventExerciseSets.remove(exerciseTemplate);
	}

	public void removeExercise(Exercise exercise) {
		// An emptied list stays in the map, unlike in eventFinished.
		ArrayList<Exercise> exercises = allExercisesWithEvents.get(exercise.getExerciseTemplate());
		if (exercises != null) {
			exercises.remove(exercise);
		}
	}

	public void removeExerciseEvent(ExerciseEvent controllingEvent) {
		TreeMap<Exercise, ArrayList<ExerciseSet>> treeMap = exerciseEvents.remove(controllingEvent);
		// values().remove drops only one day entry that maps to this event.
		mostRecentExerciseEvents.values().remove(controllingEvent);
		if (treeMap != null) {
			// Each of the event's exercises is also removed from its template's list in
			// allExercisesWithEvents.
			for (Map.Entry<Exercise, ArrayList<ExerciseSet>> entry : treeMap.entrySet()) {
				Exercise key = entry.getKey();
				ArrayList<Exercise> eventExercises = allExercisesWithEvents.get(key.getExerciseTemplate());
				if (eventExercises != null) {
					eventExercises.remove(key);
				}
			}
		}
	}

	/**
	 * Remove the template from all caches.
	 * @param exerciseTemplate
	 */
	public void removeExerciseTemplate(ExerciseTemplate exerciseTemplate) {
		// Update the cache.
		ScheduleDay scheduleDay = exerciseTemplate.getScheduleDay();
		// A template with no schedule day stays in every cache.
		if (scheduleDay != null) {
			if (scheduleDay.equals(activeSchedule)) {
				activeDayScheduleSortedExercises.remove(exerciseTemplate);
			}
			mostRecentExerciseValues.remove(exerciseTemplate);
			activeExerciseEventExerciseSets.remove(exerciseTemplate);
			activeExerciseEventExercisesByTemplateId.remove(exerciseTemplate);
			allExercisesWithEvents.remove(exerciseTemplate);
			maxNumberOfSetsFound.remove(exerciseTemplate);
			// The template is removed from the list itself and the same list is stored again.
			ArrayList<ExerciseTemplate> exerciseTemplates = allExerciseTemplates.get(exerciseTemplate.getScheduleDay());
			if (exerciseTemplates != null) {
				exerciseTemplates.remove(exerciseTemplate);
				allExerciseTemplates.put(exerciseTemplate.getScheduleDay(), exerciseTemplates);
			}
		}
	}

	public void removeSchedule(ScheduleDay scheduleDay) {
		// The day's template list is removed first; each template is then dropped from the other
		// caches using the day's collection from the database.
		allExerciseTemplates.remove(scheduleDay);
		CloseableIterator<ExerciseTemplate> iterator = scheduleDay.getExercises().closeableIterator();
		while (iterator.hasNext()) {
			ExerciseTemplate exerciseTemplate = iterator.next();
			removeExerciseTemplate(exerciseTemplate);
		}
		iterator.closeQuietly();
	}

	public void removeSet(ExerciseSet exerciseSet) {
		Exercise parent = exerciseSet.getParent();
		ExerciseEvent parentEvent = parent.getParentEvent();
		// The set is removed from the event's exercise list in place.
		TreeMap<Exercise, ArrayList<ExerciseSet>> treeMap = exerciseEvents.get(parentEvent);
		if (treeMap != null) {
			ArrayList<ExerciseSet> exerciseSets = treeMap.get(parent);
			if (exerciseSets != null) {
				exerciseSets.remove(exerciseSet);
				treeMap.put(parent, exerciseSets);
				exerciseEvents.put(parentEvent, treeMap);
			}
		}
		// When exerciseFinished stored the same list in both maps, this second removal finds
		// nothing left to remove.
		ArrayList<ExerciseSet> exerciseSets = mostRecentExercises.get(parent);
		if (exerciseSets != null) {
			exerciseSets.remove(exerciseSet);
			if (!mostRecentExercises.containsKey(parent)) {
				mostRecentExercises.put(parent, exerciseSets);
			}
		}
	}

	public void resetActiveExerciseEventExercisesSets(ExerciseTemplate exerciseTemplate) {
		activeExerciseEventExerciseSets.remove(exerciseTemplate);
	}

	public void setActiveSchedule(ScheduleDay activeSchedule) {
		this.activeSchedule = activeSchedule;
	}

	public void setExerciseNameForCache(int exerciseTemplateId, String exerciseName) {
		// The template is loaded fresh from the database and its exercise is put back under that
		// object; the name argument is not read.
		ExerciseTemplate exerciseTemplate = databaseHelper.getExerciseTemplate(exerciseTemplateId);
		Exercise exercise = activeExerciseEventExercisesByTemplateId.remove(exerciseTemplate);
		activeExerciseEventExercisesByTemplateId.put(exerciseTemplate, exercise);
	}

	/**
	 * Find the number of sets in the exercise and see if we should update the cache.
	 * @param exercise
	 */
	public void setMaxNumberOfSetsFound(Exercise exercise) {
		// The exercise is refreshed so the set count is current.
		databaseHelper.refreshExercise(exercise);
		Integer maxNumberOfExerciseSets = maxNumberOfSetsFound.get(exercise.getExerciseTemplate());
		ForeignCollection<ExerciseSet> sets = exercise.getSets();
		if (sets != null) {
			int size = sets.size();
			// The cached maximum only grows: with 3 cached, an exercise with 5 sets stores 5,
			// while one with 2 leaves 3; the exercise's type must also match its template's type.
			if (maxNumberOfExerciseSets == null || maxNumberOfExerciseSets < size) {
				if (exercise.getExerciseTemplate() != null) {
					if (exercise.getTypeOfExercise() == exercise.getExerciseTemplate().getTypeOfExercise()) {
						maxNumberOfSetsFound.put(exercise.getExerciseTemplate(), size);
					}
				}
			}
		}
	}

	public Profile startLoadDatabaseTask(String name, DatabaseHelper helper) {
		// No task yet starts one; a running task for a different profile name is cancelled,
		// awaited and replaced; the same name changes nothing.
		if (loadDatabaseTask == null) {
			loadDatabaseTask = new LoadDatabaseTask(this, name, helper);
			loadDatabaseTask.execute();
		} else if (!name.equals(activeProfile.name)) {
			loadDatabaseTask.cancel(true);
			try {
				loadDatabaseTask.get();
			} catch (InterruptedException e) {
				// Just ignore if the LoadDatabaseTask execution is interrupted.
			} catch (ExecutionException e) {
				// Just ignore if the LoadDatabaseTask execution has a problem.
			} catch (CancellationException e) {
				// Just ignore if the LoadDatabaseTask execution is cancelled.
			}
			loadDatabaseTask = new LoadDatabaseTask(this, name, helper);
			loadDatabaseTask.execute();
		}
		// Returns the profile held now, which may still be the old one while the new task runs.
		return activeProfile;
	}

	public void stopTasks() {
		// A LoadDatabaseCanceller is queued behind the helper's populate task.
		databaseHelper.waitForPopulateDatabaseTask(new LoadDatabaseCanceller(this));
	}

	public synchronized void updateActiveDaySchedule(ScheduleDay newDay) {
		// The week is reloaded so the active schedule id is read and written on current data.
		week = databaseHelper.getScheduleWeek(week);
		// A given day is saved as the week's active schedule; null instead loads the day the week
		// already records.
		if (newDay != null) {
			activeSchedule = newDay;
			week.activeScheduleId = activeSchedule.id;
			databaseHelper.updateScheduleWeek(week);
		} else {
			activeSchedule = databaseHelper.getScheduleDay(week.activeScheduleId);
		}
		// mostRecentExercises must be non-null; getExercises then rebuilds the sorted set, and
		// calling it here holds the same reentrant lock.
		mostRecentExercises.clear();
		activeDayScheduleSortedExercises.clear();
		getExercises(activeSchedule);
	}

	public void waitForLoadDatabaseTask(Runnable r) {
		// The executor is created on first call and reused for later waits.
		if (waitForLoadDatabaseTaskExecutor == null) {
			waitForLoadDatabaseTaskExecutor = Executors.newSingleThreadExecutor();
		}
		waitForLoadDatabaseTaskExecutor.execute(new WaitForLoadDatabaseTaskStarter(this, r));
	}

}
