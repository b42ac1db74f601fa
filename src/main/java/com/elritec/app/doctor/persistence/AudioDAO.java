/*
 * Persists Audio rows through ORMLite with create, full update, and a targeted flag change.
 * Failures are printed, not thrown, and show up as false or a row count of 0.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.elritec.app.doctor.entity.Audio;

import java.sql.SQLException;

public class AudioDAO {

    private DatabaseHelper helper;
    private Dao<Audio,Integer> dao;

    public AudioDAO(Context context) {
        helper= DatabaseHelper.getHelper(context);
        dao=helper.getDao(Audio.class);
    }

    public boolean create(Audio audio){
        boolean success=true;
        try {
            int row=dao.create(audio);
            if(row!=1){
                success=false;
            }
        } catch (SQLException e) {
            success=false;
            e.printStackTrace();
        }
        return success;
    }

    public boolean update(Audio audio){
        boolean success=true;
        try {
            int row=dao.update(audio);
            if(row!=1){
                success=false;
            }
        } catch (SQLException e) {
            success=false;
            e.printStackTrace();
        }
        return success;
    }

    public int updateReadById(int id){
        int row=0;
        try{
            UpdateBuilder<Audio,Integer> updateBuilder=dao.updateBuilder();
            // The extra read=false condition matches only unread rows, so calling this again for
            // an id already marked read changes nothing and returns 0.
            updateBuilder.where().eq("id",id).and().eq("read",false);
            updateBuilder.updateColumnValue("read",true);
            PreparedUpdate<Audio>update=updateBuilder.prepare();
            // Returns the number of rows the prepared update changed; this stays 0 if an
            // SQLException was caught.
            row=dao.update(update);
            Log.d("audio update ",row+"");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return row;
    }

}
