/*
 * Shows the recorded exercise sessions in an expandable list and offers an upgrade purchase when
 * there are more sessions than the free count. onCreateView inflates the layout, finds the views
 * and the date and time formats, and asks the database helper to run showExerciseHistoryLogs once
 * its load task finishes. That method builds one heading per exercise event and a child list per
 * event, keyed by event id, and gives both to ExpandableHistoryListAdapter. It then sets the
 * purchase button from the session count. The host activity must implement HistoryLogActions,
 * which is told when an event is removed.
 */
package se.norroren.gymtracker.history;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.main.GymTrackerApplication;
import se.norroren.gymtracker.main.HistoryLogActions;
import se.norroren.gymtracker.monetization.billing.BillingConstants;

public class HistoryLogFragment  extends Fragment {
	public final static String HISTORY_LOG_FRAGMENT_TAG = "history_log_fragment";

	private DatabaseHelper databaseHelper;
	private TextView noLogsFoundMsg;
	ExpandableListView scheduleHistoryExpListView;
	View scheduleGroupView;
	/**
	 * NameSets reads these to format each session heading, so they must be set before
	 * showExerciseHistoryLogs runs.
	 */
	DateFormat dateFormat, timeFormat;
	GymTrackerApplication app;
	/**
	 * Counts every event in the last build, including events left out of the list.
	 */
	private int numberOfExerciseSessions;
	Button buyMoreHistoryButton;
	private boolean userHasPurchasedMoreHistoryEvent;
	private HistoryLogActions listener;
	public static final String EXERCISE_LOG_FRAGMENT_GA_SCREEN_NAME = "Exercise Log Fragment";

	/**
	 * Lazily fetched from the application, which also fills app if onCreateView has not yet done
	 * so.
	 */
	private DatabaseHelper getDatabaseHelper() {
		if (databaseHelper == null) {
			if (app == null) {
				app = (GymTrackerApplication) getActivity().getApplication();
			}
			databaseHelper = app.getDatabaseHelper();
		}
		return databaseHelper;
	}
	
