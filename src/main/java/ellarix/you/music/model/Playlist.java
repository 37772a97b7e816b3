/*
 * Maps the playlists table through ORMLite and adds two unstored fields, a song count and a
 * thumbnail, which getPlaylists fills in from the tracks table. All database access goes through
 * the shared handle from MyApplication.getDB(). persist inserts or updates a row and delete
 * removes it. getPlaylists reads every playlist and then runs two queries on tracks for each one.
 */
package ellarix.you.music.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ellarix.you.music.Database;
import ellarix.you.music.MyApplication;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "playlists")
public class Playlist {

    @DatabaseField(generatedId = true)
    public Long id;

    @DatabaseField
    public String name;

    //  not persisted
    public Long song_count;
    public String thumbnail;

    /**
     * Retrieve all Playlists with their song count and thumbnail
     */
    public static List<Playlist> getPlaylists() {
        List<Playlist> playlists = null;
        try {
            playlists = MyApplication.getDB().playlists.queryForAll();
            // For each playlist, counts the tracks whose playlist_id matches it and takes the
            // first such track's artwork_url as the thumbnail. An empty playlist gets a count of 0
            // and keeps a null thumbnail.
            for (int i = 0; i < playlists.size(); i++) {
                playlists.get(i).song_count = MyApplication.getDB().tracks.queryBuilder().where().eq("playlist_id", playlists.get(i).id).countOf();
                Track first = MyApplication.getDB().tracks.queryBuilder().where().eq("playlist_id", playlists.get(i).id).queryForFirst();
                if (first != null) {
                    playlists.get(i).thumbnail = first.artwork_url;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException();
        }
        return playlists;
    }


    public void delete() {
        Database db = MyApplication.getDB();
        try {
            db.playlists.delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void persist() {
        Database db = MyApplication.getDB();
        try {
            // createOrUpdate is keyed on the generated id. song_count and thumbnail lack
            // @DatabaseField, so they are never written.
            db.playlists.createOrUpdate(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
