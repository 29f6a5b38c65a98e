/*
 * Keeps one flat list, items, holding each ScheduleDay followed by its exercise templates; it
 * backs the schedule ListView. loadSchedule rebuilds it from the database, and other edits either
 * rebuild it or change it in place and then write the shown order back with save. The host and
 * EditExerciseDialog call the public methods, and each edit records its kind in changesMade for
 * the host to read and clear. The search layout and the schedule layout take turns on screen, and
 * opening the search chooses the day that results are added to.
 */
package se.norroren.gymtracker.profile;

import android.content.ClipData;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseCategory;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.IExerciseTemplate;
import se.norroren.gymtracker.data.SampleExerciseTemplate;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.data.ScheduleWeek;
import se.norroren.gymtracker.exercise.EditExerciseDialog;
import se.norroren.gymtracker.exercise.ExerciseTemplateIndexValueComparator;
import se.norroren.gymtracker.exercise.SearchResultExerciseListViewAdapter;
import se.norroren.gymtracker.main.GymTrackerApplication;

/**
 * Edits the active profile's schedule: its days in order, each followed by its exercises in index
 * order. Exercises are added from a live search, reordered by drag and drop and edited through
 * EditExerciseDialog.
 */
public class DragDropExercisesFragment extends Fragment {

	/** The last kind of change made since getChangesMadeAndResetTracking was called. */
	public enum ChangesMade {
		NONE, EXERCISE_ADDED, EXERCISE_REMOVED, EXERCISE_CHANGED, EXERCISES_REORDERED, DAY_ADDED, DAY_REMOVED
	}

	/**
	 * Holds only the latest change; an earlier kind is overwritten, not combined.
	 */
	private ChangesMade changesMade = ChangesMade.NONE;
	private DatabaseHelper databaseHelper;
	/** Days (header rows) each followed by its exercises, as shown in the schedule list. */
	private final ArrayList<Object> items = new ArrayList<Object>();
	/**
	 * Built over items itself, so changing items and calling notifyDataSetChanged is how the list
	 * is redrawn.
	 */
	private ArrayAdapter<Object> scheduleAdapter;
	private View searchLayout;
	private View scheduleLayout;
	private EditText searchEditText;
	private ListView searchResultListView;
	/** The day the live search adds exercises to. */
	private ScheduleDay dayToAddTo;

