/*
 * Keeps notifications in their table through an ORMLite Dao, with create acting as
 * insert-or-update keyed by id. findById chooses between the two paths, and update and delete
 * report success only when exactly one row changed. SQL errors are printed and turned into false
 * or null.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.elritec.app.doctor.entity.Notification;

import java.sql.SQLException;

public class NotificationDAO {
    private Dao<Notification, Integer> dao;
    private DatabaseHelper helper;

    public NotificationDAO(Context context) {
        helper = DatabaseHelper.getHelper(context);
        dao = helper.getDao(Notification.class);
    }

    public boolean create(Notification notification) {
        boolean result = true;

        try {
            // An existing id is routed to update instead of insert, so create can be called again
            // with newer data for the same notification.
            if (findById(notification.id) != null) {
                result = update(notification);
            } else {
                if (dao.create(notification) != 1) {
                    result = false;
                }
                Log.d("notification create", "" + result);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public Notification findById(int nid) {
        Notification notification;

        try {
            // queryForId gives null for a missing id and the catch also gives null, so create
            // treats a lookup error as a new notification.
            notification = dao.queryForId(nid);
        } catch (SQLException e) {
            e.printStackTrace();
            notification = null;
        }

        return notification;
    }

    public boolean update(Notification notification) {
        boolean result = true;
        try {
            if (dao.update(notification) != 1) {
                result = false;
            }

            Log.d("notification update", "" + result);
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;

        }

        return result;
    }

    public boolean delete(int nid){
        boolean result = true;

        try {
            // Deleting an id that is not stored removes zero rows and so returns false.
            if (dao.deleteById(nid) != 1) {
                result = false;
            }
            Log.d("notification delete", "" + result);
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;

        }

        return result;
    }
}
