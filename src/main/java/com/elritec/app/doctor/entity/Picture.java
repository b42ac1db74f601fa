/*
 * Stores a picture's thumbnail URL and full URL as a row with a generated id, and passes them
 * between components as a parcel.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "picture")
public class Picture implements Parcelable, Entity {

    /**
     * The database sets id when the row is created; before that it is 0.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * thumb and url are held as strings, and nothing here checks that they are set.
     */
    @DatabaseField
    public String thumb;

    @DatabaseField
    public String url;

    public Picture() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, thumb, url, and the constructor below repeats it.
        dest.writeInt(this.id);
        dest.writeString(this.thumb);
        dest.writeString(this.url);
    }

    protected Picture(Parcel in) {
        this.id = in.readInt();
        this.thumb = in.readString();
        this.url = in.readString();
    }

    public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel source) {
            return new Picture(source);
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };
}
