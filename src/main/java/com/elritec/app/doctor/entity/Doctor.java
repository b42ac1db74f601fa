/*
 * Describes a doctor's profile as a stored row and as a parcel. Hospital, department and title are
 * separate rows referenced by id, while the counts, skill and honour are plain columns. The works
 * and educations lists are not columns, so they survive a parcel pass but are null after a
 * database load.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/**
 * A user's doctor record. Hospital, department and title refresh up to level 3, so they are
 * loaded even when the doctor itself is reached through message -> sender -> doctor.
 */
@DatabaseTable(tableName = "doctor")
public class Doctor implements Parcelable, Entity {

    /**
     * id is set from the reply rather than generated. A second insert with the same id fails on
     * the primary key, so updates need update or createOrUpdate.
     */
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public boolean authed;

    /**
     * Only the hospital's id is stored in hospital_id. If hospital is null when saved, no id is
     * stored and a later query leaves the field null.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3,
            columnName = "hospital_id")
    public Hospital hospital;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3,
            columnName = "department_id")
    public Department department;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3,
            columnName = "title_id")
    public Title title;

    @DatabaseField
    public int consultation_count;

    @DatabaseField
    public int praise_count;

    @DatabaseField
    public int schedule_count;

    @DatabaseField
    public int lecture_count;

    @DatabaseField
    public String skill;

    @DatabaseField
    public String honour;

    public ArrayList<Work> works;

    public ArrayList<Education> educations;

    public Doctor() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // The boolean travels as one byte, 1 or 0, and the constructor maps any non-zero byte back
        // to true.
        dest.writeByte(this.authed ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.hospital, flags);
        dest.writeParcelable(this.department, flags);
        dest.writeParcelable(this.title, flags);
        dest.writeInt(this.consultation_count);
        dest.writeInt(this.praise_count);
        dest.writeInt(this.schedule_count);
        dest.writeInt(this.lecture_count);
        dest.writeString(this.skill);
        dest.writeString(this.honour);
        // A null list is written as a marker that createTypedArrayList turns back into null, so
        // works and educations stay null rather than becoming empty.
        dest.writeTypedList(this.works);
        dest.writeTypedList(this.educations);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Adding a field means adding it
     * at the same position in both methods, or every later field is read from the wrong bytes.
     */
    protected Doctor(Parcel in) {
        this.id = in.readInt();
        this.authed = in.readByte() != 0;
        this.hospital = in.readParcelable(Hospital.class.getClassLoader());
        this.department = in.readParcelable(Department.class.getClassLoader());
        this.title = in.readParcelable(Title.class.getClassLoader());
        this.consultation_count = in.readInt();
        this.praise_count = in.readInt();
        this.schedule_count = in.readInt();
        this.lecture_count = in.readInt();
        this.skill = in.readString();
        this.honour = in.readString();
        this.works = in.createTypedArrayList(Work.CREATOR);
        this.educations = in.createTypedArrayList(Education.CREATOR);
    }

    public static final Parcelable.Creator<Doctor> CREATOR = new Parcelable.Creator<Doctor>() {
        @Override
        public Doctor createFromParcel(Parcel source) {
            return new Doctor(source);
        }

        @Override
        public Doctor[] newArray(int size) {
            return new Doctor[size];
        }
    };
}
