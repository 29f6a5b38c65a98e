/*
 * One workout session for a profile and schedule day, stored by ORMLite and passed around as a
 * Parcelable. A new event records its start time at construction and holds -1 as its stop time
 * until stopEvent or stopEventDebug sets one; isEnded reads that marker. The exercises done in the
 * session arrive through an ORMLite foreign collection, which is not parceled. Identity and
 * ordering both use the generated id.
 */
package se.norroren.gymtracker.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

public class ExerciseEvent implements Parcelable, Comparable<ExerciseEvent> {

    private static final String TAG = ExerciseEvent.class.getSimpleName();

    /**
     * Matches the column ORMLite derives for the parent field by appending _id to the field name.
     */
    public static final String PROFILE_FIELD_NAME = "parent_id";

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(foreign = true, canBeNull = true, foreignAutoRefresh = true)
    public ExerciseTemplate currentExerciseTemplate;

    @DatabaseField(foreign = true, canBeNull = false, foreignAutoRefresh = true)
    public ScheduleDay schedule;

    @DatabaseField(foreign = true, canBeNull = false, foreignAutoRefresh = true)
    public Profile parent;

    @DatabaseField
    private long timeStart;

    @DatabaseField
    public long timeStop;

    @ForeignCollectionField
    private ForeignCollection<Exercise> exercises;

    /**
     * For ORMLite, which populates the fields from a row.
     */
    private ExerciseEvent() {
    }

    public ExerciseEvent(Profile parent, ScheduleDay schedule) {
        this.parent = parent;
        this.schedule = schedule;
        timeStart = System.currentTimeMillis();
        // -1 marks a running session; isEnded treats any other value as finished.
        timeStop = -1;

        if(!schedule.isInDatabase()) {
            try {
                throw new Exception();
            } catch (Exception ex) {
                Log.e(TAG, "schedule day not in db", ex);
            }
        }

        if(!parent.isInDatabase()) {
            try {
                throw new Exception();
            } catch (Exception ex) {
                Log.e(TAG, "profile not in db", ex);
            }
        }
    }

    public ExerciseEvent(Parcel in) {
        id = in.readInt();
        currentExerciseTemplate = in.readParcelable(ExerciseTemplate.class.getClassLoader());
        schedule = in.readParcelable(ScheduleDay.class.getClassLoader());
        // The owner comes back as a bare Profile carrying only its id; a value of 0 means no owner
        // was written and leaves parent null.
        final int parentId = in.readInt();
        if (parentId != 0) {
            parent = new Profile();
            parent.id = parentId;
        }
        timeStart = in.readLong();
        timeStop = in.readLong();
    }

    @Override
    public int compareTo(ExerciseEvent event) {
        // Orders by id, so two events compare as 0 here exactly when equals returns true.
        return id == event.id ? 0 : (id > event.id ? 1 : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;

        if(o instanceof ExerciseEvent) {
            ExerciseEvent event = (ExerciseEvent)o;
            if(id == event.id) {
                equals = true;
            }
        }

        return equals;
    }

    public ScheduleDay getDaySchedule() {
        return schedule;
    }

    public ForeignCollection<Exercise> getExercises() {
        return exercises;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public long getTimeStop() {
        return timeStop;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public boolean isEnded() {
        return timeStop != -1;
    }

    public boolean isInDatabase() {
        return id != 0;
    }

    public void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    /**
     * Overwrites any earlier stop time; calling it twice keeps the later one.
     */
    public void stopEvent() {
        timeStop = System.currentTimeMillis();
    }

    /**
     * Sets an explicit stop time instead of reading the clock, for example a past value in
     * milliseconds since the epoch.
     */
    public void stopEventDebug(long time) {
        timeStop = time;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the contract the Parcel constructor reads back.
        dest.writeInt(id);
        dest.writeParcelable(currentExerciseTemplate, flags);
        dest.writeParcelable(schedule, flags);
        // Only the owner's id: a whole Profile would parcel its events, and so this one, again. An
        // event that ORMLite left unloaded has no owner and writes 0.
        dest.writeInt(parent == null ? 0 : parent.id);
        dest.writeLong(timeStart);
        dest.writeLong(timeStop);
    }

    public static final Parcelable.Creator<ExerciseEvent> CREATOR = new Parcelable.Creator<ExerciseEvent>() {
        public ExerciseEvent createFromParcel(Parcel in) {
            return new ExerciseEvent(in);
        }

        public ExerciseEvent[] newArray(int size) {
            return new ExerciseEvent[size];
        }
    };
}
