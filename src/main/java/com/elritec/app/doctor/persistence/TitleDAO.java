/*
 * Stores titles through an ORMLite Dao with an insert-or-update create keyed by id, reporting
 * success as a boolean and printing any SQL error.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.elritec.app.doctor.entity.Title;

import java.sql.SQLException;

public class TitleDAO {
    private Dao<Title, Integer> dao;
    private DatabaseHelper helper;

    public TitleDAO(Context context) {
        helper = DatabaseHelper.getHelper(context);
        dao = helper.getDao(Title.class);
    }

    public boolean create(Title title) {
        boolean result = true;

        try {
            // A stored id is updated rather than inserted again, so create can be called
            // repeatedly for the same title.
            if (findById(title.id) != null) {
                result = update(title);
            } else {
                if (dao.create(title) != 1) {
                    result = false;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public Title findById(int tid) {
        Title title;
        try {
            // Returns null both for a missing id and after a query error.
            title = dao.queryForId(tid);
        } catch (SQLException e) {
            title = null;
            e.printStackTrace();
        }

        return title;
    }

    public boolean update(Title title) {
        boolean result = true;

        try {
            // False when the update does not change exactly one row, including when the id is not
            // stored.
            if (dao.update(title) != 1) {
                result = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
}
