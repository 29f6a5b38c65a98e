/*
 * Shows one exercise of a running workout as a page and records its sets, either as weight and
 * reps or as timed seconds stored in the reps field. The host activity must implement
 * RunningExerciseActions; onCreate reads the template, profile, page position and previous-session
 * values from the arguments, and then from saved state if there is any. onCreateView inflates a
 * layout chosen by exercise type, wires the buttons and defers initAfterDatabaseComplete until the
 * database helper's load task has run. The set list lives in the database helper's active-event
 * cache, keyed by template, and most methods fetch it again from there. currentSetIndex is the
 * shared cursor into that list, and timeGoalClockStart (-1 when idle) drives the goal clock for
 * timed sets, while a CountDownTimer shows rest after each set.
 */
package se.norroren.gymtracker.exercise;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import se.norroren.gymtracker.AndroidHelper;
import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseAndSets;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.data.ScheduleWeek;
import se.norroren.gymtracker.main.GymTrackerApplication;
import se.norroren.gymtracker.main.RunningExerciseActions;

/**
 * Most state is filled in three stages: arguments and saved state in onCreate, views in
 * onCreateView, and database-backed data in initAfterDatabaseComplete. Handlers that touch
 * exercise or exerciseSetArrayAdapter assume that the last stage has run.
 */
public class ExerciseSlidePageFragment extends Fragment {

	/**
	 * For bundle embedding
	 */
	public static final String POSITION_SAVE_STATE = "POSITION_SAVE_STATE";

	/**
	 * For bundle embedding
	 */
	public static final String PROFILE_SAVE_STATE = "PROFILE_SAVE_STATE";

	/**
	 * For bundle embedding
	 */
	public static final String MOST_RECENT_SET_VALUES_SAVE_STATE = "MOST_RECENT_SET_VALUES_SAVE_STATE";

	/**
	 * For bundle embedding
	 */
	public final static String CURRENT_SET_INDEX = "CURRENT_SET_INDEX";

	/**
	 * For bundle embedding
	 */
	public final static String CURRENT_EXERCISE_SAVE_STATE = "CURRENT_EXERCISE";

	/**
	 * For bundle embedding
	 */
	public final static String ACTIVE_SCHEDULE_EXERCISES_SAVE_STATE = "ACTIVE_SCHEDULE_EXERCISES_SAVE_STATE";

	/**
	 * For bundle embedding
	 */
	public final static String EXERCISE_TEMPLATE_SAVE_STATE = "EXERCISE_TEMPLATE_SAVE_STATE";

	/**
	 * For bundle embedding
	 */
	public final static String TIME_GOAL_CLOCK_START_SAVE_STATE = "timeGoalClockStartSaveState";

	/**
	 * Progress-bar units per second, so the bar counts quarter seconds; for example, a 90 s goal
	 * gives a maximum of 360.
	 */
	public static final double TIME_EXERCISE_TASK_CLOCK_FREQUENCY = 4.0;

	/**
	 * Goal-clock tick in milliseconds; 1000 / 250 must equal TIME_EXERCISE_TASK_CLOCK_FREQUENCY,
	 * because updateProgress adds exactly one unit per tick.
	 */
	public static final int TIME_EXERCISE_TASK_PERIOD = 250;

	/**
	 * Remaining rest seconds at or below which the countdown turns red; the orange threshold below
	 * works the same way.
	 */
	public static final int RED_TIME_CUTOFF = 15;

	public static final int ORANGE_TIME_CUTOFF = 30;

	/**
	 * Step in seconds that the goal-time buttons add or remove.
	 */
	private static final int ONE_MINUTE = 60;

	/**
	 * Index into the active set list; right after an increment it can equal the list size until
	 * currentSetIndexChanged treats that as a finished exercise.
	 */
	int currentSetIndex = 0;

	/**
	 * List fetched once in initAfterDatabaseComplete and read by the timed-set handlers; other
	 * methods fetch the list again from the database helper.
	 */
	ArrayList<ExerciseSet> currentExerciseSets;

	RunningExerciseActions parentActivity;

	private Timer timeGoalTimer;

	/**
	 * -1 while no timed set runs; otherwise the epoch milliseconds of the start, moved back by any
	 * seconds already recorded for the set.
	 */
	long timeGoalClockStart = -1;

	ProgressBar timeProgress;

	EditText weightValueEditText;

	EditText repsValue;

	ListView setListView;

	ExerciseSetArrayAdapter exerciseSetArrayAdapter;

	private GymTrackerApplication app;

	private DatabaseHelper databaseHelper;

	private ArrayList<ExerciseTemplate> activeScheduleExercises;

	ExerciseTemplate exerciseTemplate;

	/**
	 * Previous session's values from the arguments; onCreateView filters them into
	 * mostRecentExerciseSets.
	 */
	private ExerciseAndSets mostRecentValues;

	/**
	 * Previous session's sets whose parent has this template's exercise type, in collection order;
	 * they are used by index to prefill the weight and reps fields.
	 */
	private ArrayList<ExerciseSet> mostRecentExerciseSets;

	private ViewGroup rootView;

	private int position;

	private Button nextSetButton;

	Exercise exercise;

	private boolean useRestTimerSound;

	boolean useRestTimerVibration;

	private CountDownTimer restTimer = null;

	private TextView restTimeValue;

	private TextView restTimeLabel;

	private TextView goalTimeLabel;

	/**
	 * Whole seconds of the last stopped timed set; currentSetIndexChanged resets it to 0 for the
	 * next timed set.
	 */
	private int secondsSpentForCurrentSet;

	/**
	 * Set at the end of initAfterDatabaseComplete so that restoreExerciseTimer knows whether the
	 * views exist to start the clock.
	 */
	private boolean initializationComplete = false;

	/**
	 * Guards the goal-reached sound so that it plays once per goal; it is cleared whenever the
	 * progress falls below the maximum.
	 */
	private boolean timeGoalReached = false;

	private TextView timeGoalTimeLabel;

	private TextView exerciseNameTextView;

	Button startStopTimerButton;

	private Button resetTimerButton;

	private float restTimerSoundVolume;

	private View timeProgressLabelsContainer;

	private SharedPreferences sharedPreferences;

	/**
	 * Ensures the countdown sound and vibration happen once per rest; it is reset each time
	 * handleRestTimer starts a countdown.
	 */
	private boolean restTimerSoundPlayed = false;

	private Profile profile;

	/**
	 * Drains the lazily loaded ORMLite collection into a plain list before caching it, closing the
	 * iterator afterwards so that its database cursor is released.
	 */
	private void addExerciseToCache(Exercise exercise, ForeignCollection<ExerciseSet> workoutSets) {
		ArrayList<ExerciseSet> toCopy = new ArrayList<ExerciseSet>();

		CloseableIterator<ExerciseSet> iterator = workoutSets.closeableIterator();
		while (iterator.hasNext()) {
			toCopy.add(iterator.next());
		}
		iterator.closeQuietly();

		getDatabaseHelper().putActiveExerciseEventExercises(exercise.getExerciseTemplate(), exercise, toCopy);
	}

	private void addExerciseToCache(Exercise exercise, ArrayList<ExerciseSet> toAdd) {
		getDatabaseHelper().putActiveExerciseEventExercises(exercise.getExerciseTemplate(), exercise, toAdd);
	}

