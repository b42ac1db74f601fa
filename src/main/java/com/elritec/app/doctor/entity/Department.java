/*
 * Stores a department as an id and name row, and lets it pass between Android components as a
 * parcel.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "department")
public class Department implements Parcelable, Entity {

    /**
     * id comes from the reply rather than the database. Inserting a department whose id is already
     * stored fails on the primary key, so a repeated save needs an update or createOrUpdate.
     */
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String name;

    public Department() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is id then name, which matches the Parcel constructor's reads.
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    protected Department(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
        @Override
        public Department createFromParcel(Parcel source) {
            return new Department(source);
        }

        @Override
        public Department[] newArray(int size) {
            return new Department[size];
        }
    };
}
