package com.elritec.app.doctor.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elritec.app.doctor.entity.Area;
import com.elritec.app.doctor.entity.Audio;
import com.elritec.app.doctor.entity.Body;
import com.elritec.app.doctor.entity.Department;
import com.elritec.app.doctor.entity.Disease;
import com.elritec.app.doctor.entity.Doctor;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Hospital;
import com.elritec.app.doctor.entity.Member;
import com.elritec.app.doctor.entity.Message;
import com.elritec.app.doctor.entity.Meta;
import com.elritec.app.doctor.entity.Notification;
import com.elritec.app.doctor.entity.Picture;
import com.elritec.app.doctor.entity.Requester;
import com.elritec.app.doctor.entity.Title;
import com.elritec.app.doctor.entity.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * One shared ORMLite helper for the signed-in account. close() (sign-out) empties every table
 * and drops the shared instance, so the next getHelper opens a fresh helper on an empty store.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "doctor.db";
    private static final int DATABASE_VERSION = 1;

    private static final Class<?>[] TABLES = {User.class, Doctor.class, Hospital.class, Area.class,
            Department.class, Title.class, Disease.class, Group.class, Member.class, Message.class,
            Body.class, Meta.class, Picture.class, Audio.class, Notification.class, Requester.class};

    private static DatabaseHelper instance;

    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Returns the shared helper, built on the application context. A new one is built after
     * close(), or when the application context changed (a new Application under tests).
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                DaoManager.clearCache();
            }
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e(TAG, "create tables", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            Log.e(TAG, "drop tables", e);
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    /**
     * Same as the ORMLite one (cached per class), without the checked exception.
     */
    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) {
        try {
            return super.getDao(clazz);
        } catch (SQLException e) {
            Log.e(TAG, "getDao " + clazz.getSimpleName(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sign-out: deletes the rows of every table, closes the database and forgets the shared
     * instance and its cached DAOs. DAOs taken before stay bound to this closed helper.
     */
    @Override
    public void close() {
        synchronized (DatabaseHelper.class) {
            if (isOpen()) {
                for (Class<?> table : TABLES) {
                    try {
                        TableUtils.clearTable(getConnectionSource(), table);
                    } catch (SQLException e) {
                        Log.e(TAG, "clear " + table.getSimpleName(), e);
                    }
                }
            }
            super.close();
            DaoManager.clearCache();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
