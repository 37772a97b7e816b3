/*
 * Drives the browse screens against the local tracks API that AppHost starts, and compares what
 * the lists and grid show with what ServerInterface itself fetches from the same server. served
 * walks every page through next_href and formats each track as title|artist|duration. shownRows
 * waits until the visible list holds the expected count, then reads the same three fields from the
 * adapter's rows. The tests cover genre artwork, a genre's paged tracks, the newest uploads,
 * search including leaving it, and a server that answers every request with 503.
 */
package ellarix.you.music;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import ellarix.you.music.fragments.TabsFragment;
import ellarix.you.music.fragments.TracksFragment;
import ellarix.you.music.model.Track;
import ellarix.you.music.model.Tracks;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends AppTest {

    private MainActivity mActivity;

    /** Every track that the API serves for the query, page after page. */
    private static List<String> served(String genre, String query) {
        List<String> titles = new ArrayList<>();
        // The walk follows next_href until a page has no next link; a failed request also ends it
        // early, because getTracks then returns null.
        for (Tracks page = ServerInterface.getTracks(genre, query); page != null;
             page = page.next_href == null ? null : ServerInterface.getTracks(page.next_href)) {
            for (Track t : page.collection) {
                // This uses the same format that shownRows builds from the row views, so the two
                // lists can be compared with assertEquals.
                titles.add(t.title + "|" + t.user.username + "|" + Utils.durationToString(t.duration));
            }
        }
        return titles;
    }

    /** The rows of the shown track list, once every page is in. */
    private List<String> shownRows(final int expected) throws Exception {
        // The wait is on the exact count because pages arrive one at a time; waitFor throws if the
        // count never matches within its time limit.
        AppHost.waitFor(() -> {
            ListView list = visibleList();
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == expected;
        });
        ListView list = visibleList();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are rebuilt from the adapter instead of read from the ListView's children, so
            // rows scrolled off screen are counted too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.text_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.text_artist)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.text_duration)).getText());
        }
        return rows;
    }

    private ListView visibleList() {
        return visibleList(mActivity.getSupportFragmentManager());
    }

    /** The list of the TracksFragment whose view is shown. */
    private static ListView visibleList(FragmentManager manager) {
        // The search goes depth-first through child fragment managers, since a track list can sit
        // inside a pager page.
        for (Fragment f : manager.getFragments()) {
            if (f.getView() == null) {
                continue;
            }
            ListView list = f instanceof TracksFragment ? (ListView) f.getView().findViewById(R.id.tracks_list)
                    : visibleList(f.getChildFragmentManager());
            // Inside a TabsFragment only the page at index 1 counts, so the list of a page that is
            // not selected, even one with a view, is skipped.
            if (list != null && (!(f.getParentFragment() instanceof TabsFragment)
                    || ((TabsFragment) f.getParentFragment()).getFragmentIndex() == 1)) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void genreGridShowsEachGenresArtwork() throws Exception {
        mActivity = AppHost.startApp();
        final GridView grid = mActivity.findViewById(R.id.genres_grid_view);
        String[] codes = mActivity.getResources().getStringArray(R.array.genre_codes);
        // The wait covers both enough cells and the first cell's artwork, so the grid is laid out
        // and loading before each cell is checked.
        AppHost.waitFor(() -> grid.getChildCount() > 6
                && grid.getChildAt(0).findViewById(R.id.artwork_placeholder_image).getVisibility() == View.GONE);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Tracks tracks = ServerInterface.getTracks(codes[i], null);
            boolean hasArtwork = false;
            // A genre should show artwork if any track on its first page has an artwork URL;
            // otherwise its placeholder must stay visible.
            for (Track t : tracks.collection) {
                hasArtwork |= t.artwork_url != null;
            }
            final int position = i;
            if (hasArtwork) {
                AppHost.waitFor(() -> grid.getChildAt(position).findViewById(R.id.artwork_placeholder_image).getVisibility() == View.GONE);
            } else {
                assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.artwork_placeholder_image).getVisibility());
            }
        }
    }

    @Test
    public void genreOpensItsTracksPageByPage() throws Exception {
        mActivity = AppHost.startApp();
        final GridView grid = mActivity.findViewById(R.id.genres_grid_view);
        AppHost.waitFor(() -> grid.getChildCount() > 0);
        // The test expects the first cell to open the genre fetched below as electronic, with the
        // title Electronic.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        List<String> expected = served("electronic", null);
        // Twelve tracks are more than one page of 10, so the list must have loaded a second page
        // to match.
        assertEquals(12, expected.size());
        assertEquals(expected, shownRows(12));
        assertEquals("Electronic", mActivity.getSupportActionBar().getTitle());
    }

    @Test
    public void newUploadsListTheNewestTracks() throws Exception {
        mActivity = AppHost.startApp();
        ((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(1);
        List<String> expected = served(null, null);
        // Thirty tracks span three pages of 10.
        assertEquals(30, expected.size());
        assertEquals(expected, shownRows(30));
    }

    @Test
    public void searchOpensReloadsAndLeavesTheResults() throws Exception {
        mActivity = AppHost.startApp();
        MenuItem item = shadowOf(mActivity).getOptionsMenu().findItem(R.id.search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();

        // The query is set without submitting it, so the app has to react to the text change
        // alone.
        search.setQuery("mira", false);
        List<String> expected = served(null, "mira");
        assertEquals(expected, shownRows(expected.size()));
        assertEquals("Search", mActivity.getSupportActionBar().getTitle());
        for (String row : expected) {
            assertTrue(row.toLowerCase(Locale.ROOT).contains("mira"));
        }

        // a longer answer after a one-page one still pages to its end
        search.setQuery("ter", false);
        expected = served(null, "ter");
        assertEquals(12, expected.size());
        assertEquals(expected, shownRows(expected.size()));

        // This query is expected to leave the results: the back stack drops back to one entry and
        // the title returns to the app's name.
        search.setQuery("ni", false);
        AppHost.waitFor(() -> mActivity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertEquals("YouMusic", mActivity.getSupportActionBar().getTitle());

        search.setQuery("ocean", false);
        AppHost.waitFor(() -> "Search".equals(mActivity.getSupportActionBar().getTitle()));
        // Collapsing the search view must leave the results in the same way.
        item.collapseActionView();
        AppHost.waitFor(() -> mActivity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertEquals("YouMusic", mActivity.getSupportActionBar().getTitle());
    }

    @Test
    public void failedRequestShowsNetworkError() throws Exception {
        // startApi still prepares the media info and the idle player; the API property is then
        // pointed at the failing server.
        AppHost.startApi();
        // a server that fails every request and counts them
        final AtomicInteger requests = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The 503 is sent with no body, so getTracks sees a code other than 200 and returns
            // null.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            System.setProperty(ServerInterface.API_URL_PROPERTY, "http://127.0.0.1:" + failing.getAddress().getPort());
            mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppHost.waitFor(() -> "Network error.".equals(ShadowToast.getTextOfLatestToast()));
            // the genres keep their placeholders, to be tried again, but a failed look-up doesn't
            // ask again at once
            GridView grid = mActivity.findViewById(R.id.genres_grid_view);
            assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.artwork_placeholder_image).getVisibility());
            // The check uses two half-second windows: the request count after the first counts as
            // settled and must not grow during the second, which shows failed lookups are not
            // retried in a loop.
            long settle = System.currentTimeMillis() + 500;
            AppHost.waitFor(() -> System.currentTimeMillis() > settle);
            int settled = requests.get();
            long later = System.currentTimeMillis() + 500;
            AppHost.waitFor(() -> System.currentTimeMillis() > later);
            assertEquals(settled, requests.get());
        } finally {
            // The server is stopped in a finally block, so a failed assertion doesn't leave its
            // port bound.
            failing.stop(0);
        }
    }
}
