/*
 * An audio record kept in the ORMLite table "audio" and passed as a Parcelable. The database
 * generates the id on insert, so a new Audio holds 0 until it is created. Fields are parcelled in
 * a fixed order (id, cloud, local, length, read), and the Parcel constructor reads them back in
 * that order.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The local copy of a voice message: cloud URL, cached file path and length in seconds.
 */
@DatabaseTable(tableName = "audio")
public class Audio implements Parcelable, Entity {

    /**
     * generatedId lets the database assign the key on insert and write it back into this field.
     */
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String cloud;

    @DatabaseField
    public String local;

    @DatabaseField
    public int length;

    /**
     * Stored in a column named "read", and parcelled as one byte.
     */
    @DatabaseField(columnName = "read")
    public boolean read;

    public Audio() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.cloud);
        dest.writeString(this.local);
        dest.writeInt(this.length);
        // The flag is written as a byte, 1 for true and 0 for false. Any non-zero byte reads back
        // as true.
        dest.writeByte(this.read ? (byte) 1 : (byte) 0);
    }

    protected Audio(Parcel in) {
        this.id = in.readInt();
        this.cloud = in.readString();
        this.local = in.readString();
        this.length = in.readInt();
        this.read = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Audio> CREATOR = new Parcelable.Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel source) {
            return new Audio(source);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };
}
