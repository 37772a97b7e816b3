/*
 * Starts the whole app through AppHost and checks what a user first meets: the title, three tabs
 * with icons, the drawer, the play button and the banner, the single default playlist stored on a
 * first run, and the title and menu after switching to the third tab. The second test plays a
 * track and changes the playing mode. It then restarts the app and checks that the player bar
 * shows the same track and the repeat-one icon.
 */
package ellarix.you.music;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import ellarix.you.music.model.Playlist;
import ellarix.you.music.model.Track;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void firstScreenShowsTabsAndTheThirdTabShowsThePlaylist() throws Exception {
        MainActivity activity = AppHost.startApp();
        AppHost.drainDb();

        assertEquals("YouMusic", activity.getSupportActionBar().getTitle());
        // The tab bar's child 0 is the strip that holds one view per tab, and that is where the
        // tab titles and icons sit.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        String[] titles = {"Explore", "New uploads", "Playlists"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) strip.getChildAt(i).findViewById(R.id.tab_title)).getText().toString());
            assertNotNull(((android.widget.ImageView) strip.getChildAt(i).findViewById(R.id.tab_icon)).getDrawable());
        }
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.findViewById(R.id.play_button));
        // the banner is asked for through the ads stand-in
        assertTrue(activity.findViewById(R.id.adView) instanceof com.google.android.gms.ads.AdView);

        // a first run: one default playlist, stored
        List<Playlist> stored = Playlist.getPlaylists();
        assertEquals(1, stored.size());
        // This is read from storage, not from the screen, so it checks what a first run saves.
        assertEquals("Playlist", stored.get(0).name);

        strip.getChildAt(2).performClick();
        AppHost.waitFor(() -> true);
        // Clicking the third tab must move the pager to page 2 and change the action bar title to
        // the playlist's name.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Playlist", activity.getSupportActionBar().getTitle());
        // the menu follows: add playlist instead of search
        org.robolectric.shadows.ShadowActivity sa = org.robolectric.Shadows.shadowOf(activity);
        // The options menu is read through Robolectric's shadow; on the playlists page add is
        // shown and search is hidden.
        assertTrue(sa.getOptionsMenu().findItem(R.id.playlist_add).isVisible());
        assertFalse(sa.getOptionsMenu().findItem(R.id.search).isVisible());
    }

    @Test
    public void lastTrackAndPlayingModeComeBackAtTheNextStart() throws Exception {
        MainActivity activity = AppHost.startApp();
        Track track = ServerInterface.getTracks(null, null).collection.get(0);
        activity.startPlayback(track);
        // The test waits until the player is actually playing before it touches the mode button.
        AppHost.waitFor(() -> MyApplication.getMediaPlayer().getState() == ExtendedMediaPlayer.STATE_PLAYING);
        // One click is expected to lead to the repeat-one mode, which is checked below by its
        // icon's resource id.
        activity.findViewById(R.id.playing_mode_button).performClick();

        AppHost.restartApp();
        activity = AppHost.startApp();
        // text_title is looked up inside text_position's parent, so the title comes from that same
        // bar and not from another view with the same id.
        TextView title = (TextView) ((View) activity.findViewById(R.id.text_position).getParent()).findViewById(R.id.text_title);
        assertEquals(track.title, title.getText().toString());
        assertEquals(R.drawable.ic_repeat_one_white_36dp, org.robolectric.Shadows.shadowOf(
                ((android.widget.ImageView) activity.findViewById(R.id.playing_mode_image)).getDrawable()).getCreatedFromResId());
    }
}
