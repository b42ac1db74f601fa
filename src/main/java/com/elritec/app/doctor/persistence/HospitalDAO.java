/*
 * Stores Hospital rows together with their Area list. Each area gets hospital set as a
 * back-reference before it is saved. findById copies the ORMLite areaCollection into the plain
 * area list when that list is null. update replaces the areas wholesale, deleting by hospital id
 * and recreating them. create is an upsert keyed on the hospital id.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.elritec.app.doctor.entity.Area;
import com.elritec.app.doctor.entity.Hospital;

import java.sql.SQLException;
import java.util.ArrayList;

public class HospitalDAO {

    private DatabaseHelper helper;
    private Dao<Hospital,Integer> dao;
    private AreaDAO areaDAO;

    public HospitalDAO(Context context) {
        helper=DatabaseHelper.getHelper(context);
        dao=helper.getDao(Hospital.class);
        areaDAO=new AreaDAO(context);
    }

    public boolean create( Hospital hospital){
        boolean success=true;
        try {
            // An existing hospital id turns create into update, which also rebuilds its areas.
            if(findById(hospital.id)!=null){
                success=update(hospital);
            }else {
                if(hospital.area!=null) {
                    for(Area area:hospital.area){
                        //构造area
                        area.hospital=hospital;
                        areaDAO.create(area);
                    }
                }
                // Only the hospital insert decides the return value; the results of the area
                // inserts are ignored.
                int row=dao.create(hospital);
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

    public Hospital findById(int hospital_id){
        Hospital hospital=null;
        try {
            hospital=dao.queryForId(hospital_id);
            //assign area collection if it exists
            if(hospital!=null&&hospital.area==null&&hospital.areaCollection!=null){
                hospital.area=new ArrayList<>();
                for(Area area:hospital.areaCollection){
                    hospital.area.add(area);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return hospital;
    }

    public boolean update( Hospital hospital){
        boolean success=true;
        try {
            //remove all related
            int row=areaDAO.deleteByHospitalId(hospital.id);
            Log.d("delete by hospital id","delete num : "+row);
            //create if exist
            if(hospital.area!=null) {
                for (Area area : hospital.area) {
                    //構造area
                    area.hospital=hospital;
                    areaDAO.create(area);
                }
            }
            row=dao.update(hospital);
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