	/**
	 * The reps step comes from an integer resource. An empty field is left unchanged and
	 * unparseable text counts as 0. A decrease is applied only when the value is above 0, so with
	 * a step of 1, 8 becomes 7 and 0 stays 0.
	 */
	final void changeReps(boolean inc) {
		String currentValue = repsValue.getText().toString();

		if (currentValue == null || currentValue.isEmpty()) {
			return;
		}

		int magnitude = getResources().getInteger(R.integer.default_inc_reps_value);

		int currentValueNumber = 0;

		try {
			currentValueNumber = Integer.parseInt(currentValue);
		} catch (NumberFormatException e) {
			// do nothing
		}

		if (inc) {
			currentValueNumber += magnitude;
		} else {
			if (currentValueNumber > 0) {
				currentValueNumber -= magnitude;
			}
		}
		repsValue.setText(String.valueOf(currentValueNumber));

	}

	/**
	 * Re-reads the cached sets. An index past the end hands the exercise over as finished;
	 * otherwise the adapter highlights and scrolls to the set, and weight exercises get their
	 * fields prefilled. The button text and, for timed exercises, the progress display follow the
	 * new index.
	 */
	final void currentSetIndexChanged() {
		ArrayList<ExerciseSet> currentExerciseSets = getDatabaseHelper().getActiveExerciseEventExercisesSets(
				exercise.getExerciseTemplate());
		if (currentSetIndex >= currentExerciseSets.size()) {
			handleFinishedExercise(currentExerciseSets); // go to next exercise
		} else {
			exerciseSetArrayAdapter.setCurrentSetIndex(currentSetIndex);

			setListView.smoothScrollToPosition(currentSetIndex);

			if (exerciseTemplate.isWeightExercise()) {
				setWeightAndRepsEditTextValues(weightValueEditText, repsValue);
			}
		}

		exerciseSetArrayAdapter.notifyDataSetChanged();

		updateNextSetButtonText();

		if (exerciseTemplate.isTimedExercise()) {
			// update time progress bar for next set

			this.secondsSpentForCurrentSet = 0;

			// handleFinishedExercise moves an index that ran past the end back by one, so this
			// reads the last set when the exercise has just finished.
			ExerciseSet set = currentExerciseSets.get(currentSetIndex);

			// Timed sets keep elapsed seconds in the reps field. A set with 45 recorded seconds
			// shows progress 180 and offers Continue, while an unrecorded set is cleared and
			// offers Start.
			if (set.getNumberOfReps() != 0) {
				timeProgress.setProgress(getTimeProgressMax(set.getNumberOfReps()));
				timeGoalTimeLabel.setText(AndroidHelper.convertSecondsToMinutesAndSecondsText(set.getNumberOfReps()));
				setStartTimerBtnState(StartStopTimerState.CONTINUE);
			} else {
				resetExerciseTimeProgress();
				setStartTimerBtnState(StartStopTimerState.START);
			}
		}
	}

	final void disableView(View view) {
		view.setEnabled(false);
		view.setClickable(false);
	}

	final void enableView(View view) {
		view.setEnabled(true);
		view.setClickable(true);
	}

	/**
	 * Lazily resolves the application and its helper, so the first call needs the fragment to be
	 * attached to an activity.
	 */
	private DatabaseHelper getDatabaseHelper() {
		if (app == null) {
			app = (GymTrackerApplication) this.getActivity().getApplication();
		}

		if (databaseHelper == null) {
			databaseHelper = this.app.getDatabaseHelper();
		}

		return databaseHelper;
	}

	/**
	 * Converts goal seconds to progress units; for example, 60 s gives 240.
	 */
	final int getTimeProgressMax(int secondsInGoal) {
		return (int) (secondsInGoal * TIME_EXERCISE_TASK_CLOCK_FREQUENCY);
	}

	final void gotoNextSet() {

		// Clearing focus first makes a pending edit in the focused field count as finished before
		// its text is read below.
		nextSetButton.clearFocus();

		// The edit-text values must be written to the current set before the index is incremented,
		// because updateTodayCurrentSetValue writes at currentSetIndex. Empty or unreadable fields
		// count as 0.
		if (exerciseTemplate.isWeightExercise()) {
			double newWeight = 0;
			int newReps = 0;

			String newWeightString = weightValueEditText.getText().toString();
			if (!newWeightString.isEmpty()) {
				try {
					newWeight = Double.parseDouble(newWeightString);
				} catch (NumberFormatException e) {
					// let newWeight stay 0
				}
			}
			String newRepsString = repsValue.getText().toString();
			if (!newRepsString.isEmpty()) {
				// The reps text is parsed without a fallback, unlike the weight text above.
				newReps = Integer.parseInt(newRepsString);
			}
			updateTodayCurrentSetValue(newWeight, newReps);
		} else if (exerciseTemplate.isTimedExercise()) {
			if (this.timeGoalClockStart != -1) { // only do if running
				stopTimedExerciseSet();
			}
		}

		// update set index
		currentSetIndex++;

		// The rest countdown starts before the new index is processed, so it also starts when this
		// set was the exercise's last.
		handleRestTimer();

		currentSetIndexChanged();
	}

	/**
	 * Starts the rest countdown for the template's rest seconds, read from a freshly refreshed
	 * template so that edits made elsewhere apply. A rest of 0 starts nothing, and any earlier
	 * countdown is cancelled first so that only one runs.
	 */
	final void handleRestTimer() {
		// handle rest timer

		// has rest attribute
		ExerciseTemplate exerciseTemplate = exercise.getExerciseTemplate();

		getDatabaseHelper().refreshExerciseTemplate(exerciseTemplate);

		int secondsUntilRestComplete = exerciseTemplate.getRest();
		if (secondsUntilRestComplete != 0) {
			if (restTimer != null) {
				restTimer.cancel();
			}

			this.restTimeLabel.setVisibility(View.VISIBLE);
			this.restTimeValue.setVisibility(View.VISIBLE);

			// start off not played, ready for count down
			restTimerSoundPlayed = false;

			// The initial colour uses the same cutoffs as the count-down.
			// setRestTimeDuringCountDown only switches colour on exact matches, so this covers
			// rests that start below a cutoff.
			if (secondsUntilRestComplete < RED_TIME_CUTOFF) {
				this.restTimeValue.setTextColor(getResources().getColor(R.color.holo_red_light));
			} else if (secondsUntilRestComplete < ORANGE_TIME_CUTOFF) {
				this.restTimeValue.setTextColor(getResources().getColor(R.color.holo_orange_light));
			} else {
				this.restTimeValue.setTextColor(getResources().getColor(R.color.holo_green_light));
			}

			// Shows the full rest at once instead of waiting for the first 200 ms tick.
			setRestTimeDuringCountDown(1000 * secondsUntilRestComplete);

			// add one second for resolution
			restTimer = new CountDownTimer(1000 * (secondsUntilRestComplete + 1), 200) {

				@Override
				public void onFinish() {
					if (!isAdded()) {
						return; // nothing to do if not added to activity
					}

					hideRestTimer();
				}

				@Override
				public void onTick(long millisUntilFinished) {
					// Takes off the extra second added to the duration. With a 60 s rest, the
					// timer runs 61000 ms and the first tick at about 60800 ms shows round(59.8) =
					// 60.
					setRestTimeDuringCountDown(millisUntilFinished - 1000);
				}
			}.start();
		}
	}

