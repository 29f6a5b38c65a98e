/*
 * Persisted, parcelable exercise definition that belongs to a Profile and optionally holds a
 * position in a ScheduleDay, with rest, colour, time goal, exercise type and music. ORMLite maps
 * the annotated fields to columns, and CREATOR rebuilds an instance through the Parcel
 * constructor, which reads fields in exactly the order writeToParcel writes them. Equality and
 * hashing use the database id alone, while compareTo sorts by the schedule day's nameNumber and
 * then by index. The rest-time display text is cached in a non-persisted field that setRest
 * clears.
 */
package se.norroren.gymtracker.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;

import java.util.List;

public class ExerciseTemplate implements Parcelable, Comparable<ExerciseTemplate>, IExerciseTemplate {
    /**
     * Stored in typeOfExercise; because a byte field defaults to 0, a template that is never given
     * a type counts as a weight exercise.
     */
    public final static byte WEIGHT_EXERCISE_TYPE = 0,
                             TIME_EXERCISE_TYPE   = 1;

    public final static String TAG = "ExerciseTemplate";

	// Database columns names
	public final static String NAME_FIELD_NAME = "name",
							   PROFILE_FIELD_NAME = "profile_id";

	/** Database id */
	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField(index=true)
	private String name;


	@DatabaseField(foreign=true, canBeNull = false)
	public Profile profile;

	/**
	 * Can be null
	 */
	@DatabaseField(foreign=true, foreignAutoRefresh=true, canBeNull=true)
	public ScheduleDay scheduleDay;

	/**
	 * -1 means unset; a copy made without its schedule day stores the source template's id here
	 * instead.
	 */
	@DatabaseField
	public int idOfTheScheduleExercise;

	/** Index is the position of a given exercises in list of ScheduleDay exercises */
	@DatabaseField(canBeNull = false) 
	private int index;

	@DatabaseField(canBeNull=true)
	private int rest;
	/**
	 * Not a database column and not parcelled, so it is rebuilt lazily by getRestString after
	 * loading or unparcelling.
	 */
	private String restString;

	@DatabaseField(foreign=true, foreignAutoRefresh=true, canBeNull=true)
	private GymColor color;

    /**
     * -1 means no time goal is set.
     */
    @DatabaseField
    private int secondsTimeGoal;

    /** One of WEIGHT_EXERCISE_TYPE or TIME_EXERCISE_TYPE */
    @DatabaseField
    private byte typeOfExercise;

    /**
     * The music that should be played while doing this exercise if any
     */
    @DatabaseField
    public String musicURI;

	public ExerciseTemplate() {
        restString = null;
	}

	/**
	 * 
	 * @param name Name describing exercise
	 * @param profile Reference to user profile
	 * @param scheduleDay Set a scheduleDay. It must exist in the database
	 * @param index Position of the exercise in the schedule day
	 */
	public ExerciseTemplate(String name, Profile profile, ScheduleDay scheduleDay, int index) {
        this();
		this.name = name;
		this.profile = profile;
        this.musicURI = "";

		this.scheduleDay = scheduleDay;
		this.index = index;
        idOfTheScheduleExercise = -1;
        secondsTimeGoal = -1;  // Unset
        typeOfExercise = WEIGHT_EXERCISE_TYPE;

        // A missing id on the schedule day or profile is only logged; the exception is created and
        // caught solely to record a stack trace, and construction still completes.
        if(!this.scheduleDay.isInDatabase()) {
            try {
                throw new Exception();
            } catch(Exception e) {
                Log.e(TAG, "schedule day not in db", e);
            }
        }
        if (!profile.isInDatabase()) {
            try {
                throw new Exception();
            } catch(Exception e) {
                Log.e(TAG, "profile not in db", e);
            }
        }
	}

    /**
     * Copy the supplied object
     * @param exerciseTemplate The object to copy
     * @param copySchedule Whether the schedule day is copied too
     */
    public ExerciseTemplate(ExerciseTemplate exerciseTemplate, boolean copySchedule) {
        this();
        // Only name, profile, music, index and the schedule link are carried over; rest, colour,
        // time goal and type keep field defaults, so the copy has time goal 0 and weight type.
        idOfTheScheduleExercise = -1;
        name = exerciseTemplate.name;
        profile = exerciseTemplate.profile;
        musicURI = exerciseTemplate.musicURI;

        // With copySchedule the copy shares the same day; otherwise it gets no day and, if the
        // source had one, remembers the source id in idOfTheScheduleExercise.
        if(copySchedule)
            scheduleDay = exerciseTemplate.scheduleDay;
        else if(exerciseTemplate.scheduleDay != null) // Only set if a schedule already exist
            idOfTheScheduleExercise = exerciseTemplate.id;

        index = exerciseTemplate.index;
    }


	/**
	 * Copy supplied object and set a new name specified as a parameter
	 * @param exerciseTemplate The object to copy
	 * @param name The new name of the object
	 * @param copySchedule Whether the schedule day is copied too
	 */
	public ExerciseTemplate(ExerciseTemplate exerciseTemplate, String name, boolean copySchedule) {
        this(exerciseTemplate, copySchedule);
		this.name = name;
	}

