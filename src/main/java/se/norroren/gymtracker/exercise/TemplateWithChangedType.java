/*
 * Parcelable holder that pairs an ExerciseTemplate with an old and a new byte value, so the three
 * can be passed together in a Bundle or Intent. writeToParcel and the Parcel constructor write and
 * read the fields in the same order, template, oldValue, newValue, and must stay in step.
 */
package se.norroren.gymtracker.exercise;

import android.os.Parcel;
import android.os.Parcelable;

import se.norroren.gymtracker.data.ExerciseTemplate;

public class TemplateWithChangedType implements Parcelable {

    public ExerciseTemplate exerciseTemplate;
    public byte oldValue;
    public byte newValue;

    public TemplateWithChangedType(ExerciseTemplate exerciseTemplate, byte oldValue, byte newValue) {
        this.exerciseTemplate = exerciseTemplate;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * Android's Parcelable contract requires this static CREATOR to rebuild instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<TemplateWithChangedType> CREATOR = new Parcelable.Creator<TemplateWithChangedType>() {
        public TemplateWithChangedType createFromParcel(Parcel in) {
            return new TemplateWithChangedType(in);
        }

        public TemplateWithChangedType[] newArray(int size) {
            return new TemplateWithChangedType[size];
        }
    };

    public TemplateWithChangedType(Parcel in) {
        // The ExerciseTemplate class loader lets the Parcel create the nested template.
        exerciseTemplate = in.readParcelable(ExerciseTemplate.class.getClassLoader());
        oldValue = in.readByte();
        newValue = in.readByte();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(exerciseTemplate, flags);
        out.writeByte(oldValue);
        out.writeByte(newValue);
    }
}
