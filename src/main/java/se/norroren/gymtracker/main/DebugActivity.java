/*
 * Provides a developer screen for shaping test data. It can wipe the database, fill it with random
 * profiles, schedule days and exercises, add finished workouts to the active profile, or add an
 * example profile. Three checkboxes show and toggle static boolean flags that last for the rest of
 * the process. The shared Random and the application's DatabaseHelper are set up in onCreate,
 * before any button handler can use them.
 */
package se.norroren.gymtracker.main;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Random;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseTemplate;
import se.norroren.gymtracker.data.Profile;
import se.norroren.gymtracker.data.ScheduleDay;
import se.norroren.gymtracker.data.ScheduleWeek;

public class DebugActivity extends Activity {
	
	/**
	 * These flags are static and mutable, so a value set through the checkboxes lasts until the
	 * process ends and is back to false after a restart.
	 */
	public static boolean FULL_VERSION_DEBUG = false;
	public static boolean REMOVE_ADS_UPGRADE_DEBUG = false;
	public static boolean OWNES_MORE_HISTORY_UPGRADE_DEBUG = false;
	private Random random;
	DatabaseHelper databaseHelper;
	
	/**
	 * Builds a lowercase string of the given length. Through getRandomInteger(26, 1) the index
	 * runs from 1 to 25, and index 1 is picked for both draws 0 and 1.
	 */
	public String generateString(int size) {
		String letters = "abcdefghijklmnopqrstuvwxyz";
		char[] alphabet = letters.toCharArray();
		StringBuilder sb = new StringBuilder();
		for ( int ii = 0; ii < size; ii++ ) {
			char c = alphabet[this.getRandomInteger(alphabet.length, 1)];
			sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Returns a value from minValue to maxValue - 1; draws below minValue are raised to it, which
	 * makes minValue more likely. For getRandomInteger(8, 1), nextInt gives 0 to 7 and 0 becomes
	 * 1, so 1 comes up with a chance of 2/8. maxValue must be positive or nextInt throws.
	 */
	final int getRandomInteger(int maxValue, int minValue) {
		return Math.max(random.nextInt(maxValue), minValue);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity asks to finish when the device's ANDROID_ID is present and differs from a
        // fixed value; a null ID does not trigger this.
        String metaID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        String desiredID = "zxcvzxcvxczvzxcvz64563465346346tyretyery";
        if (metaID != null && !metaID.equals(desiredID)) {
        	finish();
        }
        random = new Random();
        setContentView(R.layout.debug);
        databaseHelper = ((GymTrackerApplication)getApplication()).getDatabaseHelper();
        final EditText numberField = (EditText) findViewById(R.id.numberField);
        final Button deleteButton = (Button) findViewById(R.id.wipeDBButtonId);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Wipes the database on every tap, with no confirmation step.
            	databaseHelper.factoryResetDB();
            }
        });
        CheckBox fakeNoAdsUpgrade = (CheckBox) findViewById(R.id.fakeNoAdsUpgrade);
        // Each checkbox starts from its static flag's current value and writes every change
        // straight back to it.
        fakeNoAdsUpgrade.setChecked(REMOVE_ADS_UPGRADE_DEBUG);
        fakeNoAdsUpgrade.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				REMOVE_ADS_UPGRADE_DEBUG = isChecked;
			}
		});
        CheckBox fakeMoreEventUpgrade = (CheckBox)findViewById(R.id.fakeMoreEventsUpgrade);
        fakeMoreEventUpgrade.setChecked(OWNES_MORE_HISTORY_UPGRADE_DEBUG);
        fakeMoreEventUpgrade.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				OWNES_MORE_HISTORY_UPGRADE_DEBUG = isChecked;
			}
		});
        CheckBox fakeFullVersionUpgrade = (CheckBox)findViewById(R.id.fakeFullVersionUpgrade);
        fakeFullVersionUpgrade.setChecked(FULL_VERSION_DEBUG);
        fakeFullVersionUpgrade.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				FULL_VERSION_DEBUG = isChecked;
			}
		});
        Button addRandomProfileButton = (Button) findViewById(R.id.addRandomProfile);
        addRandomProfileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Creates a profile with a random 8-letter name, then 1 to 7 days numbered from 1.
            	// Each day gets 3 to 19 exercises with random 15-letter names, and each exercise's
            	// position is the loop index.
            	Profile profile = databaseHelper.addProfile(generateString(8));
            	int maxSessions = getRandomInteger(8, 1);
                for ( int session = 0; session < maxSessions; session++ ) {
                	ScheduleDay daySchedule = databaseHelper.createDaySchedule(profile.getScheduleWeek(), session + 1);
                	int maxExercises = getRandomInteger(20, 3);
                	for ( int exercise = 0; exercise < maxExercises; exercise++ ) {
                		databaseHelper.createExerciseTemplate(
                				generateString(15), profile, daySchedule, exercise);
                	}
                	ScheduleWeek scheduleWeek = profile.getScheduleWeek();
                	// Only the first day created becomes the active one, because activeScheduleId
                	// is no longer -1 after that; the change is saved through updateScheduleWeek.
                	if ( scheduleWeek.activeScheduleId == -1 ) {
                		scheduleWeek.activeScheduleId = daySchedule.id;
                		databaseHelper.updateScheduleWeek(scheduleWeek);
                	}
                    Log.i(DebugActivity.class.getName(), "TEST: " + maxExercises + " Exercises created on session " 
                    		+ daySchedule.nameNumber + " of profile " + profile.name);
                }
                
            }
        });
        Button addExerciseEventButton = (Button) findViewById(R.id.addExerciseEventToProfile);
        addExerciseEventButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Non-numeric text makes parseInt throw NumberFormatException, which is not caught
                // here. An empty field does nothing, and zero or a negative number adds no
                // workout.
                String input = String.valueOf(numberField.getText());
                if ( input != null ) {
                	if ( !input.isEmpty() ) {
                		int times = Integer.parseInt(input);
                		for (int ii = 0; ii < times; ii++) {
                			addExerciseEvent();
                		}
                	}
                }
            }
        });
        /*
         * To be able to add a custom training program
         */
        Button addCustomProfile = (Button)findViewById(R.id.addCustomProfile);
        addCustomProfile.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Adds the helper's example profile on each tap.
        		databaseHelper.createExampleProfile();
        	}
        });
    }
    
    /**
     * Adds one finished workout, with random sets of the day's exercises, to the active profile's
     * active day, or to its first day while no day is active yet (not stored as the active day).
     * A profile with no day gets nothing.
     */
    final void addExerciseEvent() {
        Profile profile = databaseHelper.getActiveProfile();
        ScheduleWeek week = profile.getScheduleWeek();
        ScheduleDay day = databaseHelper.getScheduleDay(week.activeScheduleId);
        if (day == null) {
            if (week.getSchedules().isEmpty()) {
                return;
            }
            day = week.getSchedules().iterator().next();
        }
        // Keys the day's exercises by name; if two exercises share a name, only the later one
        // stays in the map.
        HashMap<String, ExerciseTemplate> exercisesByName = new HashMap<String, ExerciseTemplate>();
        for (ExerciseTemplate exercise : day.getExercises()) {
            exercisesByName.put(exercise.getName(), exercise);
        }
        // Passes 1 as the first argument on each call; the button handler calls this method once
        // for each workout requested.
        databaseHelper.createManyEvents(1, profile, day, exercisesByName);
    }
}
