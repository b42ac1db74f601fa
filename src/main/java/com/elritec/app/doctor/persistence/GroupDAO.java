/*
 * Manages Group rows and their Member lists. Members are stored in their own table with
 * member.group pointing back to the group. On reads, the ORMLite foreign collection
 * memberCollection is copied into the plain members list whenever that list is null. update
 * replaces the stored members wholesale: it deletes every member of the group and recreates them
 * from group.members, then updates the group row. Single-column updates change push permission,
 * the saved flag, or the name, and each returns the affected row count.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Member;

import java.sql.SQLException;
import java.util.ArrayList;

public class GroupDAO {

    private MemberDAO memberDAO;
    private DatabaseHelper helper;
    private Dao<Group,Integer> dao;

    public GroupDAO(Context context) {
        helper=DatabaseHelper.getHelper(context);
        dao=helper.getDao(Group.class);
        memberDAO=new MemberDAO(context);
    }

    /**
     * Upsert: an existing group id goes to update, which also replaces its members.
     */
    public boolean create( Group group){
        boolean success=true;
        try {
            if(findById(group.id)!=null){
                success=update(group);
            }else {
                if (group.members != null) {
                    // Each member gets its back-reference set before it is inserted, so the stored
                    // member row refers to this group. MemberDAO.create also stores the member's
                    // doctor. The results of these member inserts are not checked.
                    for (Member member : group.members) {
                        member.group=group;
                        memberDAO.create(member);
                    }
                }
                // The group row is inserted after its members, and only this insert decides the
                // return value.
                int row = dao.create(group);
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

    public Group findById(int id){
        Group group=null;
        try {
            group=dao.queryForId(id);
            // The members list is filled from memberCollection only when it is still null and a
            // collection is present. A list that is already set is left untouched.
            if(group!=null && group.members==null&& group.memberCollection!=null){
                group.members=assignArrayList(group.memberCollection);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return group;
    }

    public ArrayList<Group> findAll(){
        ArrayList<Group> groups=null;
        try {
            // Every group in the result gets the same members filling that findById does.
            groups=(ArrayList<Group>)dao.queryForAll();
            for(Group group:groups){
                if(group!=null && group.members==null&& group.memberCollection!=null){
                    group.members=assignArrayList(group.memberCollection);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // On error the caller receives an empty list rather than null, so iterating the result
            // is always possible.
            groups=new ArrayList<>();
        }
        return groups;
    }

    public ArrayList<Group> findSavedGroup(){
        ArrayList<Group> groups=null;
        try {
            QueryBuilder<Group,Integer> queryBuilder=dao.queryBuilder();
            // Returns only groups whose saved column is true. updateSavedByGroupId and
            // updateNameByGroupId are the methods here that set that flag.
            queryBuilder.where().eq("saved",true);
            PreparedQuery<Group>query=queryBuilder.prepare();
            groups=(ArrayList<Group>)dao.query(query);
            for(Group group:groups){
                if(group!=null && group.members==null&& group.memberCollection!=null){
                    group.members=assignArrayList(group.memberCollection);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            groups=new ArrayList<>();
        }
        return groups;
    }

    /**
     * Copies the foreign collection into a new ArrayList by iterating it, so callers receive a
     * plain list detached from the collection object.
     */
    private ArrayList<Member> assignArrayList(ForeignCollection<Member> memberForeignCollection) {
        ArrayList<Member> members=new ArrayList<>();
        for(Member member:memberForeignCollection){
            members.add(member);
        }
        return members;
    }

    public boolean update(Group group){
        boolean success=true;
        try {
            //remove all related
            int row=memberDAO.deleteByGroupId(group.id);
            Log.d("delete members","delete num : "+row);
            //create if exist
            if(group.members!=null) {
                for (Member member : group.members) {
                    // As in create, the back-reference must be set so the recreated member rows
                    // point to this group.
                    member.group=group;
                    memberDAO.create(member);
                }
            }
            // The method's result depends only on this group row update; member inserts are not
            // checked.
            row=dao.update(group);
            if(row!=1){
                success=false;
            }
        } catch (SQLException e) {
            success=false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Sets can_push_message for the group with this id and leaves the other columns unchanged. It
     * returns the rows changed: 0 for an unknown id or a caught error.
     */
    public int updatePushByGroupId(int id,boolean can_push_message){
        int row=0;
        try{
            UpdateBuilder<Group,Integer> updateBuilder=dao.updateBuilder();
            updateBuilder.where().eq("id",id);
            updateBuilder.updateColumnValue("can_push_message",can_push_message);
            PreparedUpdate<Group>update=updateBuilder.prepare();
            row=dao.update(update);
            Log.d("group saved update ",row+"");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Writes the saved flag, which controls whether findSavedGroup returns the group.
     */
    public int updateSavedByGroupId(int id,boolean is_saved){
        int row=0;
        try{
            UpdateBuilder<Group,Integer> updateBuilder=dao.updateBuilder();
            updateBuilder.where().eq("id",id);
            updateBuilder.updateColumnValue("saved",is_saved);
            PreparedUpdate<Group>update=updateBuilder.prepare();
            row=dao.update(update);
            Log.d("group saved update ",row+"");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Besides the new name, this also sets saved to true, so a renamed group is returned by
     * findSavedGroup afterwards.
     */
    public int updateNameByGroupId(int id,String name) {
        int row = 0;
        try {
            UpdateBuilder<Group, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("id", id);
            updateBuilder.updateColumnValue("name", name);
            updateBuilder.updateColumnValue("saved",true);
            PreparedUpdate<Group> update = updateBuilder.prepare();
            row = dao.update(update);
            Log.d("group saved update ", row + "");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Deletes only the group row; this method does not call memberDAO.deleteByGroupId.
     */
    public boolean deleteById(int id){
        boolean success=true;
        try {
            int row=dao.deleteById(id);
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
