/*
 * Tests of the playlist: the add button on rows of the New uploads tab, the playlist tab that
 * plays, removes and reorders tracks, and the dialog that creates, switches and removes playlists.
 * Each check compares the order shown by the PlaylistTracksDataProvider with the order stored in
 * the database, read through Track.getTracks and sorted by each track's order field;
 * AppHost.drainDb is called before every stored read. Orders must also survive AppHost.restartApp.
 */
package ellarix.you.music;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import ellarix.you.music.adapters.PlaylistAdapter;
import ellarix.you.music.model.Playlist;
import ellarix.you.music.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistTest extends AppTest {

    private MainActivity mActivity;

    /** Opens the New uploads tab and waits for its first rows. */
    private ListView newUploads() throws Exception {
        // This starts the app and sets mActivity, so each test calls it, directly or through its
        // helpers, before any other lookup.
        mActivity = AppHost.startApp();
        ((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(1);
        final ListView list = mActivity.findViewById(R.id.tracks_list);
        // More than three rows are awaited because one test adds the first four.
        AppHost.waitFor(() -> list.getChildCount() > 3);
        return list;
    }

    private static int iconOf(View row) {
        // The icon is told apart by the drawable resource it was created from, as recorded by
        // Robolectric's shadow.
        return shadowOf(((ImageView) row.findViewById(R.id.add_drawable)).getDrawable()).getCreatedFromResId();
    }

    private static List<Long> storedOrder() {
        List<Track> tracks = Track.getTracks(SettingsManager.getPlaylistID());
        // Stored tracks are sorted by their order field, so the list can be compared with the
        // shown order.
        Collections.sort(tracks, (a, b) -> Long.compare(a.order, b.order));
        List<Long> ids = new ArrayList<>();
        for (Track t : tracks) {
            ids.add(t.id);
        }
        return ids;
    }

    private List<Long> shownOrder() {
        List<Long> ids = new ArrayList<>();
        // The shown order is the data provider's order, position by position.
        for (int i = 0; i < MyApplication.getPlaylistTracksDataProvider().getCount(); i++) {
            ids.add(MyApplication.getPlaylistTracksDataProvider().getItem(i).id);
        }
        return ids;
    }

    @Test
    public void addButtonAddsThenRemovesTheTrack() throws Exception {
        ListView list = newUploads();
        View row = list.getChildAt(0);
        // The added text shows at once on click; the icon and provider are checked after the wait.
        row.findViewById(R.id.add_button).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.added_to_playlist_text).getVisibility());
        AppHost.waitFor(() -> true);
        // The row is fetched again because the list may have rebound its rows after the change.
        row = list.getChildAt(0);
        assertEquals(R.drawable.ic_check_white_24dp, iconOf(row));
        assertEquals(1, MyApplication.getPlaylistTracksDataProvider().getCount());
        Track first = MyApplication.getPlaylistTracksDataProvider().getItem(0);
        AppHost.drainDb();
        assertEquals(Collections.singletonList(first.id), storedOrder());

        // A second click on the same row removes the track, shows the removed text and restores
        // the add icon.
        row.findViewById(R.id.add_button).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.removed_from_playlist_text).getVisibility());
        AppHost.waitFor(() -> true);
        row = list.getChildAt(0);
        assertEquals(R.drawable.ic_add_white_24dp, iconOf(row));
        assertEquals(0, MyApplication.getPlaylistTracksDataProvider().getCount());
        AppHost.drainDb();
        assertEquals(Collections.emptyList(), storedOrder());
    }

    @Test
    public void playlistTabPlaysRemovesAndReordersAndTheOrderIsKept() throws Exception {
        ListView list = newUploads();
        // The first four rows are added one by one, waiting after each click.
        for (int i = 0; i < 4; i++) {
            list.getChildAt(i).findViewById(R.id.add_button).performClick();
            AppHost.waitFor(() -> true);
        }
        List<Long> added = shownOrder();
        ((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(2);
        final RecyclerView recycler = mActivity.findViewById(R.id.recycler_view);
        // Page 2 is the playlist tab; it must show the four added tracks.
        AppHost.waitFor(() -> recycler.getChildCount() == 4);
        assertEquals("Playlist", mActivity.getSupportActionBar().getTitle());

        // Clicking a row's container plays that row's track.
        recycler.getChildAt(1).findViewById(R.id.container).performClick();
        assertEquals(added.get(1), MyApplication.getMediaPlayer().getCurrentTrack().id);

        recycler.getChildAt(3).findViewById(R.id.remove_button).performClick();
        AppHost.waitFor(() -> recycler.getChildCount() == 3);
        // Removing the last row drops the last ID, and the rest keep their order.
        added.remove(3);
        assertEquals(added, shownOrder());

        // the drag handle is where a drag starts; a drop of the first row on the third, as the
        // drag manager reports it
        PlaylistAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(recycler.getAdapter(), PlaylistAdapter.class);
        PlaylistAdapter.ViewHolder holder = (PlaylistAdapter.ViewHolder) recycler.getChildViewHolder(recycler.getChildAt(0));
        // A drag may start only on the handle: at x 20 it is allowed, at x 200 it is refused, both
        // at y 44.
        assertTrue(adapter.onCheckCanStartDrag(holder, 0, 20, 44));
        assertFalse(adapter.onCheckCanStartDrag(holder, 0, 200, 44));
        // Moving item 0 to position 2 sends the first to the third place and shifts the others up:
        // a, b, c becomes b, c, a, as the rotation by -1 reproduces.
        adapter.onMoveItem(0, 2);
        Collections.rotate(added.subList(0, 3), -1);
        assertEquals(added, shownOrder());
        AppHost.drainDb();
        assertEquals(added, storedOrder());

        AppHost.restartApp();
        assertEquals(added, shownOrder());
    }

    private ListView openPlaylistDialog() throws Exception {
        mActivity.onOptionsItemSelected(shadowOf(mActivity).getOptionsMenu().findItem(R.id.playlist_add));
        final ListView playlists = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.playlists);
        // The dialog is opened from the playlist_add menu item, and the wait lasts until it shows
        // one row per known playlist.
        AppHost.waitFor(() -> playlists.getChildCount() == MyApplication.getPlaylistsDataProvider().getCount());
        return playlists;
    }

    private void choosePlaylist(int position, final String name) throws Exception {
        ListView playlists = openPlaylistDialog();
        playlists.performItemClick(playlists.getChildAt(position), position, 0);
        // Choosing a playlist changes the action bar title to its name, which is what the wait
        // looks for.
        AppHost.waitFor(() -> name.equals(mActivity.getSupportActionBar().getTitle()));
    }

    @Test
    public void playlistDialogCreatesSwitchesAndRemovesPlaylists() throws Exception {
        // One track goes into the current playlist before the dialog is used.
        newUploads().getChildAt(0).findViewById(R.id.add_button).performClick();
        ((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(2);
        AppHost.waitFor(() -> true);

        ListView playlists = openPlaylistDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.new_playlist_edit);
        name.setText("Road");
        // Pressing Done in the name field creates the playlist and empties the field, leaving two
        // playlists.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", name.getText().toString());
        assertEquals(2, MyApplication.getPlaylistsDataProvider().getCount());
        AppHost.drainDb();
        dialog.dismiss();

        // The new playlist Road starts empty; switching back to row 0 brings back the default
        // playlist with its one track.
        choosePlaylist(1, "Road");
        assertEquals(0, MyApplication.getPlaylistTracksDataProvider().getCount());
        choosePlaylist(0, "Playlist");
        assertEquals(1, MyApplication.getPlaylistTracksDataProvider().getCount());

        playlists = openPlaylistDialog();
        // The more button shows the remove buttons on the rows.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.more_button).performClick();
        // Row 0's remove button is clicked twice, waiting before each click so the list has
        // rebound; the assertions after the loop require that only the playlist named Playlist is
        // left, both in the provider and in the database.
        for (int left = 2; left > 0; left--) {
            AppHost.waitFor(() -> true);
            View remove = playlists.getChildAt(0).findViewById(R.id.remove_button);
            assertEquals(View.VISIBLE, remove.getVisibility());
            remove.performClick();
        }
        assertEquals(1, MyApplication.getPlaylistsDataProvider().getCount());
        assertEquals("Playlist", MyApplication.getPlaylistsDataProvider().getItem(0).name);
        AppHost.drainDb();
        assertEquals(1, Playlist.getPlaylists().size());
    }
}
