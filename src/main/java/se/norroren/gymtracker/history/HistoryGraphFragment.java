package se.norroren.gymtracker.history;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.Exercise;
import se.norroren.gymtracker.data.ExerciseEvent;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.main.GymTrackerActivity;
import se.norroren.gymtracker.main.GymTrackerApplication;

/**
 * Shows the active profile's finished workouts of one exercise, chosen with a spinner, as a line
 * graph: one point per workout in date order.
 */
public class HistoryGraphFragment extends Fragment {

	private Spinner exerciseSpinner;
	private TextView noHistoryFoundMsg;
	private HistoryGraphView historyGraphView;

	/**
	 * One point per finished workout, in date order, for each exercise template done in one: the
	 * heaviest set's weight, or for a timed exercise its longest time in seconds. Exercises whose
	 * template is gone or that have no sets give no point.
	 */
	static LinkedHashMap<ExerciseTemplate, ArrayList<HistoryGraphView.Point>> pointsByExercise(
			TreeMap<ExerciseEvent, TreeMap<Exercise, ArrayList<ExerciseSet>>> eventsMap) {
		List<ExerciseEvent> events = new ArrayList<ExerciseEvent>(eventsMap.keySet());
		Collections.sort(events, new Comparator<ExerciseEvent>() {
			public int compare(ExerciseEvent a, ExerciseEvent b) {
				return Long.compare(a.getTimeStart(), b.getTimeStart());
			}
		});
		LinkedHashMap<ExerciseTemplate, ArrayList<HistoryGraphView.Point>> points = new LinkedHashMap<ExerciseTemplate, ArrayList<HistoryGraphView.Point>>();
		for (ExerciseEvent event : events) {
			if (!event.isEnded()) continue;
			for (Map.Entry<Exercise, ArrayList<ExerciseSet>> exercise : eventsMap.get(event).entrySet()) {
				ExerciseTemplate template = exercise.getKey().getExerciseTemplate();
				if (template == null || exercise.getValue().isEmpty()) continue;
				double best = 0;
				for (ExerciseSet set : exercise.getValue()) {
					best = Math.max(best, exercise.getKey().isTimedExercise() ? set.getNumberOfReps() : set.getWeight());
				}
				ArrayList<HistoryGraphView.Point> templatePoints = points.get(template);
				if (templatePoints == null) {
					templatePoints = new ArrayList<HistoryGraphView.Point>();
					points.put(template, templatePoints);
				}
				templatePoints.add(new HistoryGraphView.Point(event.getTimeStart(), best));
			}
		}
		return points;
	}

	/**
	 * Fills the spinner with the exercises that have finished workouts and draws the chosen one,
	 * or shows the no-history message when there are none.
	 */
	private void showGraph(DatabaseHelper databaseHelper) {
		TreeMap<ExerciseEvent, TreeMap<Exercise, ArrayList<ExerciseSet>>> eventsMap = databaseHelper.getAllExerciseEventsExercises();
		// A workout stopped and saved since the load is cached under a key that still has no stop
		// time; the stored event has it.
		for (ExerciseEvent event : eventsMap.keySet()) {
			databaseHelper.refreshExerciseEvent(event);
		}
		final LinkedHashMap<ExerciseTemplate, ArrayList<HistoryGraphView.Point>> points = pointsByExercise(eventsMap);
		boolean noHistory = points.isEmpty();
		noHistoryFoundMsg.setVisibility(noHistory ? View.VISIBLE : View.GONE);
		exerciseSpinner.setVisibility(noHistory ? View.GONE : View.VISIBLE);
		historyGraphView.setVisibility(noHistory ? View.GONE : View.VISIBLE);
		boolean useMetricSystem = getActivity().getSharedPreferences(GymTrackerActivity.PREFERENCES_FILE, Context.MODE_PRIVATE)
				.getBoolean(GymTrackerActivity.USE_METRIC_SYSTEM, true);
		final String weightUnit = getString(useMetricSystem ? R.string.measurement_kg_text : R.string.measurement_lb_text);
		final String timeUnit = getString(R.string.history_graph_seconds_text);
		ArrayAdapter<ExerciseTemplate> adapter = new ArrayAdapter<ExerciseTemplate>(getActivity(),
				android.R.layout.simple_spinner_item, new ArrayList<ExerciseTemplate>(points.keySet()));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		exerciseSpinner.setAdapter(adapter);
		exerciseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ExerciseTemplate template = (ExerciseTemplate) parent.getItemAtPosition(position);
				historyGraphView.setPoints(points.get(template), template.isTimedExercise() ? timeUnit : weightUnit);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history_graph, container, false);
		exerciseSpinner = (Spinner) view.findViewById(R.id.historyGraphExerciseSpinner);
		noHistoryFoundMsg = (TextView) view.findViewById(R.id.noHistoryFoundMsg);
		historyGraphView = (HistoryGraphView) view.findViewById(R.id.historyGraphView);
		loadGraph();
		return view;
	}

	/**
	 * The graph is built only once the database load task has finished.
	 */
	private void loadGraph() {
		final DatabaseHelper databaseHelper = ((GymTrackerApplication) getActivity().getApplication()).getDatabaseHelper();
		databaseHelper.waitForLoadDatabaseTask(new Runnable() {
			public void run() {
				showGraph(databaseHelper);
			}
		});
	}

	/**
	 * Shown again from the drawer: points and unit are read anew, since workouts and options may
	 * have changed meanwhile.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			loadGraph();
		}
	}
}
