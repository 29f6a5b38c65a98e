/*
 * Shows the settings screen and keeps its controls in step with the private preferences file
 * "FFK_GYM_TRACKER". onCreateView inflates the layout and reads each stored value, each with its
 * own default, to set the starting state of two radio groups, a checkbox and a volume seek bar. It
 * then attaches listeners that write every change straight back with commit. The sharedPreferences
 * field is set in onCreateView and shared by savePreference and all the listeners, so none of them
 * can work before the view exists. onStart reports the screen to Google Analytics each time the
 * fragment starts.
 */
package se.norroren.gymtracker.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import se.norroren.gymtracker.R;

/**
 * Sets the preferences
 */
public class OptionsFragment extends Fragment {

	public static final String OPTIONS_FRAGMENT_TAG = "options_fragment";
	/**
	 * Screen name sent with the analytics app-view hit in onStart.
	 */
	public static final String OPTIONS_FRAGMENT_GA_SCREEN_NAME = "OptionsFragment";

	private GymTrackerActivity gymTrackerActivity;
	SharedPreferences sharedPreferences;
	
	/**
	 * Casts the host activity on the first call and caches it; a ClassCastException results if the
	 * host is not a GymTrackerActivity.
	 */
	private GymTrackerActivity getGymTrackerActivity() {
		if (gymTrackerActivity == null) {
			gymTrackerActivity = (GymTrackerActivity) getActivity();
		}
		return gymTrackerActivity;
	}
	
	/**
	 * Writes one boolean synchronously; it needs sharedPreferences, which is only set in
	 * onCreateView.
	 */
	final void savePreference(String key, boolean value) {
		Editor edit = sharedPreferences.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.options, container, false);

		RadioGroup measurmentSystemRadioGroup = (RadioGroup) root.findViewById(R.id.measurment_system_radio_group);
		sharedPreferences = getActivity().getSharedPreferences(
				"FFK_GYM_TRACKER", Context.MODE_PRIVATE);
		// A missing key reads as true, so metric is selected until the user picks imperial.
		if (sharedPreferences.getBoolean("useMetricSystem", true)) {
			measurmentSystemRadioGroup.check(R.id.metricRadioButton);	
		} else {
			measurmentSystemRadioGroup.check(R.id.imperialRadioButton);	
		}
		
		// The listener is attached after the initial check() call, so restoring the saved state
		// does not write it back. It reads the group's checked id; any other id, such as -1 when
		// nothing is checked, falls to default and saves nothing.
		measurmentSystemRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (group.getCheckedRadioButtonId()) {
				case R.id.metricRadioButton:
					savePreference("useMetricSystem", true);
					break;
				case R.id.imperialRadioButton:
					savePreference("useMetricSystem", false);
					break;

				default:
					break;
				}
			}
		});
		
		RadioGroup keepScreenOnRadioGroup = (RadioGroup) root.findViewById(R.id.keep_screen_on_radio_group);
		// Defaults to yes when the key has never been written, following the same pattern as the
		// measurement group.
		if (sharedPreferences.getBoolean("keepScreenOnDuringExercise", true)) {
			keepScreenOnRadioGroup.check(R.id.keepScreenOnYesRradioButton);	
		} else {
			keepScreenOnRadioGroup.check(R.id.keepScreenOnNoRadioButton);	
		}
		keepScreenOnRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (group.getCheckedRadioButtonId()) {
				case R.id.keepScreenOnYesRradioButton:
					savePreference("keepScreenOnDuringExercise", true);
					break;
				case R.id.keepScreenOnNoRadioButton:
					savePreference("keepScreenOnDuringExercise", false);
					break;

				default:
					break;
				}
			}
		});
		
		CheckBox checkBox = (CheckBox) root.findViewById(R.id.soundCheckBox);
		// Sound stays off unless it was turned on before; the listener is set afterwards, so this
		// call stores nothing.
		checkBox.setChecked(sharedPreferences.getBoolean("SOUND_FOR_REST_TIMER", false));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Editor edit = sharedPreferences.edit();
				edit.putBoolean("SOUND_FOR_REST_TIMER", isChecked);
				edit.commit();
			}
		});
		
		SeekBar volumeSeekBar = (SeekBar) root.findViewById(R.id.volumeSeekBar);
		// The stored volume is a float fraction scaled up to progress: the default 0.7 becomes 70,
		// and the int cast truncates, so a stored 0.255 becomes 25.
		volumeSeekBar.setProgress((int) (sharedPreferences.getFloat("SOUND_VOLUME_FOR_REST_TIMER", 0.7F) * 100));
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saved only when a drag ends, turning progress back into a fraction (for example
				// 45 becomes 0.45), so there is one write per gesture instead of one per step.
				float updatedVolume = seekBar.getProgress() / 100f;
				Editor edit = sharedPreferences.edit();
				edit.putFloat("SOUND_VOLUME_FOR_REST_TIMER", updatedVolume); 
				edit.commit(); 
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});

		return root;
	}
	
	@Override
	public void onStart() {
		final EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		// The screen name is set on the tracker before sending, so the app-view hit carries it.
		easyTracker.set("&cd", OPTIONS_FRAGMENT_GA_SCREEN_NAME); 
		easyTracker.send(MapBuilder.createAppView().build()); 
		super.onStart();
	}

}