	public DragDropExercisesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_drag_drop_exercises, container, false);
		databaseHelper = ((GymTrackerApplication) getActivity().getApplication()).getDatabaseHelper();
		searchLayout = layout.findViewById(R.id.searchLayout);
		scheduleLayout = layout.findViewById(R.id.scheduleLayout);
		searchEditText = (EditText) layout.findViewById(R.id.searchEditText);
		searchResultListView = (ListView) layout.findViewById(R.id.searchResultListView);
		final ListView scheduleListView = (ListView) layout.findViewById(R.id.scheduleListView);
		scheduleAdapter = new ScheduleAdapter();
		scheduleListView.setAdapter(scheduleAdapter);
		scheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Day header rows ignore clicks; only exercise rows open the edit dialog.
				if (items.get(position) instanceof ExerciseTemplate) {
					EditExerciseDialog.newInstance((ExerciseTemplate) items.get(position), getFragmentManager());
				}
			}
		});
		// A long press on an exercise starts a drag; the drop position is read from the list.
		scheduleListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false for a header leaves the long press unconsumed, so no drag
				// starts.
				if (!(items.get(position) instanceof ExerciseTemplate)) {
					return false;
				}
				// The start position travels as the drag's local state, which the drop handler
				// reads back as an Integer.
				return view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), position, 0);
			}
		});
		scheduleListView.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				// Only the drop is acted on; answering true to every event, including the drag
				// start, keeps the list receiving the later drop.
				if (event.getAction() == DragEvent.ACTION_DROP) {
					// pointToPosition gives -1 when the drop point is not over a row, which
					// moveExercise rejects.
					moveExercise((Integer) event.getLocalState(),
							scheduleListView.pointToPosition((int) event.getX(), (int) event.getY()));
				}
				return true;
			}
		});
		((Button) layout.findViewById(R.id.addDayButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScheduleWeek week = databaseHelper.getActiveProfile().getScheduleWeek();
				// The new day is numbered one past the current count: with three days it gets 4.
				databaseHelper.createDaySchedule(week, databaseHelper.countDaysInSchedule(week) + 1);
				changesMade = ChangesMade.DAY_ADDED;
				loadSchedule();
			}
		});
		// An exercise of the user's own: the dialog stores the new template when it is saved.
		((Button) layout.findViewById(R.id.newExerciseButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is whatever has been typed in the search box, and the day is the one
				// last passed to showLiveSearchView.
				EditExerciseDialog.newInstance(new ExerciseTemplate(searchEditText.getText().toString(),
						databaseHelper.getActiveProfile(), dayToAddTo, -1), getFragmentManager());
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit rebuilds the result list from the whole text.
				search(s.toString());
			}
		});
		// Runs after the adapter is set, since loadSchedule notifies it.
		loadSchedule();
		return layout;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Read again because days and exercises may have changed while the fragment was
			// hidden.
			loadSchedule();
		}
	}

	/** Reads the active profile's days and their exercises again. */
	final void loadSchedule() {
		// Cleared in place rather than replaced, because the adapter holds this same list object.
		items.clear();
		// Sorting a copy leaves the collection returned by getSchedules in its own order; days are
		// ordered by ScheduleDay's natural ordering.
		List<ScheduleDay> days = new ArrayList<ScheduleDay>(databaseHelper.getActiveProfile().getScheduleWeek().getSchedules());
		Collections.sort(days);
		for (ScheduleDay day : days) {
			items.add(day);
			List<ExerciseTemplate> exercises = new ArrayList<ExerciseTemplate>(day.getExercises());
			Collections.sort(exercises, new ExerciseTemplateIndexValueComparator());
			items.addAll(exercises);
		}
		scheduleAdapter.notifyDataSetChanged();
	}

	/**
	 * The drop: moves the exercise at one list position to another within the same day and stores
	 * the new order. Other drops are ignored.
	 */
	final void moveExercise(int fromPosition, int toPosition) {
		// The target must be a real row, an exercise, and on the same day as the dragged one. With
		// items [Day1, A, B, Day2, C], dropping A on B is kept, while dropping it on Day2 or on C
		// is ignored.
		if (toPosition < 0 || toPosition >= items.size() || !(items.get(toPosition) instanceof ExerciseTemplate)
				|| !((ExerciseTemplate) items.get(toPosition)).getScheduleDay().equals(((ExerciseTemplate) items.get(fromPosition)).getScheduleDay())) {
			return;
		}
		// Removing first shifts later rows left, yet the moved row still ends at toPosition:
		// moving A from 1 to 2 gives [Day1, B, A, Day2, C].
		items.add(toPosition, items.remove(fromPosition));
		changesMade = ChangesMade.EXERCISES_REORDERED;
		// Indexes are stored before the list is redrawn, so the database matches what is shown.
		save();
		scheduleAdapter.notifyDataSetChanged();
	}

	/** Stores the shown order of each day in its exercises' indexes. */
	public void save() {
		// The index restarts at each day header, so each day's exercises get 0, 1, 2 in shown
		// order; only templates whose index changed are written. Example: after a move to [Day1,
		// B, A], B gets 0 and A gets 1.
		int index = 0;
		for (Object item : items) {
			if (item instanceof ScheduleDay) {
				index = 0;
			} else {
				ExerciseTemplate exercise = (ExerciseTemplate) item;
				if (exercise.getIndex() != index) {
					exercise.setIndex(index);
					databaseHelper.updateExerciseTemplate(exercise);
				}
				index++;
			}
		}
	}

	public ChangesMade getChangesMadeAndResetTracking() {
		// Resets to NONE so each change is reported once.
		ChangesMade changes = changesMade;
		changesMade = ChangesMade.NONE;
		return changes;
	}

	/** Closes an open search and returns false; returns true when nothing was open. */
	public boolean onBackPressed() {
		// false tells the caller the back press was used here.
		if (isLiveSearchViewVisible()) {
			hideLiveSearchView();
			return false;
		}
		return true;
	}

	public boolean isLiveSearchViewVisible() {
		// The layout is null before onCreateView, and the search then counts as closed.
		return searchLayout != null && searchLayout.getVisibility() == View.VISIBLE;
	}

	public void hideLiveSearchView() {
		searchLayout.setVisibility(View.GONE);
		scheduleLayout.setVisibility(View.VISIBLE);
	}

	final void showLiveSearchView(ScheduleDay day) {
		// Kept for the search adapter and for the new-exercise button.
		dayToAddTo = day;
		searchLayout.setVisibility(View.VISIBLE);
		scheduleLayout.setVisibility(View.GONE);
		// Searching again with the text already typed makes the results add to the newly chosen
		// day.
		search(searchEditText.getText().toString());
		searchEditText.requestFocus();
	}

	/**
	 * Lists own and sample templates whose names match, then each matching category as a header
	 * followed by its templates.
	 */
	final void search(String pattern) {
		// A new adapter per search, given dayToAddTo so that picking a result adds it to that day.
		SearchResultExerciseListViewAdapter adapter = new SearchResultExerciseListViewAdapter(getActivity(),
				R.layout.listview_add_exercise_from_search_item, databaseHelper, dayToAddTo);
		// An empty pattern shows an empty result list.
		if (!pattern.isEmpty()) {
			adapter.addAll(databaseHelper.searchExerciseTemplateIndex(pattern));
			adapter.addAll(databaseHelper.searchSampleExerciseTemplateIndex(pattern));
			for (ExerciseCategory category : databaseHelper.searchForExerciseCategoryByNameWildcard(pattern)) {
				adapter.addCategory(category);
				adapter.addAll(databaseHelper.lookupExerciseTemplatesForCategory(category));
				adapter.addAll(databaseHelper.lookupSampleExerciseTemplatesForCategory(category));
			}
		}
		searchResultListView.setAdapter(adapter);
	}

	/**
	 * Appends a new template to the day, carrying the source's name, type, time goal and
	 * categories.
	 */
	public void addExercise(IExerciseTemplate template, ScheduleDay day) {
		// Created with index -1, as the new-exercise button does; the source's own index is not
		// carried over.
		ExerciseTemplate exercise = new ExerciseTemplate(template.getName(), databaseHelper.getActiveProfile(), day, -1);
		List<ExerciseCategory> categories;
		// A sample is fetched again by id for its categories and duration goal; any other template
		// must be an ExerciseTemplate, as it is cast directly.
		if (template.isSample()) {
			SampleExerciseTemplate sample = databaseHelper.getSampleExerciseTemplate(template.getID());
			categories = databaseHelper.lookupCategoriesForSampleExerciseTemplate(sample, false);
			exercise.setSecondsTimeGoal(sample.getTimeDurationGoal());
		} else {
			categories = databaseHelper.lookupCategoriesForExerciseTemplate((ExerciseTemplate) template, false);
			exercise.setSecondsTimeGoal(((ExerciseTemplate) template).getSecondsTimeGoal());
		}
		// Only the timed type is copied; otherwise the type the constructor sets is kept.
		if (template.isTimedExercise()) {
			exercise.setTimeExerciseType();
		}
		// The list is rebuilt afterwards so the new exercise appears in its sorted place.
		databaseHelper.createExerciseTemplate(exercise, categories);
		changesMade = ChangesMade.EXERCISE_ADDED;
		loadSchedule();
	}

	final void removeDay(ScheduleDay day) {
		// Reloading first gives items the remaining days in sorted order before they are
		// renumbered: removing day 2 of 1, 2, 3 leaves days numbered 1 and 2.
		databaseHelper.removeSchedule(day);
		changesMade = ChangesMade.DAY_REMOVED;
		loadSchedule();
		// The remaining days are numbered 1, 2, ... again.
		int nameNumber = 1;
		for (Object item : items) {
			if (item instanceof ScheduleDay) {
				((ScheduleDay) item).nameNumber = nameNumber++;
				// Each remaining day is written, even where its number did not change.
				databaseHelper.updateScheduleDay((ScheduleDay) item);
			}
		}
		scheduleAdapter.notifyDataSetChanged();
	}

	public void onExerciseChanged(ExerciseTemplate exercise) {
		changesMade = ChangesMade.EXERCISE_CHANGED;
		loadSchedule();
	}

	/** Called before the dialog deletes the template, so it is dropped from the list here. */
	public void onExerciseRemoved(ExerciseTemplate exercise) {
		// Removes the first row equal to the template; save then closes the gap, so indexes 0, 1,
		// 2 with the middle one removed become 0, 1.
		items.remove(exercise);
		changesMade = ChangesMade.EXERCISE_REMOVED;
		save();
		scheduleAdapter.notifyDataSetChanged();
	}

	public void onExerciseTypeChanged(ExerciseTemplate exercise, byte previousType, byte newType) {
		// The helper takes the new type before the previous type, the reverse of this method's
		// parameters. The list is not reloaded here.
		databaseHelper.onExerciseTypeChanged(exercise, newType, previousType);
		changesMade = ChangesMade.EXERCISE_CHANGED;
	}

	public void editExerciseDialogDismissed() {
		// Only a redraw; no data is read again.
		scheduleAdapter.notifyDataSetChanged();
	}

	private EditExerciseDialog getEditExerciseDialog() {
		// Finds the dialog by its tag; the forwarding methods below check for null because no
		// dialog may be shown.
		return (EditExerciseDialog) getFragmentManager().findFragmentByTag(EditExerciseDialog.EDIT_EXERCISE_DIALOG_TAG);
	}

	public void onTimeDurationGoalChanged(ExerciseTemplate exercise, int durationInSeconds) {
		if (getEditExerciseDialog() != null) {
			getEditExerciseDialog().onTimeDurationGoalChanged(exercise, durationInSeconds);
		}
	}

	public void onCreateNewCategory(ExerciseCategory newCategory) {
		if (getEditExerciseDialog() != null) {
			getEditExerciseDialog().onCreateNewCategory(newCategory);
		}
	}

	public void onRemoveCategory(ExerciseCategory category) {
		// A redraw suffices, since getView reads each exercise's categories again as it binds the
		// row. The null check covers calls before the view is created.
		if (scheduleAdapter != null) {
			scheduleAdapter.notifyDataSetChanged();
		}
	}

	public void onRenameCategory(ExerciseCategory category, String oldName) {
		if (scheduleAdapter != null) {
			scheduleAdapter.notifyDataSetChanged();
		}
	}

	/** Day header rows (name, add exercise, remove day) and exercise rows (name, categories). */
	private class ScheduleAdapter extends ArrayAdapter<Object> {

		ScheduleAdapter() {
			// Resource 0 is never used, because getView inflates its own layouts; items is passed
			// as the backing list.
			super(getActivity(), 0, items);
		}

		@Override
		public int getViewTypeCount() {
			// Two view types make the list hand getView a recycled row only of the same kind, so a
			// header layout is never reused for an exercise.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position) instanceof ScheduleDay ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = items.get(position);
			if (item instanceof ScheduleDay) {
				final ScheduleDay day = (ScheduleDay) item;
				// Listeners are set again on each bind, so a recycled header acts on the day it
				// now shows.
				View row = convertView != null ? convertView
						: getActivity().getLayoutInflater().inflate(R.layout.listview_schedule_day_header, parent, false);
				((TextView) row.findViewById(R.id.dayTextView)).setText(day.getName());
				row.findViewById(R.id.addExerciseToDayButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLiveSearchView(day);
					}
				});
				row.findViewById(R.id.removeDayButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeDay(day);
					}
				});
				return row;
			}
			// The category text comes from a database lookup each time an exercise row is bound.
			ExerciseTemplate exercise = (ExerciseTemplate) item;
			View row = convertView != null ? convertView
					: getActivity().getLayoutInflater().inflate(R.layout.listview_schedule_exercise_item, parent, false);
			((TextView) row.findViewById(R.id.exerciseNameTextView)).setText(exercise.getName());
			((TextView) row.findViewById(R.id.categoryTextView)).setText(
					exercise.getCategoriesString(databaseHelper.lookupCategoriesForExerciseTemplate(exercise, true)));
			return row;
		}
	}
}
