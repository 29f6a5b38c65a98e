/*
 * Binds each set of one exercise to a list row showing its number, the current value and the value
 * from the most recent session, with the set at currentSetIndex drawn with a green border. The
 * adapter keeps its own copy of the sets, which add, set and removeLastSet edit, and getView reads
 * row values from that copy; the list given to the base class, which sets the row count, is
 * touched only by removeLastSet and read by getItem when a row is first inflated. Weight exercises
 * show as weight x reps and timed exercises as a duration; other kinds leave the texts as they
 * are.
 */
package se.norroren.gymtracker.exercise;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.norroren.gymtracker.AndroidHelper;
import se.norroren.gymtracker.R;
import se.norroren.gymtracker.data.ExerciseSet;
import se.norroren.gymtracker.data.ExerciseTemplate;

public class ExerciseSetArrayAdapter extends ArrayAdapter<ExerciseSet> {

    private final Context exerciseActivityContext;
    /**
     * Copy of the sets passed in, so edits here leave the caller's list as it is; getView reads
     * row values from it by position.
     */
    private final ArrayList<ExerciseSet> currentExerciseSets;
    private int currentSetIndex;
    /**
     * Values from the most recent session, matched to rows by position; removeLastSet removes from
     * this list directly.
     */
    private final List<ExerciseSet> mostRecentExerciseSetValues;
    private final ExerciseTemplate exerciseTemplate;

    // Constructor
    public ExerciseSetArrayAdapter(Context context, int textViewResourceId, ArrayList<ExerciseSet> exerciseSets, List<ExerciseSet> mostRecentExerciseSetValues, int currentSetIndex, ExerciseTemplate exerciseTemplate) {
        super(context, textViewResourceId, exerciseSets);
        exerciseActivityContext = context;
        currentExerciseSets = new ArrayList<ExerciseSet>(exerciseSets);
        this.currentSetIndex = currentSetIndex;
        this.mostRecentExerciseSetValues = mostRecentExerciseSetValues;
        this.exerciseTemplate = exerciseTemplate;
    }

    @Override
    public void add(ExerciseSet exerciseSet) {
        currentExerciseSets.add(exerciseSet);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // This is a new view
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) exerciseActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listview_exercise_set_alternative1_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.setNumber = (TextView) view.findViewById(R.id.setNumberId);
            holder.setNumber.setText("Set " + (position + 1));
            holder.currentSetWeightRepsText = (TextView) view.findViewById(R.id.weightSetRepsText);
            holder.lastTimeSetWeightRepsText = (TextView) view.findViewById(R.id.lastTimeSetWeightRepsText);

