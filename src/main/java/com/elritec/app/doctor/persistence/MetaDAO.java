/*
 * Inserts Meta rows through an ORMLite Dao from the shared DatabaseHelper; MessageDAO.create calls
 * it for a message's meta before inserting the message itself.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.elritec.app.doctor.entity.Meta;

import java.sql.SQLException;

public class MetaDAO {
    private Dao<Meta, Integer> dao;
    private DatabaseHelper helper;

    public MetaDAO(Context context) {
        helper = DatabaseHelper.getHelper(context);
        dao = helper.getDao(Meta.class);
    }

    public boolean create(Meta meta) {
        boolean result = true;

        try {
            // There is no existence check here; false means the insert did not affect exactly one
            // row or threw.
            if (dao.create(meta) != 1) {
                result = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
}
