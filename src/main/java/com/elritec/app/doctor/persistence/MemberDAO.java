/*
 * Stores Member rows. Creating a member first upserts its doctor through DoctorDAO, which also
 * writes the doctor's hospital, department and title. update chains the doctor update in front of
 * the member update. The methods catch SQLException and report failure through false, 0 or null.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.elritec.app.doctor.entity.Member;

import java.sql.SQLException;
import java.util.ArrayList;

public class MemberDAO {

    private DatabaseHelper helper;
    private Dao<Member,Integer> dao;
    private DoctorDAO doctorDao;

    public MemberDAO(Context context) {
        helper=DatabaseHelper.getHelper(context);
        dao=helper.getDao(Member.class);
        doctorDao=new DoctorDAO(context);
    }

    public boolean create(Member member){
        boolean success=true;
        try {
            if(member.doctor!=null){
                // The doctor is upserted before the member row. Its result is not checked, so only
                // the member insert decides success.
                doctorDao.create(member.doctor);
            }
            int row=dao.create(member);
            if(row!=1){
                success=false;
            }
        } catch (SQLException e) {
            success=false;
            e.printStackTrace();
        }
        return success;
    }

    public ArrayList<Member> findAll(){
        ArrayList<Member> members=null;
        try {
            // On error this returns null, not an empty list, so callers must check for null before
            // iterating.
            members=(ArrayList<Member>) dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            members=null;
        }
        return members;
    }

    public Member findById(int id){
        Member member=null;
        try {
            member=dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return member;
    }

    public int deleteByGroupId(int group_id){
        int row=0;
        try {
            DeleteBuilder<Member,Integer> builder=dao.deleteBuilder();
            // Removes all members whose group_id column matches and returns how many were deleted.
            // GroupDAO.update calls this before re-inserting the group's members.
            builder.where().eq("group_id",group_id);
            PreparedDelete<Member> deleteQuery= builder.prepare();
            row=dao.delete(deleteQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return row;
    }

    public boolean update(Member member){
        boolean success=true;
        try {
            if(member.doctor!=null){
                // When a doctor is attached, it must update successfully before the member row is
                // touched. A failed doctor update returns false and leaves the member row
                // unchanged. DoctorDAO.update also needs the doctor's hospital, department and
                // title to be non-null.
                if(!doctorDao.update(member.doctor)){
                    success=false;
                }else {
                    int row = dao.update(member);
                    if (row != 1) {
                        success = false;
                    }
                }
            }else {
                int row = dao.update(member);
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