	/**
	 * Used both at the end of a rest and when a timed set starts, which replaces the rest display.
	 */
	final void hideRestTimer() {
		restTimeLabel.setVisibility(View.GONE);
		restTimeValue.setVisibility(View.GONE);
	}

	/**
	 * Weight steps come from two integer resources, a single one and a double one. A decrease that
	 * would reach zero or below clamps to 0, so with a step of 5, 2.5 goes to 0 and 22.5 goes to
	 * 17.5. Whole results are shown without a decimal, so 20.0 is shown as "20".
	 */
	final void changeWeight(boolean inc, boolean doubleStep) {
		String currentValue = weightValueEditText.getText().toString();

		if (currentValue == null || currentValue.isEmpty()) {
			return;
		}

		double newWeight = 0;
		try {
			newWeight = Double.parseDouble(currentValue);
		} catch (NumberFormatException e) {
			// let newWeight stay 0
		}

		int magnitudeDouble = getResources().getInteger(R.integer.default_double_inc_weight_value);
		int magnitudeSingle = getResources().getInteger(R.integer.default_inc_weight_value);

		if (inc) {
			if (doubleStep) {
				newWeight += magnitudeDouble;
			} else {
				newWeight += magnitudeSingle;
			}
		} else {
			if (doubleStep) {
				if (newWeight > magnitudeDouble) {
					newWeight -= magnitudeDouble;
				} else {
					newWeight = 0;
				}
			} else {
				if (newWeight > magnitudeSingle) {
					newWeight -= magnitudeSingle;
				} else {
					newWeight = 0;
				}
			}
		}

		if (newWeight % 1 == 0) {
			weightValueEditText.setText(String.valueOf((int) newWeight));
		} else {
			weightValueEditText.setText(String.valueOf(newWeight));
		}
	}

