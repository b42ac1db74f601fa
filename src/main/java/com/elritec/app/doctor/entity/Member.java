/*
 * Stores group members as rows keyed by a generated key, so the same user id can appear once per
 * group. Each row points at its group through group_id, which lets Group's foreign collection find
 * it, and at an optional doctor profile.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A group member. key is the local row key; id is the member's user id (-1 and -2 are the add and
 * remove cells of GroupActionActivity). The group back reference is stored but not parcelled.
 */
@DatabaseTable(tableName = "member")
public class Member implements Parcelable, Entity {

    /**
     * The database fills key on insert, and a Member that has been parcelled keeps the key it had.
     */
    @DatabaseField(generatedId = true, columnName = "member_key")
    public int key;

    @DatabaseField(columnName = "id")
    public int id;

    @DatabaseField
    public String nick_name;

    @DatabaseField
    public String header_image_url;

    /**
     * Since foreignAutoRefresh is on, the doctor's full row loads with the member when it is
     * queried.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "doctor_id")
    public Doctor doctor;

    /**
     * Without foreignAutoRefresh, a queried member's group has only its id set and every other
     * field stays at its default.
     */
    @DatabaseField(foreign = true, columnName = "group_id")
    public Group group;

    public Member() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.key);
        dest.writeInt(this.id);
        dest.writeString(this.nick_name);
        dest.writeString(this.header_image_url);
        dest.writeParcelable(this.doctor, flags);
    }

    /**
     * Reads in write order; group is not read, so it is null after unparcelling.
     */
    protected Member(Parcel in) {
        this.key = in.readInt();
        this.id = in.readInt();
        this.nick_name = in.readString();
        this.header_image_url = in.readString();
        this.doctor = in.readParcelable(Doctor.class.getClassLoader());
    }

    public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel source) {
            return new Member(source);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };
}
