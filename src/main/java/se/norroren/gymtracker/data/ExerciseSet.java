/*
 * One set within an exercise: a rep count and a weight, stored by ORMLite under a parent exercise
 * and passed around as a Parcelable. For timed exercises the rep count is rendered as seconds, so
 * toString picks either a weight-by-reps text or a duration text from the parent's type. Parceling
 * nests the whole parent exercise, and with it that exercise's template and event.
 */
package se.norroren.gymtracker.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;

import se.norroren.gymtracker.AndroidHelper;

public class ExerciseSet implements Parcelable {

    private static final String TAG = ExerciseSet.class.getSimpleName();

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField()
    private int numberOfReps;

    @DatabaseField
    private double weight;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Exercise parent;

    private ExerciseSet() { }

    public ExerciseSet(int numberOfReps, double weightUsed, Exercise parent) {
        this.numberOfReps = numberOfReps;
        this.weight = weightUsed;
        this.parent = parent;

        if(!parent.isInDatabase()) {
            try {
                throw new Exception();
            } catch (Exception ex) {
                Log.e(TAG, "exercise not in db", ex);
            }
        }
    }

    public ExerciseSet(Parcel in) {
        id = in.readInt();
        numberOfReps = in.readInt();
        weight = in.readDouble();
        parent = in.readParcelable(Exercise.class.getClassLoader());
    }

    /**
     * Defaults a new set to 8 reps at 50 weight units.
     */
    public ExerciseSet(Exercise parent) { this(8, 50, parent); }

    /**
     * True as soon as any given set has reps or weight; with no arguments the loop never runs and
     * the result is false.
     */
    public static boolean isNonZero(ExerciseSet... sets) {
        boolean isNonZero = false;
        for(ExerciseSet e : sets) {
            if(e.isNonZero()) {
                isNonZero = true;
                break;
            }
        }
        return isNonZero;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqualTo = false;
        if (o instanceof ExerciseSet) {
            ExerciseSet target = (ExerciseSet) o;
            // A set without an id compares by parent, weight and reps; once this set has an id,
            // only ids are compared. The branch depends on this object's id, not the argument's.
            if (id == 0) {
                isEqualTo = parent.equals(target.parent) && weight == target.weight
                        && numberOfReps == target.numberOfReps;
            } else {
                isEqualTo = id == target.id;
            }
        }

        return isEqualTo;
    }

    public int getNumberOfReps() {
        return numberOfReps;
    }

    public Exercise getParent() {
        return parent;
    }

    public String getTimeDurationText() {
        return AndroidHelper.convertSecondsToMinutesAndSecondsText(numberOfReps);
    }

    public double getWeight() {
        return weight;
    }

    public String getWeightRepsText() {
        // For a weight of 50.0 the remainder is 0 and the text is 50x8; for 62.5 it is 62.5x8.
        double fractionalPart = weight % 1;
        return fractionalPart == 0 ? (int)weight + "x" + numberOfReps : weight +
                "x" + numberOfReps;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public boolean isInDatabase() {
        return id != 0;
    }

    public boolean isNonZero() {
        // A set counts as zero only when both reps and weight are 0; 0 reps at 20 weight still
        // counts as non-zero.
        return !((getNumberOfReps() == 0) && (getWeight() == 0));
    }

    public void setNumberOfReps(int numberOfReps) {
        this.numberOfReps = numberOfReps;
    }

    public void setParent(Exercise parent) {
        this.parent = parent;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        // Needs a parent, because the type check dereferences it. A set whose parent is neither a
        // weight nor a timed exercise falls back to a dump of its fields.
        if(getParent().isWeightExercise())
            return getWeightRepsText();
        else
            if(getParent().isTimedExercise())
                return getTimeDurationText();
            else
                return "ExerciseSet{" +
                        "id=" + id +
                        ", numberOfReps=" + numberOfReps +
                        ", weight=" + weight +
                        ", parent=" + parent +
                        '}';
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(numberOfReps);
        dest.writeDouble(weight);
        dest.writeParcelable(parent, flags);
    }

    public static final Parcelable.Creator<ExerciseSet> CREATOR = new Parcelable.Creator<ExerciseSet>() {
        public ExerciseSet createFromParcel(Parcel in) {
            return new ExerciseSet(in);
        }

        public ExerciseSet[] newArray(int size) {
            return new ExerciseSet[size];
        }
    };
}