	/**
	 * Runs once the database load task finishes. getExercise creates or loads the exercise and its
	 * sets, then the views, the adapter and the listeners are bound to that data. A clock restored
	 * from saved state is resumed, and the completion flag is set last for restoreExerciseTimer.
	 */
	final void initAfterDatabaseComplete() {
		// populate fragment

		exercise = getExercise(this.exerciseTemplate);

		ExerciseTemplate exerciseTemplate = exercise.getExerciseTemplate();

		if (exerciseTemplate != null) {
			// fetch fresh data from database
			getDatabaseHelper().refreshExerciseTemplate(exerciseTemplate);
		}

		exerciseNameTextView.setText(exercise.getName());

		currentExerciseSets = getDatabaseHelper().getActiveExerciseEventExercisesSets(this.exerciseTemplate);

		// With a single set the next button ends the exercise at once, so its label depends on
		// whether this page is the schedule's last.
		if (currentExerciseSets.size() == 1) {
			if (this.position == activeScheduleExercises.size() - 1) {
				nextSetButton.setText(getResources().getString(R.string.exercise_complete_button_text));
			} else {
				nextSetButton.setText(getResources().getString(R.string.next_exercise_button_text));
			}
		}

		if (this.exerciseTemplate.isTimedExercise()) {
			showTimedExerciseViews();

			// Timed pages open on the set at the restored index and show any seconds already
			// recorded for it.
			ExerciseSet set = currentExerciseSets.get(this.currentSetIndex);

			timeProgress.setProgress(getTimeProgressMax(set.getNumberOfReps()));
			timeGoalTimeLabel.setText(AndroidHelper.convertSecondsToMinutesAndSecondsText(set.getNumberOfReps()));

			if (set.getNumberOfReps() != 0) {
				setStartTimerBtnState(StartStopTimerState.CONTINUE);
			} else {
				setStartTimerBtnState(StartStopTimerState.START);
			}
		}

		nextSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled while the set is processed, so that a second tap
				// cannot advance twice.
				disableView(v);
				gotoNextSet();
				enableView(v);
			}
		});

		exerciseSetArrayAdapter = new ExerciseSetArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,
				currentExerciseSets, mostRecentExerciseSets, this.currentSetIndex, exerciseTemplate);
		
		setListView = (ListView) rootView.findViewById(R.id.exerciseSetListView);
		setListView.setAdapter(exerciseSetArrayAdapter);
		setListView.setSelection(currentSetIndex);
		setListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Jumping to another set is ignored while a timed set is running, so that the
				// elapsed time is not written to a different set.
				if (exercise.getExerciseTemplate().isTimedExercise() && timeGoalClockStart != -1) {
					return;
				}
				
				currentSetIndex = position;				
				currentSetIndexChanged();
			}
		});

		if (exercise.getExerciseTemplate().isWeightExercise()) {

			// The keyboard's action on the reps field acts like the next-set button, then hides
			// the keyboard and returns focus to the weight field for the next entry.
			repsValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

					gotoNextSet();

					// hide soft keyboard
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(repsValue.getWindowToken(), 0);

					weightValueEditText.requestFocus();

					return true;
				}
			});

			setWeightAndRepsEditTextValues(weightValueEditText, repsValue);
		}

		// A start time restored from saved state means the clock was running, so it is restarted
		// here now that the views and the data exist.
		if (this.timeGoalClockStart != -1) {
			startTimedExercise();
		}

		initializationComplete = true;
	}

	/**
	 * Finds the timed-exercise views, which stay invisible until showTimedExerciseViews runs, and
	 * wires the goal and clock buttons. Goal changes are saved to the template at once through
	 * updateGoalTime.
	 */
	private void initTimeTypeFragment() {

		timeProgress = (ProgressBar) this.rootView.findViewById(R.id.timeProgressBar);
		timeProgress.setVisibility(View.INVISIBLE);

		timeGoalTimeLabel = (TextView) this.rootView.findViewById(R.id.timeGoalCurrentTime);
		timeGoalTimeLabel.setVisibility(View.INVISIBLE);

		timeProgressLabelsContainer = this.rootView.findViewById(R.id.linearLayout);
		timeProgressLabelsContainer.setVisibility(View.INVISIBLE);

		goalTimeLabel = (TextView) this.rootView.findViewById(R.id.goalTimeLabel);

		startStopTimerButton = (Button) this.rootView.findViewById(R.id.startStopTimerButton);

		resetTimerButton = (Button) this.rootView.findViewById(R.id.resetExerciseTimerButton);

		Button decTimeButton = (Button) this.rootView.findViewById(R.id.decGoalTimeButton);
		Button incTimeButton = (Button) this.rootView.findViewById(R.id.incGoalTimeButton);

		updateTimeValues();

		decTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Above one minute the goal drops by a minute, so 90 s becomes 30 s; at one minute
				// or less it becomes 0 with a progress maximum of 1.
				if (exerciseTemplate.getSecondsTimeGoal() > ONE_MINUTE) {
					int newGoalSeconds = exerciseTemplate.getSecondsTimeGoal() - ONE_MINUTE;
					int newMax = getTimeProgressMax(newGoalSeconds);
					timeProgress.setMax(newMax);
					updateGoalTime(newGoalSeconds);
					updateTimeValues();
				} else {
					timeProgress.setMax(1);
					updateGoalTime(0);
				}
			}
		});

		incTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int timeGoalNewSeconds = exerciseTemplate.getSecondsTimeGoal() + ONE_MINUTE;
				updateGoalTime(timeGoalNewSeconds); // adds one min
				int newMax = getTimeProgressMax(timeGoalNewSeconds);

				timeProgress.setMax(newMax);

				// While running, the progress is recomputed from the clock; otherwise the bar
				// shows the current set's recorded seconds against the new maximum.
				if (timeGoalClockStart != -1) {
					updateTimeValues();
				} else {
					ExerciseSet set = currentExerciseSets.get(currentSetIndex);
					timeProgress.setProgress((int) (set.getNumberOfReps() * TIME_EXERCISE_TASK_CLOCK_FREQUENCY));
				}
			}
		});

		startStopTimerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The button is disabled at once. Start re-enables it through startTimedExercise
				// after 3 s, and Stop re-enables it below after 1 s.
				v.setEnabled(false);

				if (timeGoalClockStart == -1) {
					startTimedExerciseFromZero();
				} else {
					// Stopping records the elapsed seconds into the current set before the index
					// moves on.
					stopTimedExerciseSet();

					int numAvailableSets = setListView.getCount();
					// If the stopped set is the last row, a new set is appended so that the
					// advanced index has a set to point at.
					if (currentSetIndex == numAvailableSets - 1) {
						addSet();
					}

					// increment current set
					currentSetIndex++;

					handleRestTimer();

					currentSetIndexChanged();

					// re-enable the button after a delay to prevent
					// accidental presses
					runOnUIThreadLater(new Runnable() {

						@Override
						public void run() {
							v.setEnabled(true);
						}
					}, 1000);
				}
			}
		});

		resetTimerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the current set's recorded seconds. Only the in-memory set and the
				// adapter change here, and no database call is made.
				resetTimerButton.setVisibility(View.GONE);
				resetExerciseTimeProgress();
				setStartTimerBtnState(StartStopTimerState.START);
				ExerciseSet set = currentExerciseSets.get(currentSetIndex);
				set.setNumberOfReps(0);
				exerciseSetArrayAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Labels the weight unit from the "useMetricSystem" preference, which defaults to metric, and
	 * wires the weight and reps step buttons. onExerciseOrScheduleChanged calls it again to
	 * re-bind the views.
	 */
	private void initWeightTypeFragment() {

		String unitString;
		if (sharedPreferences.getBoolean("useMetricSystem", true)) {
			unitString = getString(R.string.measurement_kg_text);
		} else {
			unitString = getString(R.string.measurement_lb_text);

		}

		TextView kgTextView = (TextView) this.rootView.findViewById(R.id.kgTextView);
		kgTextView.setText(unitString);

		this.weightValueEditText = (EditText) this.rootView.findViewById(R.id.weightValue);
		this.weightValueEditText.setSelectAllOnFocus(true);

		this.repsValue = (EditText) this.rootView.findViewById(R.id.repsValue);
		this.repsValue.setSelectAllOnFocus(true);

		Button incWeightBtn = (Button) this.rootView.findViewById(R.id.incWeightButton);
		Button incDoubleWeightBtn = (Button) this.rootView.findViewById(R.id.doubleIncWeightButton);

		Button decWeightBtn = (Button) this.rootView.findViewById(R.id.decWeightButton);
		Button decDoubleWeightBtn = (Button) this.rootView.findViewById(R.id.doubleDecWeightButton);

		Button incRepsBtn = (Button) this.rootView.findViewById(R.id.incRepsButton);
		Button decRepsBtn = (Button) this.rootView.findViewById(R.id.decRepsButton);

		incWeightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeWeight(true, false);
			}
		});

		incDoubleWeightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeWeight(true, true);
			}
		});

		decWeightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeWeight(false, false);
			}
		});

		decDoubleWeightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeWeight(false, true);
			}
		});

		incRepsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeReps(true);
			}
		});

		decRepsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeReps(false);
			}
		});
	}

	/**
	 * Scans from the end and returns the latest set with non-zero reps or weight, or null when
	 * every set is zero or the list is empty.
	 */
	private ExerciseSet lastNon0Value(ArrayList<ExerciseSet> sets) {
		for (int i = sets.size() - 1; i >= 0; i--) {
			ExerciseSet set = sets.get(i);
			if (set.getNumberOfReps() != 0 || set.getWeight() != 0) {
				return set;
			}
		}
		return null;
	}

	/**
	 * Packs the page's inputs into the arguments bundle under the same keys that onCreate reads,
	 * so that the values survive the fragment being recreated.
	 */
	public static ExerciseSlidePageFragment newInstance(ArrayList<ExerciseTemplate> activeScheduleExercises,
			ExerciseTemplate currentExerciseTemplate, ExerciseAndSets lastValues, int position, Profile profile) {

		ExerciseSlidePageFragment fragment = new ExerciseSlidePageFragment();
		Bundle args = new Bundle();
		args.putParcelable(MOST_RECENT_SET_VALUES_SAVE_STATE, lastValues);
		args.putInt(POSITION_SAVE_STATE, position);
		args.putParcelableArrayList(ACTIVE_SCHEDULE_EXERCISES_SAVE_STATE, activeScheduleExercises);
		args.putParcelable(EXERCISE_TEMPLATE_SAVE_STATE, currentExerciseTemplate);
		args.putParcelable(PROFILE_SAVE_STATE, profile);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Clears the display to zero. The goal-reached flag is cleared only while the maximum is above
	 * the progress, so that the success sound can play again.
	 */
	final void resetExerciseTimeProgress() {
		timeProgress.setProgress(0);
		timeGoalTimeLabel.setText(AndroidHelper.convertSecondsToMinutesAndSecondsText(0L));

		// reset timeGoalReached flag
		if (timeProgress.getMax() > timeProgress.getProgress()) {
			timeGoalReached = false;
		}
	}

	/**
	 * Each call creates a new Timer whose task runs on that timer's thread and then posts the
	 * runnable to the UI thread.
	 */
	final void runOnUIThreadLater(final Runnable runnable, int milliSecondsLater) {
		new Timer("runOnUIThreadLaterTimer").schedule(new TimerTask() {

			@Override
			public void run() {
				// Skipped once the page has left its activity.
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(runnable);
				}
			}
		}, milliSecondsLater);
	}

	/**
	 * Shows the remaining rest rounded to whole seconds and changes the colour on the exact cutoff
	 * seconds. For example, 14800 ms rounds to 15 and turns the text red. After the offset in
	 * onTick, the final tick can be negative: -600 ms rounds to -1, which gives seconds -1, and
	 * the display is hidden.
	 */
	final void setRestTimeDuringCountDown(long millisUntilFinished) {
		if (!isAdded()) {
			return; // nothing to do if not added to activity
		}

		long totalSecondsRemaining = Math.round(millisUntilFinished / 1000.0);
		long seconds = totalSecondsRemaining % 60;
		long minutes = (totalSecondsRemaining / 60) % 60;

		String timeMinAndSecString = AndroidHelper.convertSecondsToMinutesAndSecondsText(totalSecondsRemaining);

		if (minutes == 0) {

			if (seconds < 0) {
				hideRestTimer();
			}

			if (seconds == RED_TIME_CUTOFF) {
				this.restTimeValue.setTextColor(getResources().getColor(R.color.holo_red_light));
			} else if (seconds == ORANGE_TIME_CUTOFF) {
				this.restTimeValue.setTextColor(getResources().getColor(R.color.holo_orange_light));
			}

			// Ticks come every 200 ms, so several ticks round to 2 s. The flag keeps the countdown
			// sound and vibration to one per rest.
			if (seconds == 2) {
				if (!restTimerSoundPlayed) {
					// play sound
					restTimerSoundPlayed = true;
					if (useRestTimerSound) {
						app.playCountDownSound(restTimerSoundVolume);
					}
					if (useRestTimerVibration) {
						((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
					}
				}
			}
		}

		restTimeValue.setText(timeMinAndSecString);
	}

	/**
	 * The reset button is visible only in the CONTINUE state, that is, when a stopped set already
	 * has seconds recorded.
	 */
	final void setStartTimerBtnState(StartStopTimerState startStopState) {
		switch (startStopState) {
		case START:
			startStopTimerButton.setText(getString(R.string.start));
			startStopTimerButton.setTextColor(Color.WHITE); // default color
			resetTimerButton.setVisibility(View.GONE);
			break;
		case CONTINUE:
			startStopTimerButton.setText(getString(R.string.continue_text));
			startStopTimerButton.setTextColor(Color.WHITE); // default color
			resetTimerButton.setVisibility(View.VISIBLE);
			break;
		case STOP:
			startStopTimerButton.setText(getString(R.string.stop));
			startStopTimerButton.setTextColor(Color.RED);
			resetTimerButton.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Picks the values to prefill for the current set. A stored set with zero values takes the
	 * previous session's set at the same index, else the latest non-zero set of today. An unstored
	 * set prefers the previous session's same-index set, then falls back to its own values and
	 * then to the resource defaults. For example, at index 2 with three sets last session, that
	 * session's third set is used.
	 */
	private void setWeightAndRepsEditTextValues(EditText weightEditText, EditText repsEditText) {

		ArrayList<ExerciseSet> currentExerciseSets = getDatabaseHelper().getActiveExerciseEventExercisesSets(
				exercise.getExerciseTemplate());

		if (currentExerciseSets == null || currentExerciseSets.isEmpty()) {
			return;
		}

		ExerciseSet currentSet = currentExerciseSets.get(currentSetIndex);
		double weight = currentSet.getWeight();
		int reps = currentSet.getNumberOfReps();

		if (currentSet.isInDatabase()) {
			weight = currentSet.getWeight();
			reps = currentSet.getNumberOfReps();
			if (weight == 0 && reps == 0) {
				if (currentSetIndex < mostRecentExerciseSets.size()) {
					ExerciseSet previousExerciseSet = mostRecentExerciseSets.get(currentSetIndex);
					weight = previousExerciseSet.getWeight();
					reps = previousExerciseSet.getNumberOfReps();
				} else {
					// try set to last valid values in current working exercise
					// set
					ExerciseSet lastNon0Value = lastNon0Value(currentExerciseSets);
					if (lastNon0Value != null) {
						weight = lastNon0Value.getWeight();
						reps = lastNon0Value.getNumberOfReps();
					}
				}
			}
		} else {
			if (currentSetIndex < mostRecentExerciseSets.size()) {
				// currentSet is replaced with the previous session's set here, so the zero
				// fallbacks below read that set.
				currentSet = mostRecentExerciseSets.get(currentSetIndex);
				weight = currentSet.getWeight();
				reps = currentSet.getNumberOfReps();
			} else if (weight == 0 && reps == 0) {
				// try set to last valid values in current working exercise set
				ExerciseSet lastNon0Value = lastNon0Value(currentExerciseSets);
				if (lastNon0Value != null) {
					weight = lastNon0Value.getWeight();
					reps = lastNon0Value.getNumberOfReps();
				}
			}

			if (weight == 0) {
				weight = currentSet.getWeight();
			}
			if (weight == 0) {
				weight = getResources().getInteger(R.integer.default_weight);
			}

			if (reps == 0) {
				reps = currentSet.getNumberOfReps();
			}
			if (reps == 0) {
				reps = getResources().getInteger(R.integer.default_number_of_reps);
			}
		}

		// Whole weights are shown without a decimal, as in changeWeight.
		if (weight % 1 == 0) {
			weightEditText.setText(String.valueOf((int) weight));
		} else {
			weightEditText.setText(String.valueOf(weight));
		}

		repsEditText.setText(String.valueOf(reps));

		weightEditText.clearFocus();
		repsEditText.clearFocus();
	}

	private void showTimedExerciseViews() {
		timeProgressLabelsContainer.setVisibility(View.VISIBLE);
		timeProgress.setVisibility(View.VISIBLE);
		timeGoalTimeLabel.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts or resumes the goal clock from timeGoalClockStart. Any rest countdown is cancelled
	 * and hidden, and a 250 ms fixed-rate task posts updateProgress to the UI thread. The
	 * Start/Stop button switches to Stop and is re-enabled after 3 s.
	 */
	private void startTimedExercise() {
		updateTimeValues();

		if (this.restTimer != null) {
			this.restTimer.cancel();
			hideRestTimer();
		}

		timeGoalTimer = new Timer("TimeGoalTimer");
		timeGoalTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateProgress();
					}
				});
			}

		}, 0, TIME_EXERCISE_TASK_PERIOD);

		setStartTimerBtnState(StartStopTimerState.STOP);

		// enable the stop button after a delay to prevent accidental presses
		runOnUIThreadLater(new Runnable() {

			@Override
			public void run() {
				startStopTimerButton.setEnabled(true);
			}
		}, 3000);
	}

	/**
	 * Moves the start back by the seconds already recorded, so Continue resumes the count. With 45
	 * s recorded, the start becomes now minus 45000 ms, and the elapsed time reads 45 s at once.
	 */
	final void startTimedExerciseFromZero() {
		if (timeGoalClockStart == -1) {
			timeGoalClockStart = System.currentTimeMillis();

			ExerciseSet set = currentExerciseSets.get(currentSetIndex);

			timeGoalClockStart -= (set.getNumberOfReps() * 1000);
		}

		startTimedExercise();
	}

	/**
	 * Acts only while a clock task exists. It stores the elapsed whole seconds, truncated, as the
	 * set's reps with weight 0, then marks the clock idle and switches the button back to Start.
	 */
	final void stopTimedExerciseSet() {
		if (timeGoalTimer != null) {
			timeGoalTimer.cancel();
			timeGoalTimer.purge();
			timeGoalTimer = null;

			// save time spent as reps
			long now = System.currentTimeMillis();

			secondsSpentForCurrentSet = (int) ((now - timeGoalClockStart) / 1000);

			updateTodayCurrentSetValue(0, secondsSpentForCurrentSet);

			// clear clock start time for next set
			timeGoalClockStart = -1;
			setStartTimerBtnState(StartStopTimerState.START);
		}
	}

	/**
	 * Saves the new goal to the template in the database and refreshes the label; callers set the
	 * progress maximum themselves.
	 */
	final void updateGoalTime(int newGoalSeconds) {
		exerciseTemplate.setSecondsTimeGoal(newGoalSeconds);
		getDatabaseHelper().updateExerciseTemplate(exerciseTemplate);

		updateGoalTimeLabel();
	}

	private void updateGoalTimeLabel() {
		String timeMinAndSecString = AndroidHelper.convertSecondsToMinutesAndSecondsText(exerciseTemplate
				.getSecondsTimeGoal());
		String goalText = String.format(getString(R.string.goal), timeMinAndSecString);
		goalTimeLabel.setText(goalText);
	}

	/**
	 * Recomputes the maximum from the goal. While running, the progress is set from the clock in
	 * whole seconds, so 10.9 s gives 40 units.
	 */
	final void updateTimeValues() {
		updateGoalTimeLabel();

		int maxProgressTime = getTimeProgressMax(exerciseTemplate.getSecondsTimeGoal());
		timeProgress.setMax(maxProgressTime);

		if (timeGoalClockStart != -1) {
			long now = System.currentTimeMillis();
			long deltaTime = (now - timeGoalClockStart) / 1000;
			timeProgress.setProgress((int) (deltaTime * TIME_EXERCISE_TASK_CLOCK_FREQUENCY));
		}

		// reset timeGoalReached flag
		if (timeProgress.getMax() > timeProgress.getProgress()) {
			timeGoalReached = false;
		}

	}

	/**
	 * Writes the values into the cached set at currentSetIndex. Both values being 0 counts as
	 * nothing to save, and an index past the end is ignored. An id of 0 means the set has no
	 * database row yet, so it is created rather than updated, and the returned set replaces the
	 * list and adapter entries.
	 */
	private void updateTodayCurrentSetValue(double weight, int reps) {
		if (weight == 0 && reps == 0) {
			return;
		}

		ArrayList<ExerciseSet> currentExerciseSets = getDatabaseHelper().getActiveExerciseEventExercisesSets(
				exercise.getExerciseTemplate());

		if (currentSetIndex < currentExerciseSets.size()) {
			// current set index is smaller than current set size, we can update
			// current set values
			ExerciseSet currentSet = currentExerciseSets.get(currentSetIndex);
			currentSet.setWeight(weight);
			currentSet.setNumberOfReps(reps);

			if (currentSet.id == 0) {
				currentSet = getDatabaseHelper().createExerciseSet(currentSet);
			} else {
				getDatabaseHelper().updateExerciseSet(currentSet);
			}

			currentExerciseSets.set(currentSetIndex, currentSet);

			// update exercise set
			exerciseSetArrayAdapter.set(currentSet, currentSetIndex);
		}

	}

	void addExerciseToCache(Exercise exercise, ExerciseSet newSet) {
		getDatabaseHelper().putActiveExerciseEventExercises(exercise.getExerciseTemplate(), exercise, newSet);
	}

	/**
	 * Appends a set. Weight exercises copy the last set's weight and reps; timed sets, or a first
	 * set, start at zero. The set is created in the database and added to the cache, and the
	 * adapter is rebuilt from the re-fetched list with the last row selected.
	 */
	public void addSet() {
		// get last set to copy values from
		ArrayList<ExerciseSet> sets = getDatabaseHelper().getActiveExerciseEventExercisesSets(
				exercise.getExerciseTemplate());
		ExerciseSet lastExerciseSet = null;
		if (!sets.isEmpty()) {
			lastExerciseSet = sets.get(sets.size() - 1);
		}

		ExerciseSet newSet;
		if (lastExerciseSet == null) {
			newSet = createEmptySet(exercise);
		} else {
			int addReps = 0;
			double addWeight = 0;
			if (exerciseTemplate.isWeightExercise()) {
				addReps = lastExerciseSet.getNumberOfReps();
				addWeight = lastExerciseSet.getWeight();
			}
			newSet = new ExerciseSet(addReps, addWeight, exercise);
		}

		ExerciseSet createdSet = getDatabaseHelper().createExerciseSet(newSet);

		addExerciseToCache(exercise, createdSet);

		ArrayList<ExerciseSet> currentExerciseSets = getDatabaseHelper().getActiveExerciseEventExercisesSets(
				exercise.getExerciseTemplate());

		exerciseSetArrayAdapter = new ExerciseSetArrayAdapter(this.getActivity(), android.R.layout.simple_list_item_1,
				currentExerciseSets, this.mostRecentExerciseSets, this.currentSetIndex, exercise.getExerciseTemplate());

		setListView.setAdapter(exerciseSetArrayAdapter);
		setListView.setSelection(setListView.getCount() - 1); // set to last

		// more than one set now exists
		nextSetButton.setText(getResources().getString(R.string.next_set_button_text));

		exerciseSetArrayAdapter.notifyDataSetChanged();

	}

	ExerciseSet createEmptySet(Exercise exercise) {
		return new ExerciseSet(0, 0, exercise);
	}

	/**
	 * Returns the cached exercise for the template. Otherwise it copies the template into the
	 * profile's ongoing event, first creating that event from the active schedule day if none
	 * exists. If the exercise has no sets, it creates one zeroed set for each set of the previous
	 * session, or a single one, and caches the result.
	 */
	Exercise getExercise(ExerciseTemplate exerciseTemplate) {

		Exercise newExercise = getDatabaseHelper().getActiveExerciseEventExercisesByTemplateId().get(
				exerciseTemplate);

		// refresh profile from database
		getDatabaseHelper().refreshProfile(profile);

		if (newExercise == null) {
			// See if need a new exercise event

			if (profile.ongoingEvent == null) {
				ScheduleWeek scheduleWeek = profile.getScheduleWeek();
				ScheduleDay scheduleDay = getDatabaseHelper().getScheduleDay(scheduleWeek.activeScheduleId);

				profile.ongoingEvent = getDatabaseHelper().createExerciseEvent(profile, scheduleDay);
				getDatabaseHelper().updateProfile(profile);
			}

			newExercise = getDatabaseHelper().copyExerciseToEvent(exerciseTemplate, profile.ongoingEvent);
		}

		ArrayList<ExerciseSet> currentExerciseSets = getDatabaseHelper().getActiveExerciseEventExercisesSets(
				exerciseTemplate);

		// if no current set exists add empty ones
		if (currentExerciseSets == null || currentExerciseSets.isEmpty()) {

			currentExerciseSets = new ArrayList<ExerciseSet>();

			ExerciseAndSets lastValues = getDatabaseHelper().getMostRecentExerciseValues(exerciseTemplate);

			if (lastValues != null) {
				for (ExerciseSet lastSet : lastValues.getSets()) {
					ExerciseSet newSet = new ExerciseSet(0, 0.0, newExercise);
					getDatabaseHelper().createExerciseSet(newSet);
					currentExerciseSets.add(newSet);
				}
			}

			if (currentExerciseSets.isEmpty()) {
				// add empty set
				ExerciseSet newSet = new ExerciseSet(0, 0.0, newExercise);
				getDatabaseHelper().createExerciseSet(newSet);
				currentExerciseSets.add(newSet);
			}
		}

		addExerciseToCache(newExercise, currentExerciseSets);

		return newExercise;
	}

	public ExerciseTemplate getExerciseTemplate() {
		return exerciseTemplate;
	}

	public long getTimeGoalClockStart() {
		return timeGoalClockStart;
	}

	/**
	 * A running timed set is stopped first so that its elapsed seconds are saved before the
	 * exercise is marked finished.
	 */
	public void goToMainMenuCalled(boolean stopButtonPressed) {

		// handle case when last time type exercise was started
		if (exerciseTemplate.isTimedExercise() && timeGoalClockStart != -1) {
			// only do if running
			stopTimedExerciseSet();
		}

		ArrayList<ExerciseSet> currentExerciseSets = getDatabaseHelper().getActiveExerciseEventExercisesSets(
				exerciseTemplate);
		getDatabaseHelper().exerciseFinished(exercise, currentExerciseSets);
	}

	/**
	 * Marks the exercise finished and asks the host to move to the page it reports as current, or
	 * to show the stop-and-save dialog otherwise. The index is pulled back so that later reads of
	 * the set list stay in range.
	 */
	protected void handleFinishedExercise(ArrayList<ExerciseSet> currentExerciseSets) {
		// handle finished set here by taking the user to the next one

		int page = parentActivity.getCurrentPage();
		int pageCount = parentActivity.getPageCount();

		getDatabaseHelper().exerciseFinished(exercise, currentExerciseSets);
		if (page < pageCount) {
			parentActivity.setCurrentItem(page, true);
		} else {
			parentActivity.showStopAndSaveDialog(false);
		}
		// keep the current exercise set index within bounds
		if (currentSetIndex > 0) {
			currentSetIndex--; // decrement index to keep within valid range
		}
	}

	/**
	 * Running means a recorded start time; the idle value of -1 fails this test.
	 */
	public boolean isTimerRunning() {
		return timeGoalClockStart > 0;
	}

	/**
	 * Fails fast with a descriptive ClassCastException when the host lacks the callbacks that this
	 * page calls.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		try {
			parentActivity = (RunningExerciseActions) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement RunningExerciseActions");
		}
	}

	/**
	 * Arguments give the initial state, and saved state, when present, overrides it. The class
	 * loader is set before reading the Profile so that it can be unmarshalled from the bundle. The
	 * active profile is restored in the helper by name.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.app = (GymTrackerApplication) getActivity().getApplication();
		this.databaseHelper = this.app.getDatabaseHelper();

		this.sharedPreferences = this.getActivity().getSharedPreferences("FFK_GYM_TRACKER",
				Context.MODE_PRIVATE);

		Bundle args = this.getArguments();

		if (args != null) {
			this.mostRecentValues = args.getParcelable(MOST_RECENT_SET_VALUES_SAVE_STATE);
			this.position = args.getInt(POSITION_SAVE_STATE);
			this.activeScheduleExercises = args.getParcelableArrayList(ACTIVE_SCHEDULE_EXERCISES_SAVE_STATE);
			this.exerciseTemplate = args.getParcelable(EXERCISE_TEMPLATE_SAVE_STATE);

			args.setClassLoader(Profile.class.getClassLoader());
			this.profile = args.getParcelable(PROFILE_SAVE_STATE);
		}

		if (savedInstanceState != null) {

			this.mostRecentValues = savedInstanceState.getParcelable(MOST_RECENT_SET_VALUES_SAVE_STATE);

			this.exercise = savedInstanceState.getParcelable(CURRENT_EXERCISE_SAVE_STATE);

			this.position = savedInstanceState.getInt(POSITION_SAVE_STATE);
			this.activeScheduleExercises = savedInstanceState.getParcelableArrayList(ACTIVE_SCHEDULE_EXERCISES_SAVE_STATE);
			this.currentSetIndex = savedInstanceState.getInt(CURRENT_SET_INDEX);
			this.exerciseTemplate = savedInstanceState.getParcelable(EXERCISE_TEMPLATE_SAVE_STATE);

			String activeProfileName = savedInstanceState.getString("activeProfileName");
			getDatabaseHelper().restoreInstanceState(activeProfileName);

			this.timeGoalClockStart = savedInstanceState.getLong(TIME_GOAL_CLOCK_START_SAVE_STATE);

			savedInstanceState.setClassLoader(Profile.class.getClassLoader());
			this.profile = savedInstanceState.getParcelable(PROFILE_SAVE_STATE);
		}
	}

	// Inflate the layout resource that'll be returned
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// get fresh Exercise Template value from Database
		getDatabaseHelper().refreshExerciseTemplate(exerciseTemplate);

		// The layout depends on the exercise type. A timed template without a positive goal gets
		// the default from resources, set in memory only here.
		if (exerciseTemplate.isWeightExercise()) {
			rootView = (ViewGroup) inflater.inflate(R.layout.exercise_alternative4, container, false);
		} else if (exerciseTemplate.isTimedExercise()) {
			rootView = (ViewGroup) inflater.inflate(R.layout.exercise_time_type, container, false);

			// set a default time goal if none exists
			if (exerciseTemplate.getSecondsTimeGoal() <= 0) {
				long defaultGoalTimeInSeconds = TimeUnit.MINUTES.toSeconds(getResources().getInteger(
						R.integer.default_goal_time_in_minutes));
				exerciseTemplate.setSecondsTimeGoal((int) defaultGoalTimeInSeconds);
			}
		}

		// Rest timer options come from preferences: sound and vibration are off by default and the
		// volume defaults to 0.7.
		this.useRestTimerSound = this.sharedPreferences.getBoolean("SOUND_FOR_REST_TIMER", false);
		this.useRestTimerVibration = this.sharedPreferences.getBoolean("VIBRATION_FOR_REST_TIMER", false);
		this.restTimerSoundVolume = this.sharedPreferences.getFloat("SOUND_VOLUME_FOR_REST_TIMER", 0.7f);

		// convert from unsorted collection to a list
		this.mostRecentExerciseSets = new ArrayList<ExerciseSet>();
		if (this.mostRecentValues != null) {
			for (ExerciseSet mostRecentExerciseSet : this.mostRecentValues.getSets()) {
				if (mostRecentExerciseSet.getParent().getTypeOfExercise() == this.exerciseTemplate
						.getTypeOfExercise()) {
					this.mostRecentExerciseSets.add(mostRecentExerciseSet);
				}
			}
		}

		// initialize rest timer
		restTimeLabel = (TextView) this.rootView.findViewById(R.id.restTimeLabel);
		restTimeValue = (TextView) this.rootView.findViewById(R.id.restTimeValueTextView);
		hideRestTimer();

		exerciseNameTextView = (TextView) rootView.findViewById(R.id.exerciseNameTextView);

		if (exerciseTemplate.isWeightExercise()) {
			initWeightTypeFragment();
		} else if (exerciseTemplate.isTimedExercise()) {
			initTimeTypeFragment();
		}

		nextSetButton = (Button) this.rootView.findViewById(R.id.nextSetButton);

		// Add button for add set
		Button addSetButton = (Button) this.rootView.findViewById(R.id.addSetButtonId);

		// Add button for remove set
		Button removeSetButton = (Button) this.rootView.findViewById(R.id.removeSetButton);

		addSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSet();
			}
		});

		removeSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentActivity.showRemoveSetDialog();
			}
		});

		// Data-dependent setup waits for the database load and is skipped if the page was detached
		// meanwhile.
		getDatabaseHelper().waitForLoadDatabaseTask(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					initAfterDatabaseComplete();
				}
			}
		});

		return rootView;
	}

	/**
	 * Stops both timers so that no tick runs against a detached page.
	 */
	@Override
	public void onDetach() {
		if (restTimer != null) {
			restTimer.cancel();
		}

		if (timeGoalTimer != null) {
			timeGoalTimer.cancel();
		}

		super.onDetach();
	}

	/**
	 * Copies the refreshed template's name and index to the exercise row and the title. A template
	 * that is no longer timed has its weight views re-bound and any running clock task stopped.
	 */
	public void onExerciseOrScheduleChanged() {
		// get exercise template
		getDatabaseHelper().refreshExerciseTemplate(exerciseTemplate);

		exercise.setName(exerciseTemplate.getName());
		exercise.setIndex(exerciseTemplate.getIndex());
		getDatabaseHelper().updateExercise(exercise);

		exerciseNameTextView.setText(exerciseTemplate.getName());

		if (exerciseTemplate.isTimedExercise()) {
			updateTimeValues();
		} else {
			// reset weight type views
			initWeightTypeFragment();

			if (timeGoalTimer != null) {
				timeGoalTimer.cancel();
				timeGoalTimer.purge();
				timeGoalTimer = null;
			}
		}
	}

	/**
	 * Lets the host apply changed settings to this page without recreating it.
	 */
	public void onRestTimerOptionsChanged(boolean useRestTimerSound, boolean useRestTimerVibration) {
		this.useRestTimerSound = useRestTimerSound;
		this.useRestTimerVibration = useRestTimerVibration;
	}

	public void onRestTimerSoundVolumeChanged(float soundVolume) {
		restTimerSoundVolume = soundVolume;
	}

	/**
	 * Saves the position, the most recent set values and the current exercise
	 * state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(MOST_RECENT_SET_VALUES_SAVE_STATE, this.mostRecentValues);
		outState.putParcelable(CURRENT_EXERCISE_SAVE_STATE, this.exercise);
		outState.putInt(POSITION_SAVE_STATE, this.position);
		outState.putParcelableArrayList(ACTIVE_SCHEDULE_EXERCISES_SAVE_STATE, this.activeScheduleExercises);
		outState.putInt(CURRENT_SET_INDEX, currentSetIndex);
		outState.putParcelable(EXERCISE_TEMPLATE_SAVE_STATE, this.exerciseTemplate);

		// The active profile name lets onCreate restore the helper's profile after recreation.
		outState.putString("activeProfileName", getDatabaseHelper().getActiveProfile().getName());

		// store timeGoalClockStart values
		outState.putLong(TIME_GOAL_CLOCK_START_SAVE_STATE, this.timeGoalClockStart);

		outState.putParcelable(PROFILE_SAVE_STATE, this.profile);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Removes the tail set from the adapter and the database. If the current set is the last one,
	 * the index first steps back; for example, with 3 sets at index 2, the index becomes 1. A lone
	 * first set is not removed: its weight and reps are zeroed in the adapter instead.
	 */
	public void removeLastSet() {

		if (currentSetIndex > 0) {

			if (currentSetIndex == exerciseSetArrayAdapter.getCount() - 1) {
				// was showing last set

				// decrement the current set index
				currentSetIndex--;
				exerciseSetArrayAdapter.setCurrentSetIndex(currentSetIndex);
			}

			// always remove the last (tailing) item in the list
			ExerciseSet lastSet = exerciseSetArrayAdapter.removeLastSet();
			if (lastSet != null) {
				getDatabaseHelper().removeExerciseSet(lastSet); // remove from database
			}
		} else if (currentSetIndex == 0 && exerciseSetArrayAdapter.getCount() == 1) {
			// just set last weight and reps to zero
			ExerciseSet firstLastSet = exerciseSetArrayAdapter.getItem(currentSetIndex);
			firstLastSet.setWeight(0);
			firstLastSet.setNumberOfReps(0);
			exerciseSetArrayAdapter.set(firstLastSet, currentSetIndex);
		} else {
			// always remove the last (tailing) item in the list
			ExerciseSet lastSet = exerciseSetArrayAdapter.removeLastSet();
			if (lastSet != null) {
				getDatabaseHelper().removeExerciseSet(lastSet); // remove from database
			}
		}

		exerciseSetArrayAdapter.notifyDataSetChanged();

		updateNextSetButtonText();
	}

	/**
	 * Deletes the exercise's sets from the database and resets its cached set list.
	 */
	public void resetExerciseSets() {
		getDatabaseHelper().removeExerciseSets(exercise);

		getDatabaseHelper().resetActiveExerciseEventExercisesSets(exercise.getExerciseTemplate());
	}

	/**
	 * Before initialization has finished, this only stores the start time, and
	 * initAfterDatabaseComplete starts the clock when it sees a value other than -1.
	 */
	public void restoreExerciseTimer(Long clockStart) {
		this.timeGoalClockStart = clockStart;

		// start clock here if this is being called after views have been
		// initialized
		if (initializationComplete && this.isAdded()) {
			startTimedExercise();
		}
	}

	/**
	 * The last set's button finishes the exercise, and its label says whether this page is the
	 * schedule's last; earlier sets offer the next set.
	 */
	public void updateNextSetButtonText() {
		ArrayList<ExerciseSet> currentExerciseSets = getDatabaseHelper().getActiveExerciseEventExercisesSets(
				exercise.getExerciseTemplate());

		// handle in range button text
		if (currentSetIndex == currentExerciseSets.size() - 1) {
			if (this.position == activeScheduleExercises.size() - 1) {
				nextSetButton.setText(getResources().getString(R.string.exercise_complete_button_text));
			} else {
				nextSetButton.setText(getResources().getString(R.string.next_exercise_button_text));
			}
		} else {
			nextSetButton.setText(getResources().getString(R.string.next_set_button_text));
		}
	}

	/**
	 * Each tick adds one quarter-second unit, while the label shows the actual elapsed seconds
	 * from the clock. The success sound, gated by the rest-sound setting, plays once when the
	 * progress equals the maximum.
	 */
	public void updateProgress() {
		if (timeGoalClockStart != -1) {
			// only update while running
			timeProgress.incrementProgressBy(1);

			long now = System.currentTimeMillis();
			long deltaTime = now - timeGoalClockStart;

			// notify only once when the time goal is reached
			if (timeProgress.getProgress() == timeProgress.getMax() && !timeGoalReached) {
				timeGoalReached = true;

				if (this.useRestTimerSound) {
					app.playSuccessSound(this.restTimerSoundVolume);
				}
			}

			String timeMinAndSecString = AndroidHelper.convertSecondsToMinutesAndSecondsText(deltaTime / 1000);
			timeGoalTimeLabel.setText(timeMinAndSecString);
		}
	}

	/**
	 * Labels and modes of the Start/Stop button; setStartTimerBtnState maps each one to text,
	 * colour and reset-button visibility.
	 */
	enum StartStopTimerState {
		START, CONTINUE, STOP
	}
}
