/*
 * Stores requesters with their optional doctor, writing the doctor through DoctorDAO before the
 * requester row. create is insert-or-update keyed by id, and both paths report failure if either
 * the doctor write or the requester write fails. The finders return null or an empty list on SQL
 * errors.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.elritec.app.doctor.entity.Requester;

import java.sql.SQLException;
import java.util.ArrayList;

public class RequesterDAO {
    private Dao<Requester, Integer> dao;
    private DatabaseHelper helper;
    private DoctorDAO doctorDao;

    public RequesterDAO(Context context) {
        helper = DatabaseHelper.getHelper(context);
        dao = helper.getDao(Requester.class);
        doctorDao = new DoctorDAO(context);
    }

    public boolean create(Requester requester) {
        boolean result = true;

        try {
            if (findById(requester.id) != null) {
                result = update(requester);
            } else {
                if (requester.doctor != null) {
                    // The || short-circuits: when doctorDao.create returns false, the requester
                    // insert is skipped and result becomes false; only after a successful doctor
                    // write is the requester inserted.
                    if (!doctorDao.create(requester.doctor) || dao.create(requester) != 1) result = false;
                } else {
                    if (dao.create(requester) != 1) result = false;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }


    public ArrayList<Requester> findAll() {
        ArrayList<Requester> requesters;

        try {
            requesters = (ArrayList<Requester>) dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            requesters = new ArrayList<>();
        }

        return requesters;
    }

    public Requester findById(int rid) {
        Requester requester;

        try {
            // Null both for a missing id and on error, and create reads either as not stored yet.
            requester = dao.queryForId(rid);
        } catch (SQLException e) {
            requester = null;
            e.printStackTrace();
        }

        return requester;
    }

    public boolean update(Requester requester) {
        boolean result = true;

        try {
            if (requester.doctor != null) {
                // Same short-circuit as in create: a failed doctor update skips the requester
                // update.
                if (!doctorDao.update(requester.doctor) || dao.update(requester) != 1) result = false;
            } else {
                if (dao.update(requester) != 1) result = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Returns the number of rows matching the id filter that were removed, 0 when none match or on
     * error.
     */
    public int deleteRequesterById(int rid) {
        int result;

        try {
            DeleteBuilder deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("id", rid);

            PreparedDelete<Requester> preparedQuery = deleteBuilder.prepare();

            result = dao.delete(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            result = 0;
        }

        return result;
    }
}
