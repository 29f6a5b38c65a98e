package se.norroren.gymtracker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norroren.gymtracker.main.GymTrackerApplication;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void freshDatabaseHasTheSixColors() throws Exception {
		DatabaseHelper helper = ((GymTrackerApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper();
		assertEquals(6, helper.getGymColorDao().countOf());
	}
}
