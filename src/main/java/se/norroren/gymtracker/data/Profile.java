package se.norroren.gymtracker.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.sql.SQLException;

import se.norroren.gymtracker.DatabaseHelper;

/** 
 * Things that are individually stored for each user is stored in this class.
 *
 */
public class Profile implements Parcelable {

    /**
     * The exercise events belonging to this profile.
     */
    @ForeignCollectionField
    private ForeignCollection<ExerciseEvent> events;

    public final static String NAME_FIELD_NAME = "name";

	/** Database id */
	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField(index=true)
	public String name;

    /**
     * If there is an ongoing event set here.
     */
    @DatabaseField(foreign=true, canBeNull = true, foreignAutoRefresh=true)
    public ExerciseEvent ongoingEvent;

    /**
     * This is the most recently finished ExerciseEvent.
     */
    @DatabaseField(foreign=true, canBeNull = true, foreignAutoRefresh=true)
    public ExerciseEvent mostRecentFinishedEvent;

	/**
	 * Will hold all the days and in turn, the exercises inside those days
	 * We are using foreignAutoRefresh in order to avoid calling refresh(reference)
	 */
	@DatabaseField(foreign=true, foreignAutoRefresh=true)
	private ScheduleWeek schedule;

	/** No-arg constructor needed by ORMLite, and by ExerciseEvent for its parcelled owner */
	Profile() {}

	/**
	 * The schedule week row is created first so the profile's foreign reference has an id when the
	 * profile is saved. Throws SQLException if that insert fails.
	 */
	public Profile(String name, DatabaseHelper dh) throws SQLException {
		this.name = name;

		schedule = new ScheduleWeek();
		dh.getScheduleWeeksDao().create(schedule);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Field order must match writeToParcel. The events collection is not parcelled, so it stays
	 * null on a profile built here.
	 */
	public Profile(Parcel in) {
		id = in.readInt();
		name = in.readString();
		schedule = in.readParcelable(ScheduleDay.class.getClassLoader());
        ongoingEvent = in.readParcelable(ExerciseEvent.class.getClassLoader());
        mostRecentFinishedEvent = in.readParcelable(ExerciseEvent.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeParcelable(schedule, flags);
        dest.writeParcelable(ongoingEvent, flags);
        dest.writeParcelable(mostRecentFinishedEvent, flags);
	}

	public static final Parcelable.Creator<Profile> CREATOR =
			new Parcelable.Creator<Profile>() {
				public Profile createFromParcel(Parcel in) {
					return new Profile(in);
				}
				
				public Profile[] newArray(int size) {
					return new Profile[size];
				}			
			};

    public ForeignCollection<ExerciseEvent> getEvents() {
        return events;
    }

    /**
     * This is the most recently finished ExerciseEvent.
     */
    public ExerciseEvent getMostRecentFinishedEvent() {
        return mostRecentFinishedEvent;
    }

    public String getName() {
		return name;
	}

    public ExerciseEvent getOngoingEvent() {
        return ongoingEvent;
    }

	public ScheduleWeek getSchedule() {
		return schedule;
	}

    /**
     * Returns the same field as getSchedule.
     */
    public ScheduleWeek getScheduleWeek() {
        return schedule;
    }

    /**
     * 0 means the row has not been created yet.
     */
    public boolean isInDatabase() {
        return id!=0;
    }
}
