/*
 * Holds a user as a stored row, a parsed reply and a parcel. Profile strings and flags are
 * columns, while doctor and disease are separate rows referenced by id and loaded with the user.
 * displayName picks the first non-empty name. equals and hashCode rely on id alone, so copies of a
 * user with different fields compare equal.
 */
package com.elritec.app.doctor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user: a doctor (doctor set) or a patient (disease may be set). Two users are equal when their
 * ids are.
 */
@DatabaseTable(tableName = "user")
public class User implements Parcelable, Entity {

    /**
     * id comes from the reply and is the primary key, so it also decides equality and the hash.
     */
    @DatabaseField(id = true)
    public int id;

    /**
     * Always equal to id; the DAO's field updates match on this column.
     */
    @DatabaseField
    public int user_id;

    @DatabaseField
    public String nick_name;

    @DatabaseField
    public String name;

    @DatabaseField
    public String real_name;

    @DatabaseField
    public String alias;

    @DatabaseField
    public String mobile;

    @DatabaseField
    public String email;

    @DatabaseField
    public String sign;

    @DatabaseField
    public String header_image_url;

    /**
     * 1 woman, 2 man.
     */
    @DatabaseField
    public int sex;

    @DatabaseField
    public boolean is_friend;

    @DatabaseField
    public boolean can_push_message;

    @DatabaseField
    public boolean verify_when_follow;

    /**
     * Index key for the letter bar, filled by UserDAO.
     */
    @DatabaseField
    public String sort;

    /**
     * A user saved with no doctor stores no doctor id, and a query then leaves doctor null.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3,
            columnName = "doctor_id")
    public Doctor doctor;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3,
            columnName = "disease_id")
    public Disease disease;

    /**
     * Only the login reply carries it; not stored.
     */
    public String token;

    public User() {
    }

    /**
     * First non-empty of alias, nick_name, name, real_name, else mobile (UserDAO sorts by the same
     * order).
     */
    public String displayName() {
        // TextUtils.isEmpty counts both null and "" as empty, so an alias of "" falls through to
        // the next name. For example, alias "", nick_name null and name "abc" gives "abc".
        if (!TextUtils.isEmpty(alias)) return alias;
        if (!TextUtils.isEmpty(nick_name)) return nick_name;
        if (!TextUtils.isEmpty(name)) return name;
        if (!TextUtils.isEmpty(real_name)) return real_name;
        // mobile is returned even when it is null or empty, so callers can get null back.
        return mobile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check makes an instance of a subclass unequal to a User with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        // Only id is compared, so two objects with id 7 and different nick_name values are equal,
        // and a HashSet keeps just one of them.
        return id == ((User) o).id;
    }

    @Override
    public int hashCode() {
        // Returning id keeps hashCode consistent with equals, so two users with id 7 always hash
        // alike.
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.user_id);
        dest.writeString(this.nick_name);
        dest.writeString(this.name);
        dest.writeString(this.real_name);
        dest.writeString(this.alias);
        dest.writeString(this.mobile);
        dest.writeString(this.email);
        dest.writeString(this.sign);
        dest.writeString(this.header_image_url);
        dest.writeInt(this.sex);
        // Each boolean is one byte, 1 or 0, and reads back as true for any non-zero byte.
        dest.writeByte(this.is_friend ? (byte) 1 : (byte) 0);
        dest.writeByte(this.can_push_message ? (byte) 1 : (byte) 0);
        dest.writeByte(this.verify_when_follow ? (byte) 1 : (byte) 0);
        dest.writeString(this.sort);
        dest.writeParcelable(this.doctor, flags);
        dest.writeParcelable(this.disease, flags);
        // token is parcelled even though it has no column, so it survives moving between
        // components but not a database round trip.
        dest.writeString(this.token);
    }

    /**
     * Reads the fields in writeToParcel's exact order. A field added to one method and not the
     * other shifts every later read.
     */
    protected User(Parcel in) {
        this.id = in.readInt();
        this.user_id = in.readInt();
        this.nick_name = in.readString();
        this.name = in.readString();
        this.real_name = in.readString();
        this.alias = in.readString();
        this.mobile = in.readString();
        this.email = in.readString();
        this.sign = in.readString();
        this.header_image_url = in.readString();
        this.sex = in.readInt();
        this.is_friend = in.readByte() != 0;
        this.can_push_message = in.readByte() != 0;
        this.verify_when_follow = in.readByte() != 0;
        this.sort = in.readString();
        this.doctor = in.readParcelable(Doctor.class.getClassLoader());
        this.disease = in.readParcelable(Disease.class.getClassLoader());
        this.token = in.readString();
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
