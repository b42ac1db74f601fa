/*
 * Inserts and updates Picture rows through an ORMLite Dao from the shared DatabaseHelper,
 * returning true only when exactly one row is affected.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.elritec.app.doctor.entity.Picture;

import java.sql.SQLException;

public class PictureDAO {
    private Dao<Picture, Integer> dao;
    private DatabaseHelper helper;

    public PictureDAO(Context context) {
        helper = DatabaseHelper.getHelper(context);
        dao = helper.getDao(Picture.class);
    }

    /**
     * Unlike the other create methods in this package, this one does not look up the id first, so
     * it always attempts an insert.
     */
    public boolean create(Picture picture) {
        boolean result = true;

        try {
            if (dao.create(picture) != 1) {
                result = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public boolean update(Picture picture) {
        boolean result = true;
        try {
            // Updating an id that is not stored affects zero rows and returns false.
            if (dao.update(picture) != 1) {
                result = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
}
