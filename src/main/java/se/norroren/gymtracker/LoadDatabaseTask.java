/*
 * Background task that rebuilds the fetcher's in-memory caches for one profile: colors, the active
 * day, templates for the other days, and per-event exercise and set maps. The constructor resolves
 * the profile and its schedule week on the creating thread; doInBackground then replaces every
 * cache and fills it from ORMLite foreign collections. The fetcher's databaseFetcherDone flag is
 * false while loading and becomes true only when the load runs to the end. On cancellation the
 * method returns early, closing its open iterators and leaving the flag false.
 */
package se.norroren.gymtracker;

import android.os.AsyncTask;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseAndSets;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.GymColor;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.data.ScheduleWeek;
import se.norroren.gymtracker.exercise.ExerciseTemplateIndexValueComparator;

final class LoadDatabaseTask extends AsyncTask<Void, Void, Void> {
	private DatabaseFetcher fetcher;
	private final DatabaseHelper helper;
	
	/**
	 * Runs on the thread that creates the task, so the profile and its week are stored in the
	 * fetcher before any background work starts.
	 */
	public LoadDatabaseTask(DatabaseFetcher fetcher, final String profileName, final DatabaseHelper helper) {
		super();
		this.fetcher = fetcher;
		this.helper = helper;
		this.fetcher.activeProfile = helper.getProfile(profileName);
		this.fetcher.week = this.fetcher.activeProfile.getScheduleWeek();
	}
	
