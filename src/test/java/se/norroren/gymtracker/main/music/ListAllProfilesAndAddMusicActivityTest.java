/*
 * Checks the screen that receives a shared link. It lists each profile as an expandable group of
 * its exercises. Checking an exercise's box stores the link as that exercise's music URI, and
 * unchecking stores an empty string. An image share stores nothing and leaves the box unchecked.
 * Each test starts from a factory-reset database and releases the application afterwards.
 */
package se.norroren.gymtracker.main.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.main.GymTrackerApplication;

@RunWith(RobolectricTestRunner.class)
public class ListAllProfilesAndAddMusicActivityTest {
	DatabaseHelper databaseHelper = ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();

	@Before
	public void wipeDatabase() {
		databaseHelper.factoryResetDB();
	}

	@After
	public void releaseDatabase() {
		((GymTrackerApplication) RuntimeEnvironment.getApplication()).destroyApplication();
	}

	/**
	 * Adds a profile with one schedule day and count exercises named name plus index, so ("Anna",
	 * 2) gives Anna0 and Anna1 at indexes 0 and 1; returns the first, or null when count is 0.
	 */
	ExerciseTemplate addProfileWithExercises(String name, int count) {
		Profile profile = databaseHelper.addProfile(name);
		ScheduleDay day = databaseHelper.createDaySchedule(profile.getScheduleWeek(), 1);
		ExerciseTemplate first = null;
		for (int i = 0; i < count; i++) {
			ExerciseTemplate template = databaseHelper.createExerciseTemplate(name + i, profile, day, i);
			if (first == null) first = template;
		}
		return first;
	}

	CheckBox share(String type, ExerciseTemplate template) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, "http://music.example/track1");
		// visible() attaches the window, so the list lays out rows that getChildAt and
		// findViewById can reach.
		ExpandableListView list = (ExpandableListView) Robolectric.buildActivity(ListAllProfilesAndAddMusicActivity.class, intent).setup().visible().get().findViewById(R.id.profileListId);
		// Groups are expanded so that each exercise row becomes a child view of the list.
		for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
			list.expandGroup(group);
		}
		shadowOf(Looper.getMainLooper()).idle();
		HashSet<String> labels = new HashSet<String>();
		CheckBox box = null;
		// Only rows already laid out are scanned; a row with a profile label is a group header,
		// and any other row is an exercise row.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView label = (TextView) row.findViewById(R.id.profileNameTextId);
			if (label != null) {
				labels.add(label.getText().toString());
			} else if (((TextView) row.findViewById(R.id.exerciseNameTextId)).getText().toString().equals(template.getName())) {
				box = (CheckBox) row.findViewById(R.id.exerciseMusicCheckBoxId);
			}
		}
		// Header labels are the profile name with its exercise count in brackets: two for Anna,
		// one for Bo.
		assertEquals(new HashSet<String>(Arrays.asList("Anna [2]", "Bo [1]")), labels);
		return box;
	}

	@Test
	public void checkingAnExerciseStoresTheSharedLinkAndUncheckingClearsIt() {
		ExerciseTemplate template = addProfileWithExercises("Anna", 2);
		addProfileWithExercises("Bo", 1);
		CheckBox box = share("text/plain", template);
		box.performClick();
		assertEquals("http://music.example/track1", databaseHelper.getExerciseTemplate(template.id).getMusicURI());
		// A second share opens a new activity, whose box must read the stored link back as
		// checked.
		CheckBox checked = share("text/plain", template);
		assertEquals(true, checked.isChecked());
		// That row, bound again to each exercise, is checked for the linked one only.
		ExpandableListView list = (ExpandableListView) checked.getRootView().findViewById(R.id.profileListId);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			for (int child = 0; child < adapter.getChildrenCount(group); child++) {
				// Passing the checked row as convertView makes the adapter rebind that same view
				// to each exercise in turn.
				View row = adapter.getChildView(group, child, false, (View) checked.getParent(), list);
				String name = ((TextView) row.findViewById(R.id.exerciseNameTextId)).getText().toString();
				assertEquals(name.equals(template.getName()), checked.isChecked());
			}
		}
		// A second click on the first activity's box clears the stored link to an empty string.
		box.performClick();
		assertEquals("", databaseHelper.getExerciseTemplate(template.id).getMusicURI());
	}

	@Test
	public void sharingAnotherTypeStoresNothing() {
		ExerciseTemplate template = addProfileWithExercises("Anna", 2);
		addProfileWithExercises("Bo", 1);
		CheckBox box = share("image/png", template);
		box.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", databaseHelper.getExerciseTemplate(template.id).getMusicURI());
		assertEquals(false, box.isChecked());
	}
}