            // Get and set the most recent exercise values for the existing set
            if (mostRecentExerciseSetValues.size() > position) {
                ExerciseSet exerciseSet = mostRecentExerciseSetValues.get(position);
                if (exerciseSet != null) {
                    if (exerciseTemplate.isWeightExercise()) {
                        String weightRepsText = exerciseSet.getWeight() + "x" + exerciseSet.getNumberOfReps();
                        if (weightRepsText != holder.lastTimeSetWeightRepsText.getText()) {
                            holder.lastTimeSetWeightRepsText.setText(weightRepsText);
                        }
                    } else if (exerciseTemplate.isTimedExercise()) {
                        String timeText = AndroidHelper.convertSecondsToMinutesAndSecondsText(exerciseSet.getNumberOfReps());
                        if (timeText != holder.lastTimeSetWeightRepsText.getText()) {
                            holder.lastTimeSetWeightRepsText.setText(timeText);
                        }
                    }
                }
            }
            // Set current exercise set values
            ExerciseSet exerciseSet = getItem(position);
            if (exerciseSet != null) {
                if (exerciseTemplate.isWeightExercise()) {
                    String weightRepsText = exerciseSet.getWeight() + "x" + exerciseSet.getNumberOfReps();
                    if (!weightRepsText.equals(holder.currentSetWeightRepsText.getText())) {
                        holder.currentSetWeightRepsText.setText(weightRepsText);
                    }
                } else if (exerciseTemplate.isTimedExercise()) {
                    String timeText = AndroidHelper.convertSecondsToMinutesAndSecondsText(exerciseSet.getNumberOfReps());
                    if (!timeText.equals(holder.currentSetWeightRepsText.getText())) {
                        holder.currentSetWeightRepsText.setText(timeText);
                    }
                }
            }
            view.setTag(holder);
        }

        // Both new and recycled rows reach this point, so every value below is rewritten on each
        // call.
        ViewHolder holder = (ViewHolder) view.getTag();

        if (position == currentSetIndex) {
            view.setBackgroundResource(R.drawable.rounded_green_border);
        } else {
            // Resource 0 clears the border a recycled row may carry from having been the current
            // set.
            view.setBackgroundResource(0);
        }

        ExerciseSet exerciseSet = currentExerciseSets.get(position);

        // Rows past the last session's set count show a zero placeholder, 0x0 for weight or 00:00
        // for time, so a recycled row never keeps an old value.
        if (position < mostRecentExerciseSetValues.size()) {
            // There is a corresponding most recent exercise set
            ExerciseSet mostRecentSetExerciseValues = mostRecentExerciseSetValues.get(position);
            if (exerciseTemplate.isWeightExercise()) {
                holder.lastTimeSetWeightRepsText.setText(mostRecentSetExerciseValues.getWeightRepsText());
            } else if (exerciseTemplate.isTimedExercise()) {
                holder.lastTimeSetWeightRepsText.setText(mostRecentSetExerciseValues.getTimeDurationText());
            }
        } else {
            if (exerciseTemplate.isWeightExercise()) {
                holder.lastTimeSetWeightRepsText.setText("0x0");
            } else if (exerciseTemplate.isTimedExercise()) {
                holder.lastTimeSetWeightRepsText.setText("00:00");
            }
        }

        if (exerciseTemplate.isWeightExercise()) {
            holder.currentSetWeightRepsText.setText(exerciseSet.getWeightRepsText());
        } else if (exerciseTemplate.isTimedExercise()) {
            holder.currentSetWeightRepsText.setText(exerciseSet.getTimeDurationText());
        }
        // Numbers are one-based: position 0 shows Set 1.
        holder.setNumber.setText("Set " + (position + 1));

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Drops the last set from the copy, the recent value at the same index if one exists, and the
     * same object from the base list. Example: three current sets and two recent values give index
     * 2; 2 is not below 2, so the recent list is left alone. Returns null when there are no sets.
     */
    public ExerciseSet removeLastSet() {
        ExerciseSet removedExerciseSet = null;
        int currentExerciseSetsLastItemIndex = currentExerciseSets.size() - 1;
        if (currentExerciseSetsLastItemIndex >= 0) {
            removedExerciseSet = currentExerciseSets.remove(currentExerciseSetsLastItemIndex);
            if (currentExerciseSetsLastItemIndex < this.mostRecentExerciseSetValues.size()) {
                this.mostRecentExerciseSetValues.remove(currentExerciseSetsLastItemIndex);
            }
            // ArrayAdapter.remove deletes the first equal element from the base list and, with
            // default settings, notifies the list view.
            this.remove(removedExerciseSet);
        }
        return removedExerciseSet;
    }

    public void set(ExerciseSet exerciseSet, int position) {
        // Replaces in the copy only; the position must already exist in it.
        currentExerciseSets.set(position, exerciseSet);
    }

    public void setCurrentSetIndex(int currentSetIndex) {
        // Takes effect on the next getView; this method does not request a redraw.
        this.currentSetIndex = currentSetIndex;
    }

    class ViewHolder {
        public int position;
        public TextView setNumber;
        public TextView currentSetWeightRepsText;
        public TextView lastTimeSetWeightRepsText;
    }
}