	/**
	 * Rebuilds both collections from scratch on every call, so calling it again after a change
	 * replaces the shown list rather than adding to it.
	 */
	final void showExerciseHistoryLogs() {
		userHasPurchasedMoreHistoryEvent = app.isUpgradeToRemoveAdsAndAllowUnlimitedHistoryOwned();
		numberOfExerciseSessions = 0;
		final List<NameSets> groups = new ArrayList<NameSets>();
		final HashMap<Integer, List<NameSets>> exerciseMap = new HashMap<Integer, List<NameSets>>();

		TreeMap<ExerciseEvent, TreeMap<Exercise, ArrayList<ExerciseSet>>> eventsMap = getDatabaseHelper().getAllExerciseEventsExercises();
		// Loop throug all exercise events, e.g. from all performed schedules
		for (Map.Entry<ExerciseEvent, TreeMap<Exercise, ArrayList<ExerciseSet>>> eventsMapEntry : eventsMap.descendingMap()
				.entrySet())
		{
			// Events are walked in descending key order, so the first ones counted are the ones
			// that stay visible.
			ExerciseEvent e = eventsMapEntry.getKey();
			List<NameSets> exercises = new ArrayList<NameSets>();
			NameSets h = new NameSets(this, e);
			numberOfExerciseSessions++;
			// Without the upgrade, only the first BillingConstants.DEFAULT_CODE events become
			// headings; later events are still counted, which drives the button text.
			if (userHasPurchasedMoreHistoryEvent || (numberOfExerciseSessions <= BillingConstants.DEFAULT_CODE)) {
				groups.add(h); 
			}
			// Loop through all exercise logs
			for (Map.Entry<Exercise, ArrayList<ExerciseSet>> exercise : eventsMapEntry.getValue()
					.entrySet()) {
				// Entries with a null exercise are skipped, because the NameSets constructor would
				// fail on getName.
				if (exercise.getKey() == null) continue;
					exercises.add(new NameSets(this, exercise));
			}
			// Children are stored for every event, shown or not, under the event id that the
			// heading returns from getKey.
			exerciseMap.put(h.getKey(), exercises);
		}
		
		showOrHidePurchaseMoreHistoryButton();

		if (numberOfExerciseSessions == 0) {
			noLogsFoundMsg.setVisibility(View.VISIBLE);
		} else {
			noLogsFoundMsg.setVisibility(View.GONE);
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// The adapter is set only once the layout is inflated, since the list view
					// comes from it.
					if (scheduleGroupView != null) {
						ExpandableHistoryListAdapter adapter = new ExpandableHistoryListAdapter(
								HistoryLogFragment.this, exerciseMap, groups);
						scheduleHistoryExpListView.setAdapter(adapter);
					}
				}
			});
		}
	}

	private void showOrHidePurchaseMoreHistoryButton() {
		// Uses the same test as the loop above, so the button appears exactly when some sessions
		// were left out.
		if (userHasPurchasedMoreHistoryEvent || (numberOfExerciseSessions <= BillingConstants.DEFAULT_CODE)) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					buyMoreHistoryButton.setVisibility(View.GONE);
				}
			});
		} else {
			// Copied to a final local because the Runnable runs later; the count fills the
			// placeholder in the button string.
			final int numberOfExerciseSessionsFinal = numberOfExerciseSessions;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Animation shakeAnim = AnimationUtils.loadAnimation(
							getActivity(), R.anim.shake_small);
					String buyMoreHistoryButtonText = String.format(getResources().getString(R.string.buyMoreHistoryButton), numberOfExerciseSessionsFinal);
					buyMoreHistoryButton.setText(buyMoreHistoryButtonText);
					buyMoreHistoryButton.setVisibility(View.VISIBLE);
					buyMoreHistoryButton.setAnimation(shakeAnim);
				}
			});
		}
	}

	/**
	 * Rebuilds the list first, then passes the removed event on to the host activity.
	 */
	public void logEventRemoved(ExerciseEvent eventRemoved) {
		numberOfExerciseSessions--;
		showExerciseHistoryLogs();
		listener.exerciseEventRemoved(eventRemoved);
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails early if the host cannot receive the removal callback that logEventRemoved depends
		// on.
		if (activity instanceof HistoryLogActions) {
			listener = (HistoryLogActions) activity;
		} else {
			throw new ClassCastException(activity.toString()
					+ " must implement HistoryLogActions");
		}
	}




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		app = (GymTrackerApplication) getActivity().getApplication();
		getDatabaseHelper();
		// Restore database helper internal state
		if (savedInstanceState != null) {
			String profileName = savedInstanceState.getString("activeProfileName");
			getDatabaseHelper().restoreInstanceState(profileName);
		}


		// Inflate your layout without attaching to the root. The fragment in
		// which this view is shown will take care of attaching it to the root.
		scheduleGroupView = inflater.inflate(R.layout.exercise_events_history_log,
				container, false);

		noLogsFoundMsg = (TextView) scheduleGroupView.findViewById(R.id.noLogsFoundMsg);
		scheduleHistoryExpListView = (ExpandableListView) scheduleGroupView
				.findViewById(R.id.scheduleHistoryExpListView);
		dateFormat = android.text.format.DateFormat
				.getDateFormat(getActivity().getApplicationContext());
		timeFormat = android.text.format.DateFormat
				.getTimeFormat(getActivity().getApplicationContext());

		buyMoreHistoryButton = (Button) scheduleGroupView.findViewById(R.id.buyMoreHistoryButton);
		
		// An owner of the upgrade never sees the button; otherwise a click starts the purchase
		// flow.
		if (app.isUpgradeToRemoveAdsAndAllowUnlimitedHistoryOwned()) {
			buyMoreHistoryButton
					.setVisibility(View.GONE);
		} else {
			buyMoreHistoryButton
					.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						app.initiateBuyNoAdsUpgrade(getActivity());
						}
					});
		}
		

		// The history is read only after the database load task completes, so the collections are
		// not built from a database that is still loading.
		getDatabaseHelper().waitForLoadDatabaseTask(new Runnable() {
			public void run() {
				showExerciseHistoryLogs();
			}
		});

		return scheduleGroupView;
	}
	

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		// The screen name is set on the tracker before the app view hit is sent, so the hit
		// carries this name.
		easyTracker.set("&cd", EXERCISE_LOG_FRAGMENT_GA_SCREEN_NAME);
	    easyTracker.send(MapBuilder.createAppView().build());
	}

	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);
		// Saved only when a profile is active; otherwise no name is stored and nothing is
		// restored.
		Profile activeProfile = getDatabaseHelper().getActiveProfile();
		if (activeProfile != null) {
			outState.putString("activeProfileName", activeProfile.getName());
		}
	}
}
