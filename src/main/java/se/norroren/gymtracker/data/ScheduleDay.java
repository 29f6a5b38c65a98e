package se.norroren.gymtracker.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.HashMap;

import se.norroren.gymtracker.DatabaseHelper;
import se.norroren.gymtracker.R;

/**
 * A ScheduleDay is a day in a week consisting of ExerciseTemplate objects
 */
public class ScheduleDay implements Parcelable, Comparable<ScheduleDay> {
	
    /** Column name of the reference to the parent ScheduleWeek */
    public final static String SCHEDULE_WEEK_COLUMN_NAME = "parent_id";

	/** Database id */
	@DatabaseField(generatedId = true)
	public int id;
	
	/**
	 * ORMLite names this foreign column parent_id, which SCHEDULE_WEEK_COLUMN_NAME refers to.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	public ScheduleWeek parent;

	/**
	 * Orders days in compareTo and numbers the display name.
	 */
	@DatabaseField(canBeNull = false)
	public int nameNumber;
	
	@ForeignCollectionField(orderColumnName = "index")
	private ForeignCollection<ExerciseTemplate> exerciseTemplates;

    /**
     * Hash exercise to its database id
     */
    public HashMap<Integer, ExerciseTemplate> exerciseHashMap;


    /**
     * ORMLite also uses this constructor, so the cache map exists before getExercise reads its
     * size.
     */
    private ScheduleDay() {
        exerciseHashMap = new HashMap<Integer, ExerciseTemplate>();
    }
	
	public ScheduleDay(ScheduleWeek parent, int nameNumber) {
        this();
		this.parent = parent;
		this.nameNumber = nameNumber;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

    /**
     * Orders the days by nameNumber.
     */
    @Override
    public int compareTo(ScheduleDay another) {
        return this.nameNumber == another.nameNumber ?
                0 : this.nameNumber < another.nameNumber ?
                    -1 : 1;
    }
	
	/**
	 * Reads in writeToParcel's order. exerciseHashMap and exerciseTemplates stay null here, since
	 * neither is parcelled.
	 */
	public ScheduleDay(Parcel in) {
		id = in.readInt();
		nameNumber = in.readInt();
		parent = in.readParcelable(ScheduleWeek.class.getClassLoader());
	}


	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(nameNumber);
		dest.writeParcelable(parent, flags);
	}

	public static final Parcelable.Creator<ScheduleDay> CREATOR =
			new Parcelable.Creator<ScheduleDay>() {
				public ScheduleDay createFromParcel(Parcel in) {
					return new ScheduleDay(in);
				}
				
				public ScheduleDay[] newArray(int size) {
					return new ScheduleDay[size];
				}			
			};

    @Override
    public boolean equals(Object o) {
        if(o instanceof ScheduleDay)
            return this.id == ((ScheduleDay) o).id;

        return false;
    }

    /**
     * The exercises may be cached and we hence have to check that we don't have an exercise with
     * this templateID in cache before trying to do any refreshing of the db.
     * @param templateID Database id of the exercise
     * @return The exercise with that id, or null if there is none
     */
    public ExerciseTemplate getExercise(int templateID) {
        // A cache as large as the collection is used as is. Otherwise the map is emptied and
        // refilled with every template, and the lookup is retried. Returns null for an id the day
        // lacks.
        if(exerciseHashMap.size()==exerciseTemplates.size())
            return exerciseHashMap.get(templateID);

        exerciseHashMap.clear();
        CloseableIterator<ExerciseTemplate> allExercises = exerciseTemplates.closeableIterator();
        try {
            while(allExercises.hasNext()) {
                ExerciseTemplate exerciseTemplate = allExercises.next();
                exerciseHashMap.put(exerciseTemplate.id, exerciseTemplate);
            }
        } finally {
            // Closing releases the underlying database cursor even if iteration throws.
            allExercises.closeQuietly();
        }

        return getExercise(templateID);
    }

	public ForeignCollection<ExerciseTemplate> getExercises() {
		return exerciseTemplates;
	}
	
	/**
	 * For example, nameNumber 3 gives the scheduleDayName string followed by " 3". This needs the
	 * context held by DatabaseHelper.
	 */
	public String getName() {
		return DatabaseHelper.getContext().getResources().getString(R.string.scheduleDayName) +
                " " + nameNumber;
	}

    /**
     * Consistent with equals: both use id alone.
     */
    @Override
    public int hashCode() {
        return this.id;
    }

    public boolean isInDatabase() {
        return id!=0;
    }

    @Override
    public String toString() {
        return getName();
    }
}
