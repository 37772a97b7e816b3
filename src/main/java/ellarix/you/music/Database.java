/*
 * Opens the app's SQLite file through OrmLite and exposes one DAO per model, playlists and tracks,
 * both built once in the constructor. onCreate makes the two tables the first time the file is
 * created, and onUpgrade does nothing at version 1. startTransaction and endTransaction wrap a
 * batch of DAO writes in one transaction on the writable database, so each startTransaction needs
 * a matching endTransaction, which marks the work successful before ending it.
 */
package ellarix.you.music;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import ellarix.you.music.model.Playlist;
import ellarix.you.music.model.Track;

import java.sql.SQLException;

/**
 * The app's one database file, with the playlists and tracks tables made from the annotations of
 * Playlist and Track.
 */
public class Database extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "music.db";
    private static final int DATABASE_VERSION = 1;

    public Dao<Playlist, Long> playlists;
    public Dao<Track, Long> tracks;

    /**
     * Both DAOs are looked up here, so a lookup failure surfaces as an unchecked exception while
     * the helper is being built rather than at first use.
     */
    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            playlists = getDao(Playlist.class);
            tracks = getDao(Track.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // The playlists table is created before the tracks table, and any SQL failure stops
            // creation with an unchecked exception.
            TableUtils.createTable(connectionSource, Playlist.class);
            TableUtils.createTable(connectionSource, Track.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    public void startTransaction() {
        // SQLite transactions belong to the calling thread, so endTransaction must run on the
        // thread that called this.
        getWritableDatabase().beginTransaction();
    }

    /**
     * Ends the transaction of startTransaction as successful.
     */
    public void endTransaction() {
        SQLiteDatabase db = getWritableDatabase();
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