	private Void loadDatabase() {
    	// Names the worker thread so it can be told apart in thread dumps and logs.
    	Thread.currentThread().setName("LoadDatabaseTask");
    	
    	// Cleared first so callers checking the flag treat the caches as incomplete while they are
    	// rebuilt.
    	this.fetcher.databaseFetcherDone = false;
		// New collections replace the previous load's caches instead of clearing them in place.
		this.fetcher.exerciseEvents = new TreeMap<ExerciseEvent, TreeMap<Exercise, ArrayList<ExerciseSet>>>();
		this.fetcher.mostRecentExerciseEvents = new HashMap<ScheduleDay, ExerciseEvent>();
 		this.fetcher.mostRecentExercises = new TreeMap<Exercise, ArrayList<ExerciseSet>>();
 		this.fetcher.activeExerciseEventExercisesByTemplateId = new HashMap<ExerciseTemplate, Exercise>();
		this.fetcher.activeExerciseEventExerciseSets = new HashMap<ExerciseTemplate, ArrayList<ExerciseSet>>();
		// Ordered by the template index comparator rather than by natural order.
		this.fetcher.activeDayScheduleSortedExercises = new TreeSet<ExerciseTemplate>(new ExerciseTemplateIndexValueComparator());
		this.fetcher.mostRecentExerciseValues = new HashMap<ExerciseTemplate, ExerciseAndSets>();
 		this.fetcher.allExercisesWithEvents = new HashMap<ExerciseTemplate, ArrayList<Exercise>>();
 		this.fetcher.maxNumberOfSetsFound = new HashMap<ExerciseTemplate, Integer>();
 		this.fetcher.colors = new ArrayList<GymColor>();
 		this.fetcher.allExerciseTemplates = new TreeMap<ScheduleDay, ArrayList<ExerciseTemplate>>();
 		
 		try {
 			// A failing color query is logged and loading continues with whatever colors were
 			// added before the failure.
 			final Iterator<GymColor> iterator = this.fetcher.databaseHelper.getGymColorDao().queryForAll().iterator();
 			
			while (iterator.hasNext()) {
				this.fetcher.colors.add(iterator.next());
			}
		} catch (SQLException exception) {
			this.fetcher.databaseHelper.logException(exception, "db");
		}
 		
 		// The profile is refreshed before its week, events and finished or ongoing event are read
 		// below.
 		this.helper.refreshProfile(this.fetcher.activeProfile);
 		
 		// An activeScheduleId of -1 skips all schedule and event loading, so the task ends with
 		// empty caches and the done flag set.
 		if (this.fetcher.week.activeScheduleId != -1) {
 			this.fetcher.activeSchedule = this.helper.getScheduleDay(this.fetcher.week.activeScheduleId);
 			
 			// When the stored id no longer resolves to a day, the week's first day becomes active,
 			// its id is persisted and the ongoing event is cleared.
 			if (this.fetcher.activeSchedule == null && !this.fetcher.week.getSchedules().isEmpty()) {
 				this.fetcher.activeSchedule = this.fetcher.week.getSchedules().iterator().next();
 				this.fetcher.week.activeScheduleId = this.fetcher.activeSchedule.id;
 				this.helper.updateScheduleWeek(this.fetcher.week);
 				this.fetcher.activeProfile.ongoingEvent = null;
 			}
 			
 			// After a finished workout, the active day moves on only when it equals the day of
 			// that finished event.
 			if (this.fetcher.activeProfile.mostRecentFinishedEvent != null) {
 	 			final ScheduleWeek activeWeek = this.fetcher.activeProfile.getScheduleWeek();
 	 			// activeDay is the day that was finished.
 	 			ScheduleDay activeDay = this.fetcher.activeProfile.mostRecentFinishedEvent.getDaySchedule();
 	 			if (this.fetcher.activeSchedule != null && this.fetcher.activeSchedule.equals(activeDay)) {
 	 				final CloseableIterator<ScheduleDay> weekDays = activeWeek.getSchedules().closeableIterator();
 	 				
 	 				// Look for last day if it's final day then choose first day again.
 	 				if (this.fetcher.activeSchedule.nameNumber != activeWeek.getSchedules().size()) {
 	 					boolean found = false;
 	 					
 	 					// Scans forward to the active day so the following next() yields the day
 	 					// after it. Example: days A, B, C with B active stops the scan at B, and C
 	 					// becomes active. If no day matches, activeDay is left as the last day
 	 					// visited.
 	 					while (weekDays.hasNext()) {
 	 	 					activeDay = weekDays.next();
 	 	 					if (activeDay.equals(this.fetcher.activeSchedule)) {
 	 	 						found = true;
 	 	 						break;
 	 	 					}
 	 	 				}
 	 	 				
 	 	 				if (found) {
 	 	 					// If more days then this take next day.
 	 	 					activeDay = weekDays.next();
 	 	 				}
 	 				} else if (weekDays.hasNext()) {
 	 					// Last day was active take the first.
 	 					activeDay = weekDays.next();
				 	}
 	 	 			
 	 	 			// The chosen day is stored and its id persisted on the week before the
 	 	 			// iterator's cursor is released.
 	 	 			this.fetcher.activeSchedule = activeDay;
 	 	 			weekDays.closeQuietly();
 	 	 			
 	 				this.fetcher.week.activeScheduleId = this.fetcher.activeSchedule.id;
 	 				this.helper.updateScheduleWeek(this.fetcher.week);
 	 			}
 	 			
 	 			// The helper is told of the active day whether it advanced or stayed the same.
 	 			this.helper.changeActiveDaySchedule(this.fetcher.activeSchedule);
 	 		} else {
 	 			// Without a finished event the fetcher chooses the active day itself.
 	 			this.fetcher.updateActiveDaySchedule(null);
 	 		}
 			
 			if (this.fetcher.activeProfile.ongoingEvent != null) {
 	 			// Only an in-progress event has its exercises and sets loaded at this point.
 	 			this.fetcher.getExercisesAndSets(this.fetcher.activeProfile.ongoingEvent);
 	 		}
 			
 	 		final CloseableIterator<ScheduleDay> weekDays = this.fetcher.week.getSchedules().closeableIterator();
 	 		
 	 		while (weekDays.hasNext()) {
 	 			final ScheduleDay day = weekDays.next();
 	 			
 	 			// != compares references, so a day is skipped only when it is the same object as
 	 			// activeSchedule; every other day's templates are appended to its list.
 	 			if (day != this.fetcher.activeSchedule) {
     	 			final Set<ExerciseTemplate> allTemplates = this.fetcher.getExercises(day).keySet();
         			ArrayList<ExerciseTemplate> templates = this.fetcher.allExerciseTemplates.get(day);
         			
         			if (templates == null) {
         				templates = new ArrayList<ExerciseTemplate>();
         			}

         			templates.addAll(allTemplates);
 	     			this.fetcher.allExerciseTemplates.put(day, templates);
 	 			}
 	 			
 	 			// Cancellation is checked after each day; returning here skips setting the done
 	 			// flag.
 	 			if (isCancelled()) {
 	 				weekDays.closeQuietly();
 	 				return null;
 	 			}
 	 		}
 	 		
 	 		weekDays.closeQuietly();
 		
 			final CloseableIterator<ExerciseEvent> exerciseEvents = this.fetcher.activeProfile.getEvents().closeableIterator();
	 	
	 		while (exerciseEvents.hasNext()) {
	 			final ExerciseEvent exerciseEvent = exerciseEvents.next();
	 		
	 			// Keeps exercises in iteration order until they are copied into the sorted map
	 			// below.
	 			final Map<Exercise, ArrayList<ExerciseSet>> setsByExercise = new LinkedHashMap<Exercise, ArrayList<ExerciseSet>>();
	 			final CloseableIterator<Exercise> exercisesIterator = exerciseEvent.getExercises().closeableIterator();
	 		
	 			while (exercisesIterator.hasNext()) {
	 				final Exercise exercise = exercisesIterator.next();
	 				final ForeignCollection<ExerciseSet> sets = exercise.getSets();
	 				this.fetcher.setMaxNumberOfSetsFound(exercise);
	 			
	 				final CloseableIterator<ExerciseSet> setsIterator = sets.closeableIterator();
	 				final ArrayList<ExerciseSet> setsList = new ArrayList<ExerciseSet>();
	 			
	 				while (setsIterator.hasNext()) {
	 					setsList.add(setsIterator.next());
	 				}
	 				setsIterator.closeQuietly();
	 			
	 				setsByExercise.put(exercise, setsList);
	 			
	 				final ExerciseTemplate template = exercise.getExerciseTemplate();
	 				if (template != null) {
	 					ArrayList<Exercise> exercises = this.fetcher.allExercisesWithEvents.get(template);
	 				
	 					if (exercises == null) {
	 						exercises = new ArrayList<Exercise>();
	 					}
	 				
	 					exercises.add(exercise);
	 					this.fetcher.allExercisesWithEvents.put(template, exercises);
	 				
	 					final ExerciseAndSets mostRecentExerciseForTemplate = this.fetcher.mostRecentExerciseValues.get(template);
	 				
	 					// A template's latest values are set when the exercise type matches the
	 					// template's and either no entry exists yet, or this event starts later
	 					// than the stored one, has at least one set and has ended. Example: an
	 					// entry from an event starting at 100 is replaced by an ended event
	 					// starting at 200 with two sets, but not by an unended one.
	 					if (exercise.getTypeOfExercise() == template.getTypeOfExercise() && (mostRecentExerciseForTemplate == null || (mostRecentExerciseForTemplate.getExercise().getParentEvent().getTimeStart() < exerciseEvent.getTimeStart() && !setsList.isEmpty()))
	 							&& (mostRecentExerciseForTemplate == null || exerciseEvent.isEnded())) {
	 						this.fetcher.mostRecentExerciseValues.put(template, new ExerciseAndSets(exercise, setsList));
	 					}
	 				}
	 			
	 				if (isCancelled()) {
	 					exercisesIterator.closeQuietly();
	 					exerciseEvents.closeQuietly();
	 					return null;
	 				}
	 			}
	 		
	 			exercisesIterator.closeQuietly();
	 			// Reassigned for every event, so after the loop it holds the exercises of the last
	 			// event iterated; the map stored per event is a separate copy.
	 			this.fetcher.mostRecentExercises = new TreeMap<Exercise, ArrayList<ExerciseSet>>();
	 			this.fetcher.mostRecentExercises.putAll(setsByExercise);
	 			this.fetcher.exerciseEvents.put(exerciseEvent,
	 					new TreeMap<Exercise, ArrayList<ExerciseSet>>(
	 							this.fetcher.mostRecentExercises));
	 		
		 		// Keeps, per day, the event with the largest start time; on equal start times the
		 		// one seen first stays.
		 		final ExerciseEvent otherEvent = this.fetcher.mostRecentExerciseEvents.get(exerciseEvent.getDaySchedule());
			
				if (otherEvent == null || exerciseEvent.getTimeStart() > otherEvent.getTimeStart()) {
					this.fetcher.mostRecentExerciseEvents.put(exerciseEvent.getDaySchedule(), exerciseEvent);
				}
	 		}
	 	
	 		exerciseEvents.closeQuietly();
 		}
	 	
	 	// Reached on every completed path, including when the active schedule id is -1.
	 	this.fetcher.databaseFetcherDone = true;
	 	
	 	return null;
    }
    
	@Override
	protected final Void doInBackground(Void... params) {
		return loadDatabase();
	}
	
	@Override
	protected final void onPostExecute(final Void result) {
		super.onPostExecute(result);
	}
}
