/*
 * Carries one work entry between Android components as a Parcelable. writeToParcel writes the two
 * date strings and then the three nested objects in a fixed order. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a doctor's work experience.
 */
public class Work implements Parcelable, Entity {

    public String start_at;

    public String expiry_at;

    public Hospital hospital;

    public Department department;

    public Title title;

    public Work() {
    }

    @Override
    public int describeContents() {
        // Nothing here writes file descriptors, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.start_at);
        dest.writeString(this.expiry_at);
        dest.writeParcelable(this.hospital, flags);
        dest.writeParcelable(this.department, flags);
        dest.writeParcelable(this.title, flags);
    }

    /**
     * The reads must mirror writeToParcel's order exactly. Each nested object is read with its own
     * class's loader so that the Parcel can rebuild it.
     */
    protected Work(Parcel in) {
        this.start_at = in.readString();
        this.expiry_at = in.readString();
        this.hospital = in.readParcelable(Hospital.class.getClassLoader());
        this.department = in.readParcelable(Department.class.getClassLoader());
        this.title = in.readParcelable(Title.class.getClassLoader());
    }

    public static final Parcelable.Creator<Work> CREATOR = new Parcelable.Creator<Work>() {
        @Override
        public Work createFromParcel(Parcel source) {
            return new Work(source);
        }

        @Override
        public Work[] newArray(int size) {
            return new Work[size];
        }
    };
}
