package ellarix.you.music;

import android.os.Looper;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ellarix.you.music.fragments.PlaylistsFragment;
import ellarix.you.music.fragments.TracksFragment;
import tracksapi.TracksApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for the start and the tests: the stand-in tracks API on 127.0.0.1 with
 * ServerInterface pointed at it, a media info for each of its streams, and the app's statics
 * cleared so that the next Application starts fresh.
 */
public final class AppHost {

    private static TracksApiServer sApi;

    public static TracksApiServer startApi() throws Exception {
        if (sApi == null) {
            sApi = new TracksApiServer();
        }
        System.setProperty(ServerInterface.API_URL_PROPERTY, sApi.baseUrl());
        for (Map.Entry<String, Integer> stream : sApi.streamDurations().entrySet()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream.getKey() + "?client_id=" + ServerInterface.CLIENT_ID),
                    new ShadowMediaPlayer.MediaInfo(stream.getValue(), 0));
        }
        return sApi;
    }

    /** Runs the main looper, with the app's background work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** As at a new start of the app's process: its static fields back to null. */
    public static void clearStatics() throws Exception {
        for (Class<?> c : new Class<?>[]{SettingsManager.class, MainActivity.class, TracksFragment.class, PlaylistsFragment.class, Boast.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }
}
