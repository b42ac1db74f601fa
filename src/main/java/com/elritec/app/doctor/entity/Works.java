/*
 * Parcelable result holding an int error field and a list of Work items. writeToParcel writes the
 * int and then the typed list, and the Parcel constructor reads them back in that same order,
 * using Work.CREATOR to rebuild each element. equals and hashCode both use the two fields, and a
 * null list counts as a value.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Works implements Parcelable,Entity{

    public int error;

    public ArrayList<Work> works;

    @Override
    public String toString() {
        return "Works{" +
                "error=" + error +
                ", works=" + works +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Works works1 = (Works) o;

        if (error != works1.error) return false;
        // Null-safe list comparison: two instances with equal error and both lists null are equal.
        return works != null ? works.equals(works1.works) : works1.works == null;

    }

    @Override
    public int hashCode() {
        int result = error;
        // With error=2 and a null list, the hash is 31*2+0 = 62.
        result = 31 * result + (works != null ? works.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in Works(Parcel); swapping them would misread the
        // stream.
        dest.writeInt(this.error);
        dest.writeTypedList(this.works);
    }

    public Works() {
    }

    protected Works(Parcel in) {
        this.error = in.readInt();
        // A null list written by writeTypedList comes back as null here, not as an empty list.
        this.works = in.createTypedArrayList(Work.CREATOR);
    }

    public static final Parcelable.Creator<Works> CREATOR = new Parcelable.Creator<Works>() {
        @Override
        public Works createFromParcel(Parcel source) {
            return new Works(source);
        }

        @Override
        public Works[] newArray(int size) {
            return new Works[size];
        }
    };
}
