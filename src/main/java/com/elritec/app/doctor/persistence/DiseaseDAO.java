/*
 * Stores Disease rows, with create acting as an insert-or-update keyed on the disease id. Lookups
 * return null when the row is missing or the query fails, and writes report success as a boolean.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.elritec.app.doctor.entity.Disease;

import java.sql.SQLException;

public class DiseaseDAO {

    private DatabaseHelper helper;
    private Dao<Disease,Integer> dao;

    public DiseaseDAO(Context context){
        helper=DatabaseHelper.getHelper(context);
        dao=helper.getDao(Disease.class);
    }

    public boolean create(Disease disease){
        boolean success=true;
        try {
            // An existing id turns create into update. Otherwise the row is inserted, and exactly
            // one inserted row means success.
            if(findById(disease.id)!=null){
                success=update(disease);
            }else {
                int row=dao.create(disease);
                if(row!=1){
                    success=false;
                }
            }
        } catch (SQLException e) {
            success=false;
            e.printStackTrace();
        }
        return success;
    }

    public Disease findById(int disease_id){
        Disease disease=null;
        try {
            // Returns null both for a missing id and for a failed query, because the catch leaves
            // the variable at null.
            disease=dao.queryForId(disease_id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return disease;
    }

    public boolean update(Disease disease){
        boolean success=true;
        try {
            int row=dao.update(disease);
            if(row!=1){
                success=false;
            }
        } catch (SQLException e) {
            success=false;
            e.printStackTrace();
        }
        return success;
    }
}
