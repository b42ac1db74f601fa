/*
 * Holds one education entry with start and end strings and three nested parcelable values. It has
 * no table, so it exists only in parsed replies and parcels.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a doctor's education: college, speciality and degree reuse the hospital,
 * department and title shapes.
 */
public class Education implements Parcelable, Entity {

    /**
     * start_at and expiry_at are kept as raw strings, and no parsing or ordering is done on them
     * here.
     */
    public String start_at;

    public String expiry_at;

    public Hospital college;

    public Department speciality;

    public Title degree;

    public Education() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.start_at);
        dest.writeString(this.expiry_at);
        // college, speciality and degree are written as nested parcelables through their own
        // CREATORs, and a null one comes back null.
        dest.writeParcelable(this.college, flags);
        dest.writeParcelable(this.speciality, flags);
        dest.writeParcelable(this.degree, flags);
    }

    /**
     * Must read the two strings before the three nested values, matching writeToParcel.
     */
    protected Education(Parcel in) {
        this.start_at = in.readString();
        this.expiry_at = in.readString();
        this.college = in.readParcelable(Hospital.class.getClassLoader());
        this.speciality = in.readParcelable(Department.class.getClassLoader());
        this.degree = in.readParcelable(Title.class.getClassLoader());
    }

    public static final Parcelable.Creator<Education> CREATOR = new Parcelable.Creator<Education>() {
        @Override
        public Education createFromParcel(Parcel source) {
            return new Education(source);
        }

        @Override
        public Education[] newArray(int size) {
            return new Education[size];
        }
    };
}
