package ellarix.you.music;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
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
        final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
        for (Map.Entry<String, Integer> stream : sApi.streamDurations().entrySet()) {
            media.put(DataSource.toDataSource(stream.getKey() + "?client_id=" + ServerInterface.CLIENT_ID),
                    new ShadowMediaPlayer.MediaInfo(stream.getValue(), 0));
        }
        ShadowMediaPlayer.setMediaInfoProvider(media::get);
        idlePlayerHasNoDuration();
        return sApi;
    }

    /** Runs the main looper, with the app's background work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // the clock moves on a little too, for the delayed work of the app and its libraries
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** A player with no source yet reports a duration of 0, as a device does. */
    private static void idlePlayerHasNoDuration() {
        ReflectionHelpers.setField(shadowOf(MyApplication.getMediaPlayer().getMediaPlayer()), "mediaInfo",
                new ShadowMediaPlayer.MediaInfo(0, 0));
    }

    public static MainActivity startApp() throws Exception {
        return startAppController().get();
    }

    public static ActivityController<MainActivity> startAppController() throws Exception {
        startApi();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Waits until the database work asked for so far is done. */
    public static void drainDb() throws InterruptedException {
        final boolean[] done = {false};
        new DBTask() {
            @Override
            public void getData() {
            }

            @Override
            public void onDataReceived() {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
    }

    /** The app's process ends and starts again: fresh statics and a new MyApplication. */
    public static void restartApp() throws Exception {
        drainDb();
        clearStatics();
        MyApplication app = new MyApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        idlePlayerHasNoDuration();
    }

    /**
     * As at a new start of the app's process: its static fields back to null, and Picasso's
     * singleton too. Robolectric empties every looper's queue after a test, which can take a
     * message that an old Picasso's dispatcher still waits for.
     */
    public static void clearStatics() throws Exception {
        for (Class<?> c : new Class<?>[]{SettingsManager.class, MainActivity.class, TracksFragment.class, PlaylistsFragment.class, Boast.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }
}
