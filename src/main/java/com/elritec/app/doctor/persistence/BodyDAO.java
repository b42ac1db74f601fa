/*
 * Saves a Body together with its picture and audios. The child objects go through PictureDAO and
 * AudioDAO first, then the body row is inserted. Only the body insert decides the boolean result.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.elritec.app.doctor.entity.Body;

import java.sql.SQLException;

public class BodyDAO {

    private PictureDAO pictureDAO;
    private AudioDAO audioDAO;
    private DatabaseHelper helper;
    private Dao<Body,Integer> dao;

    public BodyDAO(Context context) {
        helper= DatabaseHelper.getHelper(context);
        dao=helper.getDao(Body.class);
        pictureDAO=new PictureDAO(context);
        audioDAO=new AudioDAO(context);
    }

    public boolean create(Body body){
        boolean success=true;
        try {
            // Children are written before the body row. Their create results are not checked, so a
            // failed picture or audio insert does not change the return value.
            if(body.picture!=null) {
                pictureDAO.create(body.picture);
            }

            if(body.audios!=null){
                audioDAO.create(body.audios);
            }
            int row=dao.create(body);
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
