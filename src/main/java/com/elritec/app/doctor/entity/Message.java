/*
 * Stores a chat message as a row and as a parcel. The raw ids from the reply sit in their own int
 * columns, while group, user, sender, body and meta are foreign rows loaded when a message is
 * queried. read and send are stored alongside these and parcelled with them.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chat message. The JSON ids group_id, user_id (the other party of a one-to-one message) and
 * sender_id are stored in columns gid, uid and sid; the objects group, user and sender (set by
 * MessageDAO from those ids) use the columns group_id, user_id and sender_id the DAO queries.
 */
@DatabaseTable(tableName = "message")
public class Message implements Parcelable, Entity {

    /**
     * id comes from the reply and is the primary key. A message already stored under that id
     * cannot be inserted again and has to be updated instead.
     */
    @DatabaseField(id = true)
    public int id;

    /**
     * Mapped to gid so the foreign group field can own the group_id column, because two fields
     * cannot share one column name.
     */
    @DatabaseField(columnName = "gid")
    public int group_id;

    @DatabaseField(columnName = "uid")
    public int user_id;

    @DatabaseField(columnName = "sid")
    public int sender_id;

    /**
     * Only the group's id is stored here, and it is independent of gid. A message with group null
     * stores no group id even when gid is set; a one-to-one message can have gid 0 and group null.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "group_id")
    public Group group;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "user_id")
    public User user;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "sender_id")
    public User sender;

    /**
     * body and meta live in their own tables, and only their generated ids land here. Their rows
     * need creating first, otherwise their id is still 0 and that is what gets stored.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "body_id")
    public Body body;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "meta_id")
    public Meta meta;

    /**
     * "yyyy-MM-dd HH:mm:ss.SSSSSS"
     */
    @DatabaseField
    public String created_at;

    @DatabaseField(columnName = "read")
    public boolean read;

    @DatabaseField
    public int send;

    public Message() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the four ids, then the five nested values, then created_at, read as a byte and
        // send as an int. The constructor reads them back in exactly this order.
        dest.writeInt(this.id);
        dest.writeInt(this.group_id);
        dest.writeInt(this.user_id);
        dest.writeInt(this.sender_id);
        dest.writeParcelable(this.group, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.sender, flags);
        dest.writeParcelable(this.body, flags);
        dest.writeParcelable(this.meta, flags);
        dest.writeString(this.created_at);
        dest.writeByte(this.read ? (byte) 1 : (byte) 0);
        dest.writeInt(this.send);
    }

    /**
     * Each nested value is read with its own class's loader, and any value that was null when
     * written is null here.
     */
    protected Message(Parcel in) {
        this.id = in.readInt();
        this.group_id = in.readInt();
        this.user_id = in.readInt();
        this.sender_id = in.readInt();
        this.group = in.readParcelable(Group.class.getClassLoader());
        this.user = in.readParcelable(User.class.getClassLoader());
        this.sender = in.readParcelable(User.class.getClassLoader());
        this.body = in.readParcelable(Body.class.getClassLoader());
        this.meta = in.readParcelable(Meta.class.getClassLoader());
        this.created_at = in.readString();
        this.read = in.readByte() != 0;
        this.send = in.readInt();
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
