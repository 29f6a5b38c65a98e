/*
 * Binds each ExerciseRoutine to a list row inflated from exercise_routine_list_view_item, showing
 * its day, exercise names, categories and last-run text. Rows are recycled through a ViewHolder
 * kept in the view's tag, so the four TextView lookups happen only once per inflated row and
 * recycled rows reuse them.
 */
package se.norroren.gymtracker.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import se.norroren.gymtracker.R;
import se.norroren.gymtracker.model.ExerciseRoutine;

public class ExerciseRoutineAdapter extends ArrayAdapter<ExerciseRoutine> {

	/**
	 * Used for inflating rows and reading strings and colours.
	 */
	private final Context activityContext;

	public ExerciseRoutineAdapter(Context context, int textViewResourceId, List<ExerciseRoutine> objects) {
		super(context, textViewResourceId, objects);
		this.activityContext = context;
	}

	/**
	 * Caches the row's four text views so a recycled row needs no further findViewById calls.
	 */
	class ViewHolder {
		public TextView dayText;
		public TextView exerciseNamesText;
		public TextView categoriesTextView;
		public TextView lastRunText;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.exercise_routine_list_view_item, parent, false);

			holder = new ViewHolder();

			holder.dayText = (TextView) convertView.findViewById(R.id.dayText);
			holder.categoriesTextView = (TextView) convertView.findViewById(R.id.categoriesTextView);
			holder.exerciseNamesText = (TextView) convertView.findViewById(R.id.exerciseNamesText);
			holder.lastRunText = (TextView) convertView.findViewById(R.id.lastRunText);

			convertView.setTag(holder);
		} else {
			// view already defined, retrieve view holder
			holder = (ViewHolder) convertView.getTag();
		}

		ExerciseRoutine exerciseRoutine = getItem(position);
		// A null item leaves whatever texts the recycled row already showed.
		if (exerciseRoutine != null) {
			holder.dayText.setText(exerciseRoutine.getDayText());
			
			// A routine whose last event is still running shows a fading continue prompt in green
			// in place of its exercise names.
			if (exerciseRoutine.isLastEventStillOngoing()) {
				Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
				holder.exerciseNamesText.setAnimation(animation);
				holder.exerciseNamesText.setText(activityContext.getResources().getString(R.string.continue_exercise));
				holder.exerciseNamesText.setTextColor(activityContext.getResources().getColor(R.color.holo_green_light));				
			} else {
				// A recycled row may still carry the fade animation and green colour from an
				// ongoing routine, so both are reset before the names are set.
				holder.exerciseNamesText.clearAnimation();
				holder.exerciseNamesText.setTextColor(activityContext.getResources().getColor(android.R.color.white));				
				holder.exerciseNamesText.setText(exerciseRoutine.getExerciseNamesText());
			}
			holder.categoriesTextView.setText(exerciseRoutine.getCategoriesText());
			holder.lastRunText.setText(exerciseRoutine.getLastRunText());
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
