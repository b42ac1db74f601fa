/*
 * Stores a hospital's id and name as a row, and moves it through parcels together with its list of
 * areas.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/**
 * The JSON list of areas is kept in area; the stored areas come back lazily in areaCollection
 * (HospitalDAO copies them into area).
 */
@DatabaseTable(tableName = "hospital")
public class Hospital implements Parcelable, Entity {

    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String name;

    /**
     * area is not a column, so only JSON parsing or a parcel fills it.
     */
    public ArrayList<Area> area;

    /**
     * fastjson ignores this collection, so it is null on parsed hospitals and only a database
     * query fills it. Because eager is false, iterating it runs a query.
     */
    @JSONField(serialize = false, deserialize = false)
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Area> areaCollection;

    public Hospital() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        // Only area is parcelled, so a hospital read back from a parcel has areaCollection null.
        dest.writeTypedList(this.area);
    }

    /**
     * Reads id, name and then the area list, the same order writeToParcel uses.
     */
    protected Hospital(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.area = in.createTypedArrayList(Area.CREATOR);
    }

    public static final Parcelable.Creator<Hospital> CREATOR = new Parcelable.Creator<Hospital>() {
        @Override
        public Hospital createFromParcel(Parcel source) {
            return new Hospital(source);
        }

        @Override
        public Hospital[] newArray(int size) {
            return new Hospital[size];
        }
    };
}
