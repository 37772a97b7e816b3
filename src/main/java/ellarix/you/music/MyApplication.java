/*
 * Builds the app's shared singletons once in onCreate and hands them out through static getters,
 * so every getter returns null until onCreate has run. The order of steps in onCreate matters: the
 * instance is stored first because SettingsManager reaches preferences and the playlists provider
 * through get(). Playlists are loaded into their provider before the saved playlist ID is read,
 * because that ID is checked against the provider's items. The main-thread Handler backs both
 * executeOnUIThread methods.
 */
package ellarix.you.music;

import android.app.Application;
import android.media.audiofx.Equalizer;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import ellarix.you.music.adapters.PlaylistTracksDataProvider;
import ellarix.you.music.adapters.PlaylistsDataProvider;
import ellarix.you.music.model.Playlist;
import ellarix.you.music.model.Track;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyApplication extends Application {

    private static Gson sGson;
    private static Handler sHandler;
    private static Picasso sPicasso;
    private static Database sDatabase;
    private static ExtendedMediaPlayer sMediaPlayer;
    private static PlaylistTracksDataProvider sPlaylistTracksDataProvider;
    private static PlaylistsDataProvider sPlaylistsDataProvider;
    private static MyApplication sApplication;
    private static MediaNotificationManager sNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        sApplication = this;
        // Only @Expose-annotated fields are written or read, and null fields are kept as explicit
        // nulls; SettingsManager.setTrack relies on this Gson to persist the current track.
        sGson = new GsonBuilder().setPrettyPrinting().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
        sPicasso = Picasso.with(this);
        sHandler = new Handler(getMainLooper());
        sDatabase = new Database(this);
        sMediaPlayer = new ExtendedMediaPlayer();

        sPlaylistTracksDataProvider = new PlaylistTracksDataProvider();
        sPlaylistsDataProvider = new PlaylistsDataProvider();


        // This must come before getPlaylistID below, which checks the stored ID against this
        // provider and falls back to its first item.
        List<Playlist> playlists = Playlist.getPlaylists();
        sPlaylistsDataProvider.setData(playlists);


        List<Track> tracks = Track.getTracks(SettingsManager.getPlaylistID());
        // Sorts ascending by order without subtracting, which cannot overflow; for example orders
        // 3, 1, 2 become 1, 2, 3, and tracks with equal order keep their load order because
        // Collections.sort is stable.
        Collections.sort(tracks, new Comparator<Track>() {
            @Override
            public int compare(Track lhs, Track rhs) {
                if (lhs.order < rhs.order) {
                    return -1;
                } else if (lhs.order > rhs.order) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        sPlaylistTracksDataProvider.setData(tracks);

        sNotificationManager = new MediaNotificationManager();
    }
    public static MediaNotificationManager getMediaNotificationManager(){
        return sNotificationManager;
    }

    public static Handler getHandler() {
        return sHandler;
    }

    public static MyApplication get() {
        return sApplication;
    }

    public static Gson getGson() {
        return sGson;
    }

    /**
     * post queues the Runnable on the main looper, so it runs later even when the caller is
     * already on the main thread.
     */
    public static void executeOnUIThread(Runnable r) {
        getHandler().post(r);
    }

    public static void executeOnUIThreadDelayed(Runnable r, long delay) {
        getHandler().postDelayed(r, delay);
    }

    public static Picasso getPicasso() {
        return sPicasso;
    }

    public static Database getDB() {
        return sDatabase;
    }

    public static ExtendedMediaPlayer getMediaPlayer() {
        return sMediaPlayer;
    }

    public static PlaylistTracksDataProvider getPlaylistTracksDataProvider() {
        return sPlaylistTracksDataProvider;
    }

    public static PlaylistsDataProvider getPlaylistsDataProvider() {
        return sPlaylistsDataProvider;
    }

    public static Equalizer getEqualizer() {
        return getMediaPlayer().getEqualizer();
    }

}
