/*
 * A hospital area stored by ORMLite in the table "area" and passed between components as a
 * Parcelable. Parcelling writes the id and then the name, and reads them back in the same order. A
 * copy rebuilt from a parcel has a null hospital.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An area of a hospital. The hospital back reference is stored (column "hospital_id") but not
 * parcelled, since the hospital parcels its areas.
 */
@DatabaseTable(tableName = "area")
public class Area implements Parcelable, Entity {

    /**
     * id = true makes this the primary key, set by the caller rather than generated by the
     * database.
     */
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String name;

    /**
     * As a foreign field, ORMLite stores only the hospital's id in this column. A loaded Area
     * holds a Hospital with just that id filled unless it is refreshed.
     */
    @DatabaseField(foreign = true, columnName = "hospital_id")
    public Hospital hospital;

    public Area() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor, which reads the id and then the name.
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    protected Area(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<Area> CREATOR = new Parcelable.Creator<Area>() {
        @Override
        public Area createFromParcel(Parcel source) {
            return new Area(source);
        }

        @Override
        public Area[] newArray(int size) {
            return new Area[size];
        }
    };
}
