/*
 * Runs one whole schedule edit through GymTrackerActivity on a new database. It names the first
 * profile, reopens its schedule from the drawer, adds two days, creates an own exercise and adds
 * three search results. It then reorders, edits one exercise into a timed exercise and removes
 * another. Finally it checks the routines on the home list and the day's exercises in the
 * database. Each click, item click and back press is followed by AppIdle.settle, so the dialogs
 * and fragments it opens exist before the next lookup; exit finishes and destroys the activity
 * after the test.
 */
package se.norroren.gymtracker.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.norroren.gymtracker.AppIdle;
import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.IExerciseTemplate;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.exercise.EditExerciseDialog;
import se.norroren.gymtracker.exercise.ExerciseTemplateIndexValueComparator;
import se.norroren.gymtracker.main.GymTrackerActivity;
import se.norroren.gymtracker.main.GymTrackerApplication;
import se.norroren.gymtracker.model.ExerciseRoutine;

@RunWith(RobolectricTestRunner.class)
public class EditScheduleJobTest {

	private ActivityController<GymTrackerActivity> controller;
	private GymTrackerActivity activity;

	@After
	public void exit() {
		activity.finish();
		controller.pause().stop().destroy();
		AppIdle.settle();
	}

	private void click(View view) {
		view.performClick();
		AppIdle.settle();
	}

	/** A row of a list as its adapter binds it, with the row's own listeners. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row, so its buttons can be clicked
		// whether or not the row is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private Dialog dialog(String tag) {
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/**
	 * Matches on both the name and the sample flag, since sample and own exercises appear in the
	 * same results; a name not listed fails the test.
	 */
	private void addSearchResult(ListView results, String name, boolean sample) {
		for (int i = 0; i < results.getCount(); i++) {
			IExerciseTemplate item = (IExerciseTemplate) results.getItemAtPosition(i);
			if (item.getName().equals(name) && item.isSample() == sample) {
				click(row(results, i).findViewById(R.id.addExerciseButtonId));
				return;
			}
		}
		throw new AssertionError(name + " not found");
	}

	/** An ORMLite helper left open by an earlier test class is not reused: this test opens its own database. */
	@Before
	public void freshDatabase() {
		OpenHelperManager.setHelper(null);
	}

