/*
 * Stores a pending friend request as a row and as a parcel. It carries the requester's names,
 * avatar URL, verification text and an optional doctor profile.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A pending friend request; id is the requester's user id.
 */
@DatabaseTable(tableName = "requester")
public class Requester implements Parcelable, Entity {

    /**
     * Because id is the primary key and is not generated, one requester can have only one stored
     * request, and a repeat needs update or createOrUpdate.
     */
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String nick_name;

    @DatabaseField
    public String header_image_url;

    @DatabaseField
    public String verify_message;

    /**
     * Only the doctor's id is stored, and querying a requester also loads that doctor row.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "doctor_id")
    public Doctor doctor;

    public Requester() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.nick_name);
        dest.writeString(this.header_image_url);
        dest.writeString(this.verify_message);
        // A null doctor is written as a null marker and read back as null.
        dest.writeParcelable(this.doctor, flags);
    }

    /**
     * Reads in the same order writeToParcel wrote.
     */
    protected Requester(Parcel in) {
        this.id = in.readInt();
        this.nick_name = in.readString();
        this.header_image_url = in.readString();
        this.verify_message = in.readString();
        this.doctor = in.readParcelable(Doctor.class.getClassLoader());
    }

    public static final Parcelable.Creator<Requester> CREATOR = new Parcelable.Creator<Requester>() {
        @Override
        public Requester createFromParcel(Parcel source) {
            return new Requester(source);
        }

        @Override
        public Requester[] newArray(int size) {
            return new Requester[size];
        }
    };
}
