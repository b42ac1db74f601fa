/*
 * Stores a message's type code in its own row with a generated id, and lets it travel as a parcel.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "meta")
public class Meta implements Parcelable, Entity {

    /**
     * Generated on insert, so a new Meta has id 0 until it is created.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * 1 text, 2 image, 3 voice, 6 notice.
     */
    @DatabaseField
    public int type;

    public Meta() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id then type, the same two ints the Parcel constructor reads in that order.
        dest.writeInt(this.id);
        dest.writeInt(this.type);
    }

    protected Meta(Parcel in) {
        this.id = in.readInt();
        this.type = in.readInt();
    }

    public static final Parcelable.Creator<Meta> CREATOR = new Parcelable.Creator<Meta>() {
        @Override
        public Meta createFromParcel(Parcel source) {
            return new Meta(source);
        }

        @Override
        public Meta[] newArray(int size) {
            return new Meta[size];
        }
    };
}