	@Test
	public void editScheduleFromTheDrawerShowsOnTheHomeListAndInTheDatabase() {
		controller = Robolectric.buildActivity(GymTrackerActivity.class).setup().visible();
		activity = controller.get();
		// Settling lets the first start show the profile name dialog looked up next.
		AppIdle.settle();
		// A new profile; naming it opens the edit schedule, back goes home, the drawer opens it again.
		Dialog nameDialog = dialog("setProfileNameDialogTag");
		((EditText) nameDialog.findViewById(R.id.profileNameEditText)).setText("Me");
		click(nameDialog.findViewById(R.id.okButton));
		activity.onBackPressed();
		AppIdle.settle();
		((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(null, 3, 3);
		AppIdle.settle();

		click(activity.findViewById(R.id.addDayButton));
		click(activity.findViewById(R.id.addDayButton));
		ListView schedule = (ListView) activity.findViewById(R.id.scheduleListView);
		// An own exercise in day 1
		click(row(schedule, 0).findViewById(R.id.addExerciseToDayButton));
		click(activity.findViewById(R.id.newExerciseButton));
		// A positive height shows the dialog was laid out with its buttons before the name is
		// typed.
		assertTrue(dialog(EditExerciseDialog.EDIT_EXERCISE_DIALOG_TAG).findViewById(R.id.positive_button).getHeight() > 0);
		((EditText) dialog(EditExerciseDialog.EDIT_EXERCISE_DIALOG_TAG).findViewById(R.id.exerciseNameEditText)).setText("Cable press");
		click(dialog(EditExerciseDialog.EDIT_EXERCISE_DIALOG_TAG).findViewById(R.id.positive_button));
		activity.onBackPressed();
		AppIdle.settle();
		// Day 1, Cable press, Day 2: search "press" for day 2
		click(row(schedule, 2).findViewById(R.id.addExerciseToDayButton));
		((EditText) activity.findViewById(R.id.searchEditText)).setText("press");
		AppIdle.settle();
		ListView results = (ListView) activity.findViewById(R.id.searchResultListView);
		addSearchResult(results, "Bench Press", true);
		addSearchResult(results, "Cable press", false);
		addSearchResult(results, "Leg Press", true);
		activity.onBackPressed();
		AppIdle.settle();

		// Day 2: Bench Press (3), Cable press (4), Leg Press (5); the drop puts Cable press first.
		DragDropExercisesFragment fragment = (DragDropExercisesFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_schedule_fragment");
		// After the move, position 4 holds Bench Press, so the click below opens Bench Press and
		// the edits rename it Incline press.
		fragment.moveExercise(4, 3);
		schedule.performItemClick(null, 4, 4);
		AppIdle.settle();
		Dialog edit = dialog(EditExerciseDialog.EDIT_EXERCISE_DIALOG_TAG);
		assertTrue(edit.findViewById(R.id.negative_button).getHeight() > 0);
		((EditText) edit.findViewById(R.id.exerciseNameEditText)).setText("Incline press");
		((EditText) edit.findViewById(R.id.restTimeEditText)).setText("90");
		((Spinner) edit.findViewById(R.id.colorCodeSpinner)).setSelection(1);
		click(edit.findViewById(R.id.timedExerciseRadio));
		// Two minutes and thirty seconds set in the next dialog give the 150 second goal asserted
		// at the end.
		click(edit.findViewById(R.id.timeDurationButton));
		((NumberPicker) dialog("TimeDurationGoalDialog").findViewById(R.id.minutesNumberPicker)).setValue(2);
		((NumberPicker) dialog("TimeDurationGoalDialog").findViewById(R.id.secondsNumberPicker)).setValue(30);
		click(dialog("TimeDurationGoalDialog").findViewById(R.id.okBtn));
		// Saving writes the name, the 90 second rest, the color at spinner position 1 (which the
		// end expects to be Red) and the timed goal.
		click(edit.findViewById(R.id.positive_button));
		// Position 5 is Leg Press; it is removed, and the removal is confirmed in the latest
		// dialog.
		schedule.performItemClick(null, 5, 5);
		AppIdle.settle();
		click(dialog(EditExerciseDialog.EDIT_EXERCISE_DIALOG_TAG).findViewById(R.id.removeExerciseButton));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.positive_button));
		activity.onBackPressed();
		AppIdle.settle();

		ListView routines = (ListView) activity.findViewById(R.id.exerciseRoutinesList);
		// Two routines, one per day, each naming its exercises joined with "and" in day order.
		assertEquals(2, routines.getCount());
		assertEquals("Cable press", ((ExerciseRoutine) routines.getItemAtPosition(0)).getExerciseNamesText());
		assertEquals("Cable press and Incline press", ((ExerciseRoutine) routines.getItemAtPosition(1)).getExerciseNamesText());
		DatabaseHelper db = ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();
		List<ScheduleDay> days = new ArrayList<ScheduleDay>(db.getActiveProfile().getScheduleWeek().getSchedules());
		// Days are sorted by their natural order and exercises by index, so list positions match
		// the schedule order.
		Collections.sort(days);
		List<ExerciseTemplate> day2 = new ArrayList<ExerciseTemplate>(days.get(1).getExercises());
		Collections.sort(day2, new ExerciseTemplateIndexValueComparator());
		// Two remain in day 2 after Leg Press was removed, with the moved Cable press first.
		assertEquals(2, day2.size());
		assertEquals("Cable press", day2.get(0).getName());
		ExerciseTemplate edited = day2.get(1);
		assertEquals("Incline press", edited.getName());
		assertEquals(90, edited.getRest());
		assertEquals("Red", edited.getColor().getName());
		assertTrue(edited.isTimedExercise());
		assertEquals(150, edited.getSecondsTimeGoal());
	}
}
