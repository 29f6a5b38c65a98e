/*
 * Persisted, parcelable week schedule whose ScheduleDay rows ORMLite gathers into a foreign
 * collection, plus an activeScheduleId that is -1 when nothing is selected. Only id and
 * activeScheduleId go through a Parcel, so an unparcelled instance has a null day collection.
 */
package se.norroren.gymtracker.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

public class ScheduleWeek implements Parcelable {

	/** Database id */
	@DatabaseField(generatedId = true)
	public int id;
	
	/**
	 * If this id is set it will refer to the current schedule in our array of schedules in the
	 * database
	 */
	@DatabaseField
	public int activeScheduleId;
	
	/**
	 * Filled by ORMLite from ScheduleDay rows whose parent column refers to this week.
	 */
	@ForeignCollectionField
	private ForeignCollection<ScheduleDay> schedules;
	
	public ScheduleWeek() {
		super();
		activeScheduleId=-1;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads the two ints in the order writeToParcel writes them; the day collection is not
	 * restored.
	 */
	public ScheduleWeek(Parcel in) {
		id = in.readInt();
		activeScheduleId = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(activeScheduleId);
	}

	public static final Parcelable.Creator<ScheduleWeek> CREATOR =
			new Parcelable.Creator<ScheduleWeek>() {
				public ScheduleWeek createFromParcel(Parcel in) {
					return new ScheduleWeek(in);
				}
				
				public ScheduleWeek[] newArray(int size) {
					return new ScheduleWeek[size];
				}			
			};

	public ForeignCollection<ScheduleDay> getSchedules() {
		return schedules;
	}

}
