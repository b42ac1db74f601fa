/*
 * Stores a disease as an id and name row, and moves it between components as a parcel.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "disease")
public class Disease implements Parcelable, Entity {

    /**
     * id is set from the reply and is the primary key. A second insert under the same id fails, so
     * changes to a stored disease go through an update or createOrUpdate.
     */
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String name;

    public Disease() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is written first and name second, and the Parcel constructor reads them back in that
        // order.
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    protected Disease(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<Disease> CREATOR = new Parcelable.Creator<Disease>() {
        @Override
        public Disease createFromParcel(Parcel source) {
            return new Disease(source);
        }

        @Override
        public Disease[] newArray(int size) {
            return new Disease[size];
        }
    };
}
