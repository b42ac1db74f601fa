/*
 * Persists a Doctor together with the hospital, department and title it references, using their
 * DAOs. create upserts: an existing doctor id goes to update, and a new one writes the three
 * related rows first, then the doctor. update upserts each related row and only updates the doctor
 * row when all three succeeded. Related rows already written are not undone when a later step
 * fails.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.elritec.app.doctor.entity.Doctor;

import java.sql.SQLException;

public class DoctorDAO {

    private HospitalDAO hospitalDao;
    private DepartmentDAO departmentDao;
    private TitleDAO titleDao;
    private DatabaseHelper helper;
    private Dao<Doctor,Integer> dao;

    public DoctorDAO(Context context) {
        helper=DatabaseHelper.getHelper(context);
        dao=helper.getDao(Doctor.class);
        hospitalDao=new HospitalDAO(context);
        departmentDao=new DepartmentDAO(context);
        titleDao=new TitleDAO(context);
    }

    public boolean create(Doctor doctor){
        boolean success=true;
        try {
            // For an existing doctor id, all the work is delegated to update.
            if(findById(doctor.id)!=null){
                success=update(doctor);
            }else {
                //create hospital, department, title, then doctor; stop at the first failure
                if(!hospitalDao.create(doctor.hospital)||!departmentDao.create(doctor.department)
                        ||!titleDao.create(doctor.title)||dao.create(doctor)!=1){
                    success=false;
                }
            }
        } catch (SQLException e) {
            success=false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns null when the id is absent or the query throws.
     */
    public Doctor findById(int doctor_id){
        Doctor doctor=null;
        try {
            doctor=dao.queryForId(doctor_id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return doctor;
    }

    /**
     * Precondition: doctor.hospital, doctor.department and doctor.title must be non-null, because
     * their ids are read directly. Otherwise a NullPointerException escapes, since only
     * SQLException is caught.
     */
    public boolean update(Doctor doctor){
        boolean success=true;
        try {
            //update hospital
            boolean hospital;
            // Each related object is updated if its id is already stored and created otherwise.
            // Every branch is logged so the outcome of each step can be seen.
            if(hospitalDao.findById(doctor.hospital.id)!=null) {
                hospital = hospitalDao.update(doctor.hospital);
                Log.d("update hospital",hospital+"");
            }else {
                hospital=hospitalDao.create(doctor.hospital);
                Log.d("create hospital",hospital+"");
            }

            //update department
            boolean department;
            if(departmentDao.findById(doctor.department.id)!=null) {
                department = departmentDao.update(doctor.department);
                Log.d("update department",department+"");
            }else{
                department=departmentDao.create(doctor.department);
                Log.d("create department",department+"");
            }

            //update title
            boolean title;
            if(titleDao.findById(doctor.title.id)!=null) {
                title = titleDao.update(doctor.title);
                Log.d("update title",title+"");
            }else{
                title=titleDao.create(doctor.title);
                Log.d("create title",title+"");
            }

            //update doctor
            if(!hospital||!department||!title){
                success=false;
            }else {
                int row = dao.update(doctor);
                if (row != 1) {
                    success = false;
                }
            }
        } catch (SQLException e) {
            success=false;
            e.printStackTrace();
        }
        return success;
    }
}
