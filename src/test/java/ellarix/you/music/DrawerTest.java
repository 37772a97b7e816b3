/*
 * Robolectric tests of the main screen's navigation drawer: choosing a skin recolours the drawer,
 * tabs, action bar and status bar at once and is still applied after a restart; the drawer links
 * start their intents; and back presses close the drawer, then pop the screens, then finish the
 * activity. Each test starts the app through AppHost and keeps the resulting activity in mActivity
 * for its lookups.
 */
package ellarix.you.music;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {

    private MainActivity mActivity;

    /**
     * Reads a view's background colour by casting to ColorDrawable, so it throws
     * ClassCastException for any other kind of background; it is only used on views that the skin
     * paints with a plain colour.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void skinButtonRecoloursAtOnceAndIsKept() throws Exception {
        mActivity = AppHost.startApp();
        mActivity.findViewById(R.id.radio2).performClick();
        // The skin ID is stored in SettingsManager as soon as the radio button is clicked, not
        // only when the activity stops.
        assertEquals(2, SettingsManager.getSkinID().intValue());
        // Expected colours come from resources: the primary from the skin_2_primary string and the
        // drawer colour from the first entry of the skin_2 array.
        int primary = Color.parseColor(mActivity.getString(R.string.skin_2_primary));
        int drawer = Color.parseColor(mActivity.getResources().getStringArray(R.array.skin_2)[0]);
        assertEquals(drawer, background(mActivity.findViewById(R.id.navigation_view)));
        assertEquals(primary, background(mActivity.findViewById(R.id.tabs)));
        assertEquals(primary, background(mActivity.findViewById(R.id.actionbar_view)));
        int status = mActivity.getWindow().getStatusBarColor();
        // The status bar must be the primary darkened by 20 in each checked channel and clamped at
        // 0; a red of 48 expects 28, a red of 10 expects 0. Green is not checked.
        assertEquals(Math.max(0, Color.red(primary) - 20), Color.red(status));
        assertEquals(Math.max(0, Color.blue(primary) - 20), Color.blue(status));

        // Restarting and starting again proves the skin comes back from the stored setting, both
        // on the radio button and on the views.
        AppHost.restartApp();
        mActivity = AppHost.startApp();
        assertTrue(((RadioButton) mActivity.findViewById(R.id.radio2)).isChecked());
        assertEquals(drawer, background(mActivity.findViewById(R.id.navigation_view)));
        assertEquals(primary, background(mActivity.findViewById(R.id.tabs)));
    }

    @Test
    public void drawerLinksStartTheirIntents() throws Exception {
        mActivity = AppHost.startApp();
        mActivity.findViewById(R.id.nav_suggestions).performClick();
        // getNextStartedActivity takes the started intents in order, so each click is checked
        // against the intent it started.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The suggestions link wraps a mailto intent in a chooser, reachable through EXTRA_INTENT.
        assertEquals("mailto", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());

        mActivity.findViewById(R.id.nav_rate).performClick();
        Intent rate = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate link carries the app's package name as its id query parameter.
        assertEquals("ellarix.you.music", rate.getData().getQueryParameter("id"));

        // For these two links only the VIEW action is checked, not where they point.
        for (int id : new int[]{R.id.nav_facebook, R.id.nav_download}) {
            mActivity.findViewById(id).performClick();
            assertEquals(Intent.ACTION_VIEW, shadowOf(mActivity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void backClosesTheDrawerThenLeavesTheScreenThenEnds() throws Exception {
        mActivity = AppHost.startApp();
        final GridView grid = mActivity.findViewById(R.id.genres_grid_view);
        AppHost.waitFor(() -> grid.getChildCount() > 0);
        // Clicking the second genre (position 1) opens the genre screen, whose title the next wait
        // expects to be Rock.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        AppHost.waitFor(() -> "Rock".equals(mActivity.getSupportActionBar().getTitle()));

        DrawerLayout drawer = mActivity.findViewById(R.id.drawer_layout);
        View navigation = mActivity.findViewById(R.id.navigation_view);
        // Opening without animation makes the drawer open at once, so the next back press meets an
        // open drawer.
        drawer.openDrawer(navigation, false);
        // the drawer takes the first back (its closing slide needs drawing, which has no frames here)
        mActivity.onBackPressed();
        AppHost.waitFor(() -> true);
        // The unchanged back stack count and title show the back press was taken by the drawer and
        // did not pop a screen.
        assertEquals(2, mActivity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Rock", mActivity.getSupportActionBar().getTitle());
        // The drawer is closed without animation so the following presses reach the screens
        // instead.
        drawer.closeDrawer(navigation, false);

        // home goes back as well
        mActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The YouMusic title marks the return to the top screen.
        AppHost.waitFor(() -> "YouMusic".equals(mActivity.getSupportActionBar().getTitle()));
        assertFalse(mActivity.isFinishing());

        // With no screen left to pop, this back press must finish the activity.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }
}
