/*
 * Holds one message's content as a stored row and as a parcelable value. The text and voice URL
 * are plain columns, while the picture and the local audio are separate rows linked by their ids.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A message's content: text, the voice URL (audio) with its local copy (audios), or a picture.
 */
@DatabaseTable(tableName = "body")
public class Body implements Parcelable, Entity {

    /**
     * The database assigns id on insert, so a new Body keeps 0 until it is created.
     */
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String text;

    @DatabaseField
    public String audio;

    /**
     * Only the picture's id lands in picture_id, and foreignAutoRefresh loads the full Picture row
     * when a Body is queried.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "picture_id")
    public Picture picture;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "audios_id")
    public Audio audios;

    public Body() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in this order, and the Parcel constructor must read them in the same
        // order. A null picture or audios is written as a null marker and read back as null.
        dest.writeInt(this.id);
        dest.writeString(this.text);
        dest.writeString(this.audio);
        dest.writeParcelable(this.picture, flags);
        dest.writeParcelable(this.audios, flags);
    }

    protected Body(Parcel in) {
        this.id = in.readInt();
        this.text = in.readString();
        this.audio = in.readString();
        this.picture = in.readParcelable(Picture.class.getClassLoader());
        this.audios = in.readParcelable(Audio.class.getClassLoader());
    }

    public static final Parcelable.Creator<Body> CREATOR = new Parcelable.Creator<Body>() {
        @Override
        public Body createFromParcel(Parcel source) {
            return new Body(source);
        }

        @Override
        public Body[] newArray(int size) {
            return new Body[size];
        }
    };
}
