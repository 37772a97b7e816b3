/*
 * Tests of playback through the app-wide ExtendedMediaPlayer that MyApplication holds, and of the
 * MusicService and notification that follow it: tapping a row, the bottom-bar controls, what
 * completion does in each playing mode, retries after errors, the wifi-only setting, the
 * notification buttons and phone calls. Most tests begin with playFirstOfThree, which puts the
 * first three tracks from ServerInterface into the current playlist and waits until the first one
 * plays. player() and waitPlaying read the shared player, so every assertion follows the player's
 * state rather than any one view. Settings written through SettingsManager are read back by the
 * app, as the playing-mode tests rely on.
 */
package ellarix.you.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ellarix.you.music.model.Track;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends AppTest {

    private MainActivity mActivity;
    private List<Track> mTracks;

    /**
     * The player is held by MyApplication, not by the activity, so every test reaches it the same
     * way.
     */
    private static ExtendedMediaPlayer player() {
        return MyApplication.getMediaPlayer();
    }

    private static void waitPlaying(final Track track) throws Exception {
        // Both conditions are needed: the state alone would already pass for the track that was
        // playing before a skip or completion.
        AppHost.waitFor(() -> player().getState() == ExtendedMediaPlayer.STATE_PLAYING
                && player().getCurrentTrack().id.equals(track.id));
    }

    /** A text of the bottom bar or the drawer (the rows of the lists have their own). */
    private String text(int id) {
        // The bottom bar is found as the parent of text_position; an ID found inside it wins, and
        // only otherwise is the whole activity searched, so a list row holding the same ID is
        // never read by mistake.
        View bar = (View) mActivity.findViewById(R.id.text_position).getParent();
        View found = bar.findViewById(id) != null ? bar.findViewById(id) : mActivity.findViewById(id);
        return ((TextView) found).getText().toString();
    }

    /** The app with the three newest tracks in its playlist, the first one playing. */
    private void playFirstOfThree() throws Exception {
        mActivity = AppHost.startApp();
        mTracks = ServerInterface.getTracks(null, null).collection.subList(0, 3);
        for (Track t : mTracks) {
            // Each track gets the current playlist's ID before it is added, so the player's next
            // and previous steps move through these three tracks.
            t.playlist_id = SettingsManager.getPlaylistID();
            MyApplication.getPlaylistTracksDataProvider().addTrack(t);
        }
        mActivity.startPlayback(mTracks.get(0));
        waitPlaying(mTracks.get(0));
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    @Test
    public void tappedRowPlaysAndIsShownEverywhere() throws Exception {
        mActivity = AppHost.startApp();
        // the service may already run without foreground, as after the system restarted it
        ServiceController<MusicService> running = Robolectric.buildService(MusicService.class).create();
        ((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(1);
        final ListView list = mActivity.findViewById(R.id.tracks_list);
        AppHost.waitFor(() -> list.getChildCount() > 0);
        Track track = ServerInterface.getTracks(null, null).collection.get(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitPlaying(track);
        // One second of main-looper time lets the position advance, which the 00:01 position and
        // the remaining time below depend on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(track.title, text(R.id.text_title));
        assertEquals(track.title, text(R.id.nav_title));
        assertEquals(track.user.username, text(R.id.nav_artist));
        assertEquals("00:01", text(R.id.text_position));
        // The remaining time is the duration less the second played, prefixed with a minus; a
        // 185000 ms track expects "-" followed by durationToString(184000).
        assertEquals("-" + Utils.durationToString(track.duration - 1000), text(R.id.text_duration));
        View selection = list.getChildAt(0).findViewById(R.id.selection_view);
        // The playing row is marked by a visible selection view that carries an animation.
        assertEquals(View.VISIBLE, selection.getVisibility());
        assertNotNull(selection.getAnimation());

        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under NOTIFICATION_ID must show the same title and artist as the
        // drawer.
        Notification notification = shadowOf(nm).getNotification(MediaNotificationManager.NOTIFICATION_ID);
        assertEquals(track.title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(track.user.username, notification.extras.getString(Notification.EXTRA_TEXT));
        // Playback started MusicService with an intent; handing that intent to the service created
        // above must put it in the foreground with a notification of the same title.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicService.class.getName(), service.getComponent().getClassName());
        MusicService started = running.withIntent(service).startCommand(0, 1).get();
        assertEquals(notification.extras.getString(Notification.EXTRA_TITLE),
                shadowOf(started).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void controlsPauseSkipSeekAndCycleThePlayingMode() throws Exception {
        playFirstOfThree();

        // Each click on play toggles the player and toasts the new action: pausing toasts Pause,
        // resuming toasts Play.
        click(R.id.play_button);
        assertEquals(ExtendedMediaPlayer.STATE_PAUSED, player().getState());
        assertEquals("Pause", ShadowToast.getTextOfLatestToast());
        click(R.id.play_button);
        assertEquals(ExtendedMediaPlayer.STATE_PLAYING, player().getState());
        assertEquals("Play", ShadowToast.getTextOfLatestToast());

        // previous wraps from the first to the last, next from the last to the first
        click(R.id.prev_button);
        waitPlaying(mTracks.get(2));
        click(R.id.next_button);
        waitPlaying(mTracks.get(0));
        click(R.id.next_button);
        waitPlaying(mTracks.get(1));

        // a touch halfway along the progress band seeks to the middle
        final View band = mActivity.findViewById(R.id.drag_band_view);
        // Widths are read below, so the test waits for the progress container to be laid out.
        AppHost.waitFor(() -> mActivity.findViewById(R.id.progress_container_view).getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at half the band's width, 2 px from the top, is the whole seek
        // gesture.
        band.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, band.getWidth() / 2f, 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int duration = player().getMediaPlayer().getDuration();
        // After the seek, one more second plays, so the position must be half the duration plus
        // 1000 within 50 ms; a 200000 ms track expects 101000.
        assertEquals(duration / 2 + 1000, player().getPosition(), 50);
        int width = mActivity.findViewById(R.id.progress_container_view).getWidth();
        // The progress bar's width follows the position: half the container's width, within 3 px.
        assertEquals(width / 2, mActivity.findViewById(R.id.progress_view).getLayoutParams().width, 3);

        String[] toasts = {"Repeat one", "Shuffle", "Play one by one"};
        // The mode starts at 0 and each click adds 1 modulo 3, so the clicks give 1 (Repeat one),
        // 2 (Shuffle) and back to 0 (Play one by one), each with its toast.
        for (int mode = 1; mode <= 3; mode++) {
            click(R.id.playing_mode_button);
            assertEquals(mode % 3, SettingsManager.getPlayingMode().intValue());
            assertEquals(toasts[mode - 1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void completionFollowsThePlayingMode() throws Exception {
        playFirstOfThree();
        ShadowMediaPlayer shadow = shadowOf(player().getMediaPlayer());

        // In the default mode a finished track moves on to the next one.
        shadow.invokeCompletionListener();
        waitPlaying(mTracks.get(1));

        // In repeat-one a completion restarts the same track, so the player stays on the second
        // one.
        SettingsManager.setPlayingMode(SettingsManager.PLAYING_MODE_REPEAT);
        shadow.invokeCompletionListener();
        waitPlaying(mTracks.get(1));
        // the buttons skip even in repeat-one
        click(R.id.next_button);
        waitPlaying(mTracks.get(2));
        click(R.id.prev_button);
        waitPlaying(mTracks.get(1));

        // shuffle never picks the playing track
        SettingsManager.setPlayingMode(SettingsManager.PLAYING_MODE_SHUFFLE);
        // Twelve rounds rotate through previous, next and completion, four of each; with only
        // three tracks each round must still land on a different track.
        for (int i = 0; i < 12; i++) {
            Track before = player().getCurrentTrack();
            if (i % 3 == 0) {
                click(R.id.prev_button);
            } else if (i % 3 == 1) {
                click(R.id.next_button);
            } else {
                shadow.invokeCompletionListener();
            }
            // Only the state is awaited because the shuffled target is not known in advance.
            AppHost.waitFor(() -> player().getState() == ExtendedMediaPlayer.STATE_PLAYING);
            assertNotEquals(before.id, player().getCurrentTrack().id);
        }
    }

    @Test
    public void errorIsRetriedAtMostThreeTimes() throws Exception {
        playFirstOfThree();
        // a stream that can't be opened ends in the error state
        ShadowMediaPlayer.addException(DataSource.toDataSource(mTracks.get(1).getStreamUrl()), new IOException());
        click(R.id.next_button);
        // After the skip the player passes through resetting; once it leaves that state it must
        // have stopped in error, not started playing.
        AppHost.waitFor(() -> player().getState() != ExtendedMediaPlayer.STATE_RESETTING);
        assertEquals(ExtendedMediaPlayer.STATE_ERROR, player().getState());

        // A fresh start of the first track plays again after the error state.
        mActivity.startPlayback(mTracks.get(0));
        waitPlaying(mTracks.get(0));
        ShadowMediaPlayer shadow = shadowOf(player().getMediaPlayer());
        // Each of the first three errors sends the player back to resetting on the same track; the
        // fourth leaves it in error, still on that track.
        for (int error = 1; error <= 3; error++) {
            shadow.invokeErrorListener(1, 0);
            assertEquals(ExtendedMediaPlayer.STATE_RESETTING, player().getState());
            assertEquals(mTracks.get(0).id, player().getCurrentTrack().id);
        }
        shadow.invokeErrorListener(1, 0);
        assertEquals(ExtendedMediaPlayer.STATE_ERROR, player().getState());
        assertEquals(mTracks.get(0).id, player().getCurrentTrack().id);
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(MediaNotificationManager.NOTIFICATION_ID);
        // Once playback has failed for good the notification no longer carries the ongoing flag.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void wifiOnlyPausesWhenWifiIsOff() throws Exception {
        playFirstOfThree();
        // The checkbox writes the wifi-only setting; with wifi then switched off, skipping to the
        // next track leaves the player paused.
        click(R.id.wifi_only_checkbox);
        assertTrue(SettingsManager.getWifiOnly());
        ((WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        click(R.id.next_button);
        assertEquals(ExtendedMediaPlayer.STATE_PAUSED, player().getState());
    }

    @Test
    public void notificationButtonsDriveThePlayer() throws Exception {
        playFirstOfThree();
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Action 0 is previous, 1 is play or pause and 2 is next, as the clicks below show.
        Notification.Action[] actions = shadowOf(nm).getNotification(MediaNotificationManager.NOTIFICATION_ID).actions;
        assertEquals("Pause", actions[1].title.toString());

        actions[1].actionIntent.send();
        AppHost.waitFor(() -> player().getState() == ExtendedMediaPlayer.STATE_PAUSED);
        // The notification is read again because pausing rebuilt it with a Play button in place of
        // Pause.
        actions = shadowOf(nm).getNotification(MediaNotificationManager.NOTIFICATION_ID).actions;
        assertEquals("Play", actions[1].title.toString());
        actions[1].actionIntent.send();
        waitPlaying(mTracks.get(0));
        actions[2].actionIntent.send();
        waitPlaying(mTracks.get(1));
        actions[0].actionIntent.send();
        waitPlaying(mTracks.get(0));
    }

    @Test
    public void callPausesAndIdleResumes() throws Exception {
        playFirstOfThree();
        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses the player and going idle again resumes the same track.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppHost.waitFor(() -> player().getState() == ExtendedMediaPlayer.STATE_PAUSED);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitPlaying(mTracks.get(0));

        // a call while the next track is still being prepared keeps it from starting
        click(R.id.next_button);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Waiting for either state, then asserting paused, makes a track that started despite the
        // call fail the test instead of letting it hang.
        AppHost.waitFor(() -> player().getState() == ExtendedMediaPlayer.STATE_PAUSED
                || player().getState() == ExtendedMediaPlayer.STATE_PLAYING);
        assertEquals(ExtendedMediaPlayer.STATE_PAUSED, player().getState());
        // The underlying MediaPlayer must be stopped as well, not only the wrapper's state.
        assertFalse(player().getMediaPlayer().isPlaying());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitPlaying(mTracks.get(1));
    }
}
