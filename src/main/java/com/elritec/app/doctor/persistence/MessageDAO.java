/*
 * Stores and reads chat messages through an ORMLite Dao backed by the shared DatabaseHelper.
 * create attaches placeholder group, user and sender objects, writes any body and meta first
 * through BodyDAO and MetaDAO, then inserts the message once per id. The finders, counters,
 * read-status updates and deletes filter on the group_id, user_id and read columns. Every method
 * catches SQLException, prints it and falls back to false, null, 0 or an empty list, so callers
 * cannot tell a database error from an empty result.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Message;
import com.elritec.app.doctor.entity.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MessageDAO {
    private Dao<Message, Integer> dao;
    private BodyDAO bodyDAO;
    private MetaDAO metaDAO;

    private DatabaseHelper helper;

    /**
     * Each instance builds its own BodyDAO and MetaDAO, which create uses to write a message's
     * nested body and meta rows.
     */
    public MessageDAO(Context context) {
        helper = DatabaseHelper.getHelper(context);
        dao = helper.getDao(Message.class);
        bodyDAO = new BodyDAO(context);
        metaDAO = new MetaDAO(context);
    }

    /**
     * Returns true without writing anything when a message with the same id is already stored, so
     * inserting the same message twice keeps one row; otherwise it returns true only when the
     * message insert affects exactly one row.
     */
    public boolean create(Message message) {
        boolean result = true;
        try {
            if (findMessageByMessageId(message.id) == null) {
                // An id of 0 means no reference; for a non-zero id a Group holding only that id is
                // attached, which is enough for ORMLite to store it as the foreign key.
                if (message.group_id != 0) {
                    Group group = new Group();
                    group.id = message.group_id;
                    message.group = group;
                }

                if (message.user_id != 0) {
                    User user = new User();
                    user.id = message.user_id;
                    message.user = user;
                }

                // sender_id gets its own User object, separate from the one for user_id, so the
                // two foreign columns can point at different users.
                if (message.sender_id != 0) {
                    User user = new User();
                    user.id = message.sender_id;
                    message.sender = user;
                }


                // Body and meta are inserted before the message row that refers to them; their
                // boolean results are not checked, so the return value reflects only the message
                // insert.
                if (message.body != null) {
                    bodyDAO.create(message.body);
                }

                if (message.meta != null) {
                    metaDAO.create(message.meta);
                }

                if (dao.create(message) != 1) {
                    result = false;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public ArrayList<Message> findLatest() {
        ArrayList<Message> messages;

        try {
            QueryBuilder queryBuilder = dao.queryBuilder();
            // Results are grouped by group_id and then user_id and sorted newest first. Each
            // group's row is its newest message, which the where clause picks out.
            queryBuilder.where().raw("created_at = (SELECT max(m.created_at) FROM message m WHERE m.gid = message.gid AND m.uid = message.uid)");
            queryBuilder.groupBy("group_id").groupBy("user_id").orderBy("created_at", false);
            PreparedQuery<Message> preparedQuery = queryBuilder.prepare();

            messages = (ArrayList<Message>) dao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            messages = new ArrayList<>();
        }

        return messages;
    }

    /**
     * Looks up by the id column and returns the first match; null means either no such row or a
     * query error.
     */
    public Message findMessageByMessageId(int mid) {
        Message message;

        try {
            QueryBuilder queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("id", mid);

            PreparedQuery<Message> preparedQuery = queryBuilder.prepare();

            List<Message> list = dao.query(preparedQuery);
            if (list != null && list.size() > 0) {
                message = list.get(0);
            } else {
                message = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            message = null;
        }

        return message;
    }

    public long countUnreadMessage() {
        long count;

        try {
            QueryBuilder queryBuilder = dao.queryBuilder();
            queryBuilder.setCountOf(true);
            // Counts across the whole table, over every group and user.
            queryBuilder.where().eq("read", false);
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            count = 0;
        }

        return count;
    }

    public long countUnreadMessageByGroupId(int gid) {
        long count;

        try {
            QueryBuilder queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("group_id", gid).and().eq("read", false);
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            count = 0;
        }

        return count;
    }

    public long countUnreadMessageByUserId(int uid) {
        long count;

        try {
            QueryBuilder queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("user_id", uid).and().eq("read", false);
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            count = 0;
        }

        return count;
    }

    public ArrayList<Message> findMessageByGroupId(int gid) {
        ArrayList<Message> messages;

        try {
            QueryBuilder queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("group_id", gid);
            // Ascending created_at gives the conversation oldest first, the reverse of the order
            // findLatest uses.
            queryBuilder.orderBy("created_at", true);
            PreparedQuery<Message> preparedQuery = queryBuilder.prepare();

            messages = (ArrayList<Message>) dao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            messages = new ArrayList<>();
        }

        return messages;
    }

    public ArrayList<Message> findMessageByUserId(int uid) {
        ArrayList<Message> messages;

        try {
            QueryBuilder queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("user_id", uid);
            queryBuilder.orderBy("created_at", true);
            PreparedQuery<Message> preparedQuery = queryBuilder.prepare();

            messages = (ArrayList<Message>) dao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            messages = new ArrayList<>();
        }

        return messages;
    }

    /**
     * Only rows that are still unread match, so the returned count is the number newly marked
     * read: with five messages for uid of which two are already read, it returns 3, and an
     * immediate second call returns 0.
     */
    public int updateMessageReadStatusByUserId(int uid) {
        int count;

        try {
            UpdateBuilder updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("user_id", uid).and().eq("read", false);
            updateBuilder.updateColumnValue("read", true);
            PreparedUpdate<Message> preparedQuery = updateBuilder.prepare();

            count = dao.update(preparedQuery);

            Log.d("user message update ", "" + count);
        } catch (SQLException e) {
            e.printStackTrace();
            count = 0;
        }

        return count;
    }

    public int updateMessageReadStatusByGroupId(int gid) {
        int count;

        try {
            UpdateBuilder updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("group_id", gid).and().eq("read", false);
            updateBuilder.updateColumnValue("read", true);
            PreparedUpdate<Message> preparedQuery = updateBuilder.prepare();

            count = dao.update(preparedQuery);

            Log.d("group message update ", "" + count);
        } catch (SQLException e) {
            e.printStackTrace();
            count = 0;
        }

        return count;
    }

    /**
     * Returns how many message rows matched the user_id filter and were removed, 0 when none match
     * or on error.
     */
    public int deleteMessageByUserId(int uid) {
        int result;

        try {
            DeleteBuilder deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("user_id", uid);
            PreparedDelete<Message> preparedQuery = deleteBuilder.prepare();

            result = dao.delete(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            result = 0;
        }

        return result;
    }

    public int deleteMessageByGroupId(int gid) {
        int result;

        try {
            DeleteBuilder deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("group_id", gid);
            PreparedDelete<Message> preparedQuery = deleteBuilder.prepare();

            result = dao.delete(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            result = 0;
        }

        return result;
    }
}
