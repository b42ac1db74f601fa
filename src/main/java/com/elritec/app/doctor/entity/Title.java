/*
 * Stores a title as an id and name row, and moves it between components as a parcel.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "title")
public class Title implements Parcelable, Entity {

    /**
     * id is set from the reply, and inserting a title already stored under it fails on the primary
     * key.
     */
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String name;

    public Title() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id then name, matching the constructor's reads.
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    protected Title(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<Title> CREATOR = new Parcelable.Creator<Title>() {
        @Override
        public Title createFromParcel(Parcel source) {
            return new Title(source);
        }

        @Override
        public Title[] newArray(int size) {
            return new Title[size];
        }
    };
}