    /**
     * Equal ids compare as equal; otherwise orders by schedule day, then by index.
     */
    @Override
    public int compareTo(ExerciseTemplate another) {
        // Returns -1 when this day's nameNumber is lower, or when the days match and this index is
        // lower or equal; otherwise 1. Example: day 2 index 5 against day 2 index 3 gives 1, day 1
        // against day 3 gives -1. Both templates need a schedule day.
        return this.id == another.id ?
                0 :
                this.getScheduleDay().nameNumber <= another.getScheduleDay().nameNumber &&
                        (this.getScheduleDay().nameNumber != another.getScheduleDay().nameNumber ||
                                this.getIndex() <= another.getIndex())  ?
                        -1 :
                        1;
    }

	/**
	 * The read order must stay identical to writeToParcel; adding a field means adding it at the
	 * same spot in both.
	 */
	public ExerciseTemplate(Parcel in) {
		id = in.readInt();
		name = in.readString();
		profile = in.readParcelable(Profile.class.getClassLoader());
        musicURI = in.readString();

		scheduleDay = in.readParcelable(ScheduleDay.class.getClassLoader());
        idOfTheScheduleExercise = in.readInt();
		index = in.readInt();

		rest = in.readInt();

		color = in.readParcelable(GymColor.class.getClassLoader());

        secondsTimeGoal = in.readInt();

        typeOfExercise = in.readByte();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeParcelable(profile, flags);
        dest.writeString(musicURI);

		dest.writeParcelable(scheduleDay, flags);
        dest.writeInt(idOfTheScheduleExercise);
		dest.writeInt(index);

        dest.writeInt(rest);

		dest.writeParcelable(color, flags);

        dest.writeInt(secondsTimeGoal);

        dest.writeByte(typeOfExercise);
	}

	public static final Parcelable.Creator<ExerciseTemplate> CREATOR =
			new Parcelable.Creator<ExerciseTemplate>() {
				public ExerciseTemplate createFromParcel(Parcel in) {
					return new ExerciseTemplate(in);
				}
				
				public ExerciseTemplate[] newArray(int size) {
					return new ExerciseTemplate[size];
				}			
			};

	/**
	 * Joins category names with ", ", so Legs and Back give "Legs, Back" and an empty list gives
	 * an empty string. Unlike the sample version, nothing is cached.
	 */
	public String getCategoriesString(List<ExerciseCategory> categories) {
		int i = 0;
		String str = "";
		for(ExerciseCategory category : categories) {
			if(i++==0) {
				str = category.getName();
				continue;
			}
			str += ", " + category.getName();
		}
		return str;
	}

	public GymColor getColor() {
		return color;
	}



    @Override
    public int getID() {
        return id;
    }



    public int getIndex() {
		return index;
	}

	public String getMusicURI() {
		return musicURI;
	}

    @Override
	public String getName() {
		return name;
	}

	public Profile getProfile() {
		return profile;
	}

	public int getRest() {
		return rest;
	}

	/**
	 * The label is used only on the first call; with label "Rest" and rest 90 the cached "Rest 90"
	 * is returned until setRest clears it.
	 */
	public String getRestString(String label) {
		if(restString==null)
			restString = label+" "+rest;
		return restString;
	}

    @Override
	public ScheduleDay getScheduleDay() {
		return scheduleDay;
	}

    public int getSecondsTimeGoal() {
        return secondsTimeGoal;
    }

    @Override
    public boolean isSample() {
        return false;
    }

    public byte getTypeOfExercise() {
        return typeOfExercise;
    }

    @Override
    public int hashCode() {
     // Matches equals, which compares ids only; every unsaved template has id 0, so all of them
     // are equal to each other.
     return this.id;
    }

    public boolean isInDatabase() {
        // ORMLite assigns the generated id on create, so 0 means the row has not been stored yet.
        return id != 0;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof ExerciseTemplate)
            return this.id == ((ExerciseTemplate)o).id;

        return false;
    }

	public void setColor(GymColor color) {
		this.color = color;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setMusicURI(String musicURI) {
		this.musicURI = musicURI;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParent(ScheduleDay parent) {
		this.scheduleDay = parent;
	}

	public void setRest(int rest) {
        // Clears the cached text so the next getRestString call picks up the new value.
        this.restString = null;
		this.rest = rest;
	}

    public void setSecondsTimeGoal(int secondsTimeGoal) {
        this.secondsTimeGoal = secondsTimeGoal;
    }

    @Override
    public boolean isTimedExercise() {
        return typeOfExercise == TIME_EXERCISE_TYPE;
    }

    @Override
    public void setTimeExerciseType() {
        this.typeOfExercise = TIME_EXERCISE_TYPE;
    }

    @Override
    public boolean isWeightExercise() {
        return typeOfExercise == WEIGHT_EXERCISE_TYPE;

    }

    /**
     * Takes any byte; only WEIGHT_EXERCISE_TYPE and TIME_EXERCISE_TYPE are recognised by
     * isWeightExercise and isTimedExercise.
     */
    public void setTypeOfExercise(byte typeOfExercise) {
        this.typeOfExercise = typeOfExercise;
    }

    @Override
    public void setWeightExerciseType() {
        this.typeOfExercise = WEIGHT_EXERCISE_TYPE;
    }

    @Override
    public String toString() {
        return getName();
    }



}
