/*
 * Bundles an exercise with a list of its sets so the pair can travel in a single Parcel. The list
 * is held as given, not copied. The constructor only logs a stack trace when the exercise has no
 * database id.
 */
package se.norroren.gymtracker.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

public class ExerciseAndSets implements Parcelable {

    private static final String TAG = ExerciseAndSets.class.getSimpleName();

    private Exercise exercise;
    private ArrayList<ExerciseSet> sets;

    public ExerciseAndSets(Parcel in) {
        exercise = in.readParcelable(Exercise.class.getClassLoader());
        // readList appends into an existing list, so an empty one is created first; the elements
        // are rebuilt with ExerciseSet's class loader.
        sets = new ArrayList<ExerciseSet>();
        in.readList(sets, ExerciseSet.class.getClassLoader());
    }

    public ExerciseAndSets(Exercise exercise, ArrayList<ExerciseSet> sets) {
        this.exercise = exercise;
        this.sets = sets;

        if(!exercise.isInDatabase()) {
            try {
                throw new Exception();
            } catch (Exception ex) {
                Log.e(TAG, "exercise not in db", ex);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Exercise getExercise() {
        return exercise;
    }

    public ArrayList<ExerciseSet> getSets() {
        return sets;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Writes the exercise first, then the list, matching the read order in the Parcel
        // constructor.
        dest.writeParcelable(exercise, flags);
        dest.writeList(sets);
    }

    public static final Parcelable.Creator<ExerciseAndSets> CREATOR = new Parcelable.Creator<ExerciseAndSets>() {
        public ExerciseAndSets createFromParcel(Parcel in) {
            return new ExerciseAndSets(in);
        }

        public ExerciseAndSets[] newArray(int size) {
            return new ExerciseAndSets[size];
        }
    };
}
