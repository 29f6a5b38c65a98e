package se.norroren.gymtracker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.Profile;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

	@After
	public void releaseDatabase() {
		((GymTrackerApplication) RuntimeEnvironment.getApplication()).destroyApplication();
	}

	Activity start(String androidId) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		return Robolectric.buildActivity(DebugActivity.class).setup().get();
	}

	@Test
	public void anotherDeviceFinishesAtOnce() {
		assertTrue(start("another device").isFinishing());
	}

	@Test
	public void buttonsAddARandomProfileWipeTheDatabaseAndAddTheExampleProfile() {
		DatabaseHelper databaseHelper = ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();
		Activity activity = start(null);
		activity.findViewById(R.id.addRandomProfile).performClick();
		List<Profile> profiles = databaseHelper.getProfiles();
		int days = databaseHelper.countDaysInSchedule(profiles.get(profiles.size() - 1).getScheduleWeek());
		assertTrue(days >= 1 && days <= 7 && databaseHelper.getExercises().size() >= 3 * days);
		activity.findViewById(R.id.wipeDBButtonId).performClick();
		assertEquals(0, databaseHelper.getProfiles().size());
		activity.findViewById(R.id.addCustomProfile).performClick();
		Profile example = databaseHelper.getProfile("Example");
		assertEquals(3, databaseHelper.countDaysInSchedule(example.getScheduleWeek()));
		assertEquals(33, databaseHelper.getExercises(example).size());
	}
}
