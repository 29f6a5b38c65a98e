/*
 * Named exercise category stored by ORMLite with an indexed name column, and Parcelable so it can
 * be passed between components. Equality and hash code come from the generated id, while natural
 * ordering compares names alphabetically. As a result, two saved categories with the same name are
 * distinct yet sort side by side.
 */
package se.norroren.gymtracker.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

public class ExerciseCategory implements Parcelable, Comparable<ExerciseCategory> {

    public static final String ID_FIELD_NAME = "id";
    public static final String NAME_FIELD_NAME = "name";

    @DatabaseField(generatedId = true, columnName=ID_FIELD_NAME)
    private int id;

    @DatabaseField(index = true)
    public
    String name;

    public ExerciseCategory() {
    }

    public ExerciseCategory(String name) {
        this.name = name;
    }

    public ExerciseCategory(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public int compareTo(ExerciseCategory category) {
        // String.compareTo is case-sensitive and throws NullPointerException if either name is
        // null.
        return getName().compareTo(category.getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, then compares only ids; unsaved categories all have id 0
        // and so equal each other.
        if (o == null || getClass() != o.getClass()) return false;

        ExerciseCategory that = (ExerciseCategory) o;

        if (id != that.id) return false;

        return true;
    }

    public String getName() {
        return name;
    }

    public int getId() { return id; }

    @Override
    public int hashCode() {
        return id;
    }

    public boolean isInDatabase() {
        return id != 0;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns only the name, which is null for a category built with the no-argument
        // constructor until setName is called.
        return name;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<ExerciseCategory> CREATOR = new Parcelable.Creator<ExerciseCategory>() {
        public ExerciseCategory createFromParcel(Parcel in) {
            return new ExerciseCategory(in);
        }

        public ExerciseCategory[] newArray(int size) {
            return new ExerciseCategory[size];
        }
    };
}
