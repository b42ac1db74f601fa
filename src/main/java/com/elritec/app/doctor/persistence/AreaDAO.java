/*
 * Wraps the ORMLite DAO for Area rows behind create, bulk delete by hospital, and update. Each
 * method catches SQLException, prints it, and reports failure through its return value (false or
 * 0) instead of throwing.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.elritec.app.doctor.entity.Area;

import java.sql.SQLException;

public class AreaDAO {

    private DatabaseHelper helper;
    private Dao<Area,Integer> dao;

    public AreaDAO(Context context) {
        helper= DatabaseHelper.getHelper(context);
        dao=helper.getDao(Area.class);
    }

    public boolean create(Area area){
        boolean success=true;
        try {
            int row=dao.create(area);
            // ORMLite create returns the number of rows inserted; anything other than 1 is
            // reported as failure.
            if(row!=1){
                success=false;
            }
        } catch (SQLException e) {
            success=false;
            e.printStackTrace();
        }
        return success;
    }

    public int deleteByHospitalId(int hospital_id){
        int row=0;
        try {
            DeleteBuilder<Area,Integer> builder=dao.deleteBuilder();
            // Removes every area whose hospital_id column matches. It returns the deleted count,
            // which is 0 when nothing matched or the delete threw. HospitalDAO.update calls this
            // before it recreates the areas.
            builder.where().eq("hospital_id",hospital_id);
            PreparedDelete<Area> deleteQuery= builder.prepare();
            row=dao.delete(deleteQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return row;
    }

    public boolean update(Area area){
        boolean success=true;
        try {
            int row=dao.update(area);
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
