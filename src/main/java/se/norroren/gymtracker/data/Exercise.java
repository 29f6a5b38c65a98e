/*
 * One performed exercise inside a workout event, persisted with ORMLite and passed between Android
 * components as a Parcelable. It is created from a saved exercise template and event, copying the
 * template's order index, name and exercise type into its own columns. Its sets are a foreign
 * collection that ORMLite fills from the set table. Identity (equals, hashCode) is the generated
 * id, while sorting follows the copied index. Parceling writes the template and event objects
 * themselves but not the sets.
 */
package se.norroren.gymtracker.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

@SuppressWarnings("deprecation")
public class Exercise implements Parcelable, Comparable<Exercise> {

    private static final String TAG = Exercise.class.getSimpleName();

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(foreign = true, canBeNull = true, foreignAutoRefresh = true)
    public ExerciseTemplate exerciseTemplate;

    @DatabaseField(foreign = true, canBeNull = false, foreignAutoRefresh = true)
    public ExerciseEvent parentEvent;

    @DatabaseField(canBeNull = false)
    private int index;

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField
    private byte typeOfExercise;

    @ForeignCollectionField
    private ForeignCollection<ExerciseSet> sets;

    /**
     * Used by ORMLite, which fills the fields from a row.
     */
    private Exercise() { }

    public Exercise(ExerciseTemplate exerciseTemplate, ExerciseEvent parentEvent) {
        this.exerciseTemplate = exerciseTemplate;
        this.parentEvent = parentEvent;

        // Copies rather than references: index, name and type keep the values the template had
        // when this exercise was made. A null template fails here with a NullPointerException
        // before any check runs.
        this.index = this.exerciseTemplate.getIndex();
        this.name = this.exerciseTemplate.getName();
        this.typeOfExercise = this.exerciseTemplate.getTypeOfExercise();

        if(!parentEvent.isInDatabase()) {
            try {
                throw new Exception();
            } catch (Exception ex) {
                Log.e(TAG, "event not in db", ex);
            }
        }

        if(!exerciseTemplate.isInDatabase()) {
            try {
                throw new Exception();
            } catch (Exception ex) {
                Log.e(TAG, "exercise template not in db", ex);
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
     * made in both. The sets collection is not part of the parcel and stays null.
     */
    public Exercise(Parcel in) {
        id = in.readInt();
        exerciseTemplate = in.readParcelable(ExerciseTemplate.class.getClassLoader());
        parentEvent = in.readParcelable(ExerciseEvent.class.getClassLoader());
        index = in.readInt();
        name = in.readString();
        typeOfExercise = in.readByte();
    }

    @Override
    public int compareTo(Exercise exercise) {
        // Orders by index; for example, indexes 2 and 5 give -1, so a sorted list follows the
        // template order.
        return getIndex() == exercise.getIndex() ? 0 : (getIndex() < exercise.getIndex() ? -1 : 1);
    }

    public ExerciseTemplate getExerciseTemplate() {
        return exerciseTemplate;
    }

    public int getIndex() {return index;}

    public String getMusicURI() { return exerciseTemplate == null ? null : exerciseTemplate.getMusicURI(); }

    public String getName() {
        // Prefers the linked template's current name and falls back to the copied one only when no
        // template is attached.
        return exerciseTemplate == null ? name : exerciseTemplate.getName();
    }

    public ExerciseEvent getParentEvent() {
        return parentEvent;
    }

    public ForeignCollection<ExerciseSet> getSets() {
        return sets;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqualTo = false;

        // Compares generated ids only, so two exercises that were never saved (both id 0) count as
        // equal.
        if(o instanceof Exercise) {
            Exercise target = (Exercise)o;
            if(id == target.id) {
                isEqualTo = true;
            }
        }

        return isEqualTo;
    }

    public byte getTypeOfExercise() {
        return typeOfExercise;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public boolean isInDatabase() {
        return id != 0;
    }

    public boolean isTimedExercise() {
        return typeOfExercise == ExerciseTemplate.TIME_EXERCISE_TYPE;
    }

    public boolean isWeightExercise() {
        return typeOfExercise == ExerciseTemplate.WEIGHT_EXERCISE_TYPE;
    }

    public void setExerciseTemplate(ExerciseTemplate exerciseTemplate) {
        this.exerciseTemplate = exerciseTemplate;
    }

    public void setIndex(int index) { this.index = index; }

    public void setName(String name) {this.name = name;}

    public void setTypeOfExercise(byte typeOfExercise) {
        this.typeOfExercise = typeOfExercise;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeParcelable(exerciseTemplate, flags);
        dest.writeParcelable(parentEvent, flags);
        dest.writeInt(index);
        dest.writeString(name);
        dest.writeByte(typeOfExercise);
    }

    public static final Parcelable.Creator<Exercise> CREATOR = new Parcelable.Creator<Exercise
            >() {
        public Exercise createFromParcel(Parcel in) {
            return new Exercise(in);
        }

        public Exercise[] newArray(int size) {
            return new Exercise[size];
        }
    };
}
