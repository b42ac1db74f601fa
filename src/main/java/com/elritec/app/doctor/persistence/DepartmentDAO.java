/*
 * Stores Department rows, with create acting as an insert-or-update keyed on the department id.
 * Lookups return null when the row is missing or the query fails, and writes report success as a
 * boolean.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.elritec.app.doctor.entity.Department;

import java.sql.SQLException;

public class DepartmentDAO {

    private DatabaseHelper helper;
    private Dao<Department,Integer> dao;

    public DepartmentDAO(Context context) {
        helper = DatabaseHelper.getHelper(context);
        dao = helper.getDao(Department.class);
    }

    public boolean create(Department department){
        boolean success=true;
        try {
            // Upsert: if a row with this id already exists, the call is delegated to update. For
            // example, with id 5 present, create returns update's result. Because findById also
            // returns null on a query error, an error here leads to an insert attempt.
            if(findById(department.id)!=null){
                success=update(department);
            }else {
                int row=dao.create(department);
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

    public Department findById(int department_id){
        Department department=null;
        try {
            // queryForId yields null when no row has this id.
            department=dao.queryForId(department_id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return department;
    }

    public boolean update(Department department){
        boolean success=true;
        try {
            int row=dao.update(department);
            // An update that touches 0 rows, such as when the id is not stored, counts as failure.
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
