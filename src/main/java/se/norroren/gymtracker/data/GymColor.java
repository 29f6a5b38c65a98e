/*
 * Holds a named colour as an ORMLite row and carries it between Android components as a
 * Parcelable. Its identity is the generated row id alone, so equals and hashCode ignore the name
 * and the colour value. CREATOR is the entry point the platform uses to rebuild an instance,
 * through the Parcel constructor.
 */
package se.norroren.gymtracker.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

/**
 * A named ARGB color that exercise templates can be marked with, stored by ORMLite.
 */
public class GymColor implements Parcelable {

    /**
     * Stays 0 until ORMLite assigns a row id on insert, so two colours that were never stored
     * compare equal under equals.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private int color;

    /**
     * Required by ORMLite for reading rows.
     */
    public GymColor() {
    }

    public GymColor(String name, int color) {
        this.name = name;
        this.color = color;
    }

    /**
     * Reads id, name and color in the order writeToParcel wrote them.
     */
    public GymColor(Parcel in) {
        id = in.readInt();
        name = in.readString();
        color = in.readInt();
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two rows with the same id are equal even if their names differ in memory.
        return id == ((GymColor) o).id;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, which compares ids only.
        return id;
    }

    @Override
    public String toString() {
        // Adapters that show items through toString, such as ArrayAdapter, display this name.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(color);
    }

    public static final Parcelable.Creator<GymColor> CREATOR = new Parcelable.Creator<GymColor>() {
        public GymColor createFromParcel(Parcel in) {
            return new GymColor(in);
        }

        public GymColor[] newArray(int size) {
            return new GymColor[size];
        }
    };
}
