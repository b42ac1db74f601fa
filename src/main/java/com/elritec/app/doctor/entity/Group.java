/*
 * Keeps a chat group as a stored row, a fastjson target and a parcel. The members list has no
 * column and is filled only from JSON or a parcel. memberCollection is the database-side view of
 * the Member rows whose group column points at this group, and it is loaded only when iterated.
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
 * A chat group. The JSON members are kept in members; stored members come back lazily in
 * memberCollection (GroupDAO copies them into members).
 */
@DatabaseTable(tableName = "groups")
public class Group implements Parcelable, Entity {

    /**
     * id comes from the reply and is the primary key. The table is named groups because GROUP is
     * an SQL keyword.
     */
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String name;

    @DatabaseField
    public String header_image_url;

    @DatabaseField
    public int members_count;

    @DatabaseField
    public int creator_id;

    @DatabaseField
    public boolean can_push_message;

    @DatabaseField
    public boolean saved;

    public ArrayList<Member> members;

    /**
     * fastjson skips this field in both directions, so a parsed Group has memberCollection null,
     * and it is set only when ORMLite loads the row.
     */
    @JSONField(serialize = false, deserialize = false)
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Member> memberCollection;

    public Group() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.header_image_url);
        dest.writeInt(this.members_count);
        dest.writeInt(this.creator_id);
        // can_push_message and saved each travel as one byte, 1 for true and 0 for false.
        dest.writeByte(this.can_push_message ? (byte) 1 : (byte) 0);
        dest.writeByte(this.saved ? (byte) 1 : (byte) 0);
        // Only members is parcelled and memberCollection is left out, so a Group read from a
        // parcel has memberCollection null.
        dest.writeTypedList(this.members);
    }

    /**
     * Reads in writeToParcel's order, and members comes back null if it was null when written.
     */
    protected Group(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.header_image_url = in.readString();
        this.members_count = in.readInt();
        this.creator_id = in.readInt();
        this.can_push_message = in.readByte() != 0;
        this.saved = in.readByte() != 0;
        this.members = in.createTypedArrayList(Member.CREATOR);
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
