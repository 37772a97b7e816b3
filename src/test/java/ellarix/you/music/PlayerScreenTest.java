/*
 * Tests of the player screen, the PlayerTabsFragment that the drawer's Player entry puts into the
 * container: artwork and its pages, closing it, the toast when nothing plays, the visualiser that
 * depends on RECORD_AUDIO, the share items, equalizer, volume and balance settings that are saved
 * and re-applied after a restart, and the drawer's bass and treble bars. playTrackWithArtwork
 * starts playback and keeps the activity controller; openPlayer opens the screen and answers the
 * permission request; player() returns the fragment or null, which lets waits poll for it.
 */
package ellarix.you.music;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ellarix.you.music.fragments.PlayerTabsFragment;
import ellarix.you.music.fragments.TabsFragment;
import ellarix.you.music.model.Track;
import ellarix.you.music.views.RoundKnobButton;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerScreenTest extends AppTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private Track mTrack;

    /** The app playing the newest track that has artwork. */
    private void playTrackWithArtwork() throws Exception {
        // The controller is kept so a test can drive the lifecycle itself, as the equalizer test
        // does with pause.
        mController = AppHost.startAppController();
        mActivity = mController.get();
        for (Track t : ServerInterface.getTracks(null, null).collection) {
            // The mTrack check keeps the first track with artwork; later matches are skipped.
            if (t.artwork_url != null && mTrack == null) {
                mTrack = t;
            }
        }
        mActivity.startPlayback(mTrack);
        AppHost.waitFor(() -> MyApplication.getMediaPlayer().getState() == ExtendedMediaPlayer.STATE_PLAYING);
    }

    private PlayerTabsFragment player() {
        android.support.v4.app.Fragment f = mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Null when the container holds another fragment, so the wait in openPlayer can poll until
        // the player screen is there.
        return f instanceof PlayerTabsFragment ? (PlayerTabsFragment) f : null;
    }

    /** The drawer's Player entry, answering the RECORD_AUDIO request as given. */
    private void openPlayer(boolean grant) throws Exception {
        mActivity.findViewById(R.id.nav_player).performClick();
        // The Player entry first asks for RECORD_AUDIO; the test checks that request before
        // answering it.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        if (grant) {
            // Granting in the shadow application makes later permission checks see the grant.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The result is delivered by hand with request code 100, as the activity would receive it
        // from the system.
        mActivity.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        AppHost.waitFor(() -> player() != null && player().getView() != null);
    }

    private View visualiser() {
        // The visualiser is the first child of its container.
        return ((ViewGroup) mActivity.findViewById(R.id.visualizer_view_container)).getChildAt(0);
    }

    @Test
    public void playerShowsTheArtworkAndItsPagesAndCloses() throws Exception {
        playTrackWithArtwork();
        openPlayer(false);
        final View page = mActivity.findViewById(R.id.pager).findViewById(R.id.artwork_placeholder_image);
        // The placeholder is hidden once the artwork has loaded into the image next to it.
        AppHost.waitFor(() -> page.getVisibility() == View.GONE);
        assertNotNull(((ImageView) ((View) page.getParent()).findViewById(R.id.artwork_image)).getDrawable());
        // Without the permission the visualiser stays hidden.
        assertEquals(View.GONE, visualiser().getVisibility());

        ViewPager pager = player().getView().findViewById(R.id.pager);
        // Page 1 hides the progress bar but keeps the action bar; page 2 hides the action bar;
        // back on page 0 the progress bar returns.
        pager.setCurrentItem(1);
        assertEquals(View.GONE, mActivity.findViewById(R.id.progress_container_view).getVisibility());
        assertTrue(mActivity.getSupportActionBar().isShowing());
        pager.setCurrentItem(2);
        assertFalse(mActivity.getSupportActionBar().isShowing());
        pager.setCurrentItem(0);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.progress_container_view).getVisibility());

        // The settings button closes the player, toasting Close player, and the container returns
        // to the tabs.
        mActivity.findViewById(R.id.player_settings_button).performClick();
        assertEquals("Close player", ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TabsFragment);
    }

    @Test
    public void noTrackSaysNoSongLoaded() throws Exception {
        mActivity = AppHost.startApp();
        // Without a loaded track the Player entry only toasts and the container keeps the tabs.
        mActivity.findViewById(R.id.nav_player).performClick();
        assertEquals("No song loaded", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(() -> true);
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TabsFragment);
    }

    @Test
    public void visualisationIsLinkedWithRecordAudio() throws Exception {
        playTrackWithArtwork();
        openPlayer(true);
        assertEquals(View.VISIBLE, visualiser().getVisibility());
        // After 700 ms of main-looper time the cover over the visualiser is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.GONE, mActivity.findViewById(R.id.cover).getVisibility());
    }

    @Test
    public void shareItemsOpenTheirPagesWithTheTrack() throws Exception {
        playTrackWithArtwork();
        openPlayer(false);
        // Both share items must be visible and each starts a VIEW intent to its own site, with the
        // track title encoded in the URI.
        for (int id : new int[]{R.id.share_facebook, R.id.share_twitter}) {
            assertTrue(shadowOf(mActivity).getOptionsMenu().findItem(id).isVisible());
            mActivity.onOptionsItemSelected(shadowOf(mActivity).getOptionsMenu().findItem(id));
            Intent intent = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getData().getHost().contains(id == R.id.share_facebook ? "facebook" : "twitter"));
            // The URI is passed as the failure message so a mismatch shows the full address.
            assertTrue(intent.getData().toString(), intent.getData().toString().contains(android.net.Uri.encode(mTrack.title)));
        }
    }

    @Test
    public void equalizerSettingsAreSavedAndAppliedAtTheNextStart() throws Exception {
        playTrackWithArtwork();
        openPlayer(false);
        ViewPager pager = player().getView().findViewById(R.id.pager);
        pager.setCurrentItem(1);
        Equalizer equalizer = MyApplication.getEqualizer();
        short bands = equalizer.getNumberOfBands();
        // getBandLevelRange returns the minimum at index 0 and the maximum at index 1.
        short max = equalizer.getBandLevelRange()[1];
        short min = equalizer.getBandLevelRange()[0];

        // The checkbox switches both the stored setting and the live equalizer on.
        pager.findViewById(R.id.equalizer_enabled_checkbox).performClick();
        assertTrue(SettingsManager.getEqualizer());
        assertTrue(equalizer.getEnabled());

        pager.findViewById(R.id.preset_button).performClick();
        AlertDialog presets = ShadowAlertDialog.getLatestAlertDialog();
        // The preset dialog lists one row per equalizer preset; choosing row 1 stores and applies
        // preset 1.
        assertEquals(equalizer.getNumberOfPresets(), presets.getListView().getAdapter().getCount());
        shadowOf(presets).clickOnItem(1);
        assertEquals(1, SettingsManager.getPresetID().intValue());
        assertEquals(1, equalizer.getCurrentPreset());

        // the first band to the top: a custom preset
        ViewGroup barsLayout = pager.findViewById(R.id.bars_layout);
        assertEquals(bands, barsLayout.getChildCount());
        SeekBar firstBand = barsLayout.getChildAt(0).findViewById(R.id.mySeekBar);
        // Dragging a band by hand leaves every named preset, so the stored preset ID becomes -1.
        firstBand.setProgress(firstBand.getMax());
        assertEquals(max, equalizer.getBandLevel((short) 0));
        assertEquals(-1, SettingsManager.getPresetID().intValue());

        ((RoundKnobButton) pager.findViewById(R.id.volume_knob)).setRotorPercentage(40);
        ((SeekBar) pager.findViewById(R.id.balance_bar)).setProgress(75);
        android.media.MediaPlayer mp = MyApplication.getMediaPlayer().getMediaPlayer();
        // With volume 40 and balance 75 the right channel gets 0.4 and the left half of it, 0.2.
        assertEquals(0.2f, shadowOf(mp).getLeftVolume(), 0.01f);
        assertEquals(0.4f, shadowOf(mp).getRightVolume(), 0.01f);

        // leaving the screen saves it all
        mController.pause();
        // Pausing the activity must have written volume, balance and the custom band values to
        // SettingsManager.
        assertEquals(40, SettingsManager.getVolume().intValue());
        assertEquals(75, SettingsManager.getBalance().intValue());
        assertEquals(max, SettingsManager.getPresetValues()[0]);

        AppHost.restartApp();
        // After the restart the equalizer and player are new objects, so they are read again and
        // must carry the stored values.
        equalizer = MyApplication.getEqualizer();
        assertTrue(equalizer.getEnabled());
        assertEquals(max, equalizer.getBandLevel((short) 0));
        mp = MyApplication.getMediaPlayer().getMediaPlayer();
        assertEquals(0.2f, shadowOf(mp).getLeftVolume(), 0.01f);
        assertEquals(0.4f, shadowOf(mp).getRightVolume(), 0.01f);
    }

    @Test
    public void drawerBarsRaiseBassAndTrebleAndHideOverLaterPlayerPages() throws Exception {
        playTrackWithArtwork();
        Equalizer equalizer = MyApplication.getEqualizer();
        short max = equalizer.getBandLevelRange()[1];
        short last = (short) (equalizer.getNumberOfBands() - 1);

        for (int id : new int[]{R.id.bass_bar, R.id.treble_bar}) {
            View bar = mActivity.findViewById(id);
            long now = SystemClock.uptimeMillis();
            // Each bar gets a full upward drag: down at its bottom row (height minus 1), then move
            // and up at the top (y 0).
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                float y = action == MotionEvent.ACTION_DOWN ? bar.getHeight() - 1 : 0;
                bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, y, 0));
            }
        }
        // Both bars reach 100, which enables the equalizer and raises the first band (bass) and
        // the last band (treble) to the maximum.
        assertEquals(100, SettingsManager.getBass().intValue());
        assertEquals(100, SettingsManager.getTreble().intValue());
        assertTrue(equalizer.getEnabled());
        assertEquals(max, equalizer.getBandLevel((short) 0));
        assertEquals(max, equalizer.getBandLevel(last));

        openPlayer(false);
        ((ViewPager) player().getView().findViewById(R.id.pager)).setCurrentItem(1);
        DrawerLayout drawer = mActivity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(mActivity.findViewById(R.id.navigation_view), false);
        assertEquals(View.GONE, mActivity.findViewById(R.id.sound_settings).getVisibility());
    }
}
