package com.elritec.app.doctor.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A push notice: 101 new messages, 201 friend request, 301 new friend, 302 group change.
 */
@DatabaseTable(tableName = "notification")
public class Notification implements Entity {

    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public int type;

    @DatabaseField
    public int friend_id;

    @DatabaseField
    public int group_id;

    public Notification() {
    }
}
