/*
 * Supplies the three pager tabs, covering genres, new uploads and playlists, together with their
 * titles and icons. getItem creates each fragment lazily and caches it in a field, so repeated
 * calls for the same position return the same instance. getPageTitle and getDrawableId map the
 * same positions to a string and a drawable. getCount fixes the tab count at three. Position 0
 * gives GenresFragment, position 1 gives TracksFragment, and any other position gives
 * PlaylistsFragment.
 */
package ellarix.you.music.tabs;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ellarix.you.music.R;
import ellarix.you.music.fragments.BaseFragment;
import ellarix.you.music.fragments.GenresFragment;
import ellarix.you.music.fragments.PlaylistsFragment;
import ellarix.you.music.fragments.TracksFragment;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    TracksFragment mTracksFragment;
    PlaylistsFragment mPlaylistsFragment;
    GenresFragment mGenresFragment;
    /**
     * Must match the positions handled by getItem, getPageTitle and getDrawableId.
     */
    int mNumberOfTabs = 3;

    Context mContext;

    public ViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        this.mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment tab;
        if (position == 0) {
            if (mGenresFragment == null) {
                mGenresFragment = new GenresFragment();
            }
            tab = mGenresFragment;

        } else if (position == 1) {
            if (mTracksFragment == null) {
                mTracksFragment = new TracksFragment();
            }
            tab = mTracksFragment;

        } else {
            if (mPlaylistsFragment == null) {
                mPlaylistsFragment = new PlaylistsFragment();
            }
            tab = mPlaylistsFragment;
        }
        return tab;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        switch (position) {
            case 0:
                return mContext.getString(R.string.explore);
            case 1:
                return mContext.getString(R.string.new_uploads);
            case 2:
                return mContext.getString(R.string.playlists);
            // Any out-of-range position reuses the title of the playlists tab.
            default:
                return mContext.getString(R.string.playlists);
        }

    }

    public int getDrawableId(int position) {
        switch (position) {
            case 0:
                return R.drawable.ic_explore_white_36dp;
            case 1:
                return R.drawable.ic_whatshot_white_36dp;
            default:
                return R.drawable.ic_playlist_play_white_36dp;
        }

    }

    @Override
    public int getCount() {
        return mNumberOfTabs;
    }
}
