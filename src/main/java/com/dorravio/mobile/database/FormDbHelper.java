/*
 * Opens the app's SQLite database through ORMLite. On first open it creates one table for each
 * entity class in TABLES, and on a version change it rebuilds them all. Each DAO getter makes its
 * DAO with getDao on the first call and keeps it in a field, so later calls return the same
 * object. A failed creation only prints the stack trace and leaves the field null, so the next
 * call tries again.
 */
package com.dorravio.mobile.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dorravio.mobile.model.AreaOfInterest;
import com.dorravio.mobile.model.Form;
import com.dorravio.mobile.model.MediaModel;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.model.TrackLog;
import com.dorravio.mobile.model.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * ORMLite helper for the app's database. The DAO getters return null when a DAO can't be made.
 */
public class FormDbHelper extends OrmLiteSqliteOpenHelper
{
    private static final String DATABASE_NAME = "dorravio.db";
    /**
     * Raising this number makes onUpgrade run on devices that hold an older database, and that
     * wipes every table.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Tables are created and dropped in this order, and an entity class gets a table only if it is
     * listed here.
     */
    private static final Class<?>[] TABLES = {Form.class, Queue.class, MediaModel.class,
            AreaOfInterest.class, TrackLog.class, User.class};

    private Dao<Form, Integer> formDao;
    private Dao<Queue, Integer> dataDao;
    private Dao<MediaModel, Integer> mediaDao;
    private Dao<TrackLog, Integer> trackDao;
    private Dao<AreaOfInterest, Integer> aoiDao;
    private Dao<User, Integer> userDao;

    public FormDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // The first SQLException stops the loop, so tables created before it stay, and the
            // RuntimeException aborts opening the database.
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops every table and creates them again, so stored rows are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors, so a table that is already missing does not stop
                // the rebuild.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // This runs only after every drop has succeeded, because a failed drop throws before
        // reaching it.
        onCreate(database, connectionSource);
    }

    public Dao<Form, Integer> getFormDao() {
        try {
            // The DAO is made only while the field is null, so one success is reused for the
            // helper's lifetime.
            if (formDao == null) formDao = getDao(Form.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return formDao;
    }

    public Dao<Queue, Integer> getDataDao() {
        try {
            if (dataDao == null) dataDao = getDao(Queue.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dataDao;
    }

    public Dao<MediaModel, Integer> getMediaDao() {
        try {
            if (mediaDao == null) mediaDao = getDao(MediaModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mediaDao;
    }

    public Dao<TrackLog, Integer> getTrackDao() {
        try {
            if (trackDao == null) trackDao = getDao(TrackLog.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return trackDao;
    }

    /**
     * The id column of AreaOfInterest holds a long; the DAO is typed with Integer as its callers
     * use it, so only id-free calls (queries, createOrUpdate, delete of rows) are safe.
     */
    public Dao<AreaOfInterest, Integer> getAoiDao() {
        try {
            if (aoiDao == null) aoiDao = getDao(AreaOfInterest.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return aoiDao;
    }

    public Dao<User, Integer> getUserDao() {
        try {
            if (userDao == null) userDao = getDao(User.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return userDao;
    }
}
