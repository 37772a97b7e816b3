/*
 * Hosts the player screen: a three-page pager (player, equalizer, visualisation) and an audio
 * visualizer drawn behind a cover view. onCreate reads the start page from the arguments.
 * onCreateView builds the pager and the visualizer, and links the visualizer to a level handler
 * only when audio recording is permitted. onResume and onPause forward to the visualizer, and
 * onResume hides the cover after a delay. onDestroyView cancels that delay and releases the
 * visualizer. Page changes switch the activity's playback controls and action bar, and refresh the
 * equalizer when its page is selected.
 */
package ellarix.you.music.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cleveroad.audiovisualization.AudioVisualization;
import com.cleveroad.audiovisualization.DbmHandler;
import com.cleveroad.audiovisualization.GLAudioVisualizationView;
import com.cleveroad.audiovisualization.VisualizerDbmHandler;

import ellarix.you.music.R;
import ellarix.you.music.SkinManager;

/**
 * Player tabs fragment
 *
 */
public class PlayerTabsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    /**
     * Argument key for the starting page index; onCreate reads it and onCreateView passes it to
     * setCurrentItem.
     */
    public static final String PAGE_PARAM = "PAGE_PARAM";

    private TabsPagerAdapter mAdapter;
    private ViewPager mPager;

    private int mPageParam;

    private FrameLayout mVisualiserViewContainer;

    private AudioVisualization audioVisualization;
    private GLAudioVisualizationView glAudioVisualizationView;

    private View mCover;

    /**
     * Returns the pager's current page, or 0 while no view has been created yet.
     */
    public int getFragmentIndex() {
        return mPager != null? mPager.getCurrentItem() : 0;
    }

    /**
     * Hides the cover so the visualizer shows through; onResume posts it and onDestroyView removes
     * it.
     */
    private Runnable mCoverRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCover != null) {
                mCover.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before onCreate runs; if the key is missing, getInt gives 0, the
        // player page.
        mPageParam = getArguments().getInt(PAGE_PARAM);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = mLayoutInflater.inflate(R.layout.player_tabs_fragment, container, false);

        mAdapter = new TabsPagerAdapter(mMainActivity, getChildFragmentManager());

        mVisualiserViewContainer = (FrameLayout) view.findViewById(R.id.visualizer_view_container);

        mPager = (ViewPager) view.findViewById(R.id.pager);

        mPager.setAdapter(mAdapter);
        // With three pages, a limit of 2 keeps the other two pages alive whichever page is
        // current.
        mPager.setOffscreenPageLimit(2);
        // The starting page is set before this fragment registers as a listener, so onPageSelected
        // does not run for it here.
        mPager.setCurrentItem(mPageParam);
        mPager.addOnPageChangeListener(this);


        // The visualizer is built with 7 waves and 4 layers, with background and layer colors
        // taken from the current skin.
        glAudioVisualizationView = new GLAudioVisualizationView.Builder(getContext())
                .setBubbleSize(R.dimen.bubble_size)
                .setFooterHeight(R.dimen.footer_height)
                .setRandomizeBubbleSize(true)
                .setWaveHeight(R.dimen.waves_height)
                .setWavesCount(7)
                .setLayersCount(4)
                .setBackgroundColor(SkinManager.getPrimaryColor(false))
               .setLayerColors(SkinManager.getSkinArrayResourceID())
                .build();

        mVisualiserViewContainer.addView(glAudioVisualizationView);

        mCover = view.findViewById(R.id.cover);
        mCover.setBackgroundColor(SkinManager.getPrimaryColor(false));

        // Without RECORD_AUDIO the view is hidden and audioVisualization stays null; every
        // lifecycle method checks for null before using it.
        if(ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {

            audioVisualization = glAudioVisualizationView;

        }else{

            audioVisualization = null;
            glAudioVisualizationView.setVisibility(View.GONE);
        }

        if(audioVisualization != null) {
            // The handler is built for audio session 0 and then linked, so the visualizer follows
            // its levels.
            VisualizerDbmHandler visualizerHandler = DbmHandler.Factory.newVisualizerHandler(getContext(), 0);

            audioVisualization.linkTo(visualizerHandler);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(audioVisualization != null) {
            audioVisualization.onResume();

            // The cover stays over the visualizer for 700 ms after resume; without the permission
            // this runnable is never posted, so the cover stays.
            mCover.postDelayed(mCoverRunnable, 700);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(audioVisualization != null) {
            audioVisualization.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        // Removing the pending runnable stops it from running against this view after it is torn
        // down.
        mCover.removeCallbacks(mCoverRunnable);
        mCover.setVisibility(View.VISIBLE);

        if(audioVisualization != null) {
            audioVisualization.release();
        }

        mPager.removeOnPageChangeListener(this);

        super.onDestroyView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 shows the playback controls and pages 1 and 2 hide them; only page 2 hides the
        // action bar; page 1 refreshes the equalizer.
        if (position > 0) {
            mMainActivity.setPlaybackControlsVisible(false);
        } else {
            mMainActivity.setPlaybackControlsVisible(true);
        }

        if (position == 2) {
            mMainActivity.getSupportActionBar().hide();
        } else {
            mMainActivity.getSupportActionBar().show();
        }

        if (position == 1) {
            mAdapter.updateEqualizer();
        }

        mMainActivity.updateFacebookTwitterIconsVisibility();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Creates each page fragment on first request and keeps it in a field, one per position.
     */
    public class TabsPagerAdapter extends FragmentStatePagerAdapter {

        PlayerFragment mPlayerFragment;
        EqualizerFragment mEqualizerFragment;
        VisualisationFragment mVisualisationFragment;

        /**
         * Does nothing until the equalizer page has been created or restored.
         */
        public void updateEqualizer() {
            if (mEqualizerFragment != null) {
                mEqualizerFragment.update();
            }
        }

        public TabsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // A page restored after recreation doesn't pass through getItem.
            if (position == 1) {
                // Caching the restored instance lets updateEqualizer reach the equalizer fragment
                // that is actually attached.
                mEqualizerFragment = (EqualizerFragment) item;
            }
            return item;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment tab = null;

            // Position 0 gives the player and 1 the equalizer; any other position gives the
            // visualisation page.
            if (position == 0) {
                if (mPlayerFragment == null) {
                    mPlayerFragment = new PlayerFragment();
                }

                tab = mPlayerFragment;
            } else if (position == 1) {
                if (mEqualizerFragment == null) {
                    mEqualizerFragment = new EqualizerFragment();
                }

                tab = mEqualizerFragment;
            } else {
                if (mVisualisationFragment == null) {
                    mVisualisationFragment = new VisualisationFragment();
                }

                tab = mVisualisationFragment;
            }

            return tab;
        }

        @Override
        public int getCount() {
            // Three pages, matching the positions handled in getItem and onPageSelected.
            return 3;
        }
    }

    @Override
    public void updateSkin() {
        // Skin colors are applied only while the view is built, so the activity goes back and
        // reopens player tabs at the same page instead of recoloring views in place.
        if (mPager != null) {
            mMainActivity.goBack(false);

            mMainActivity.switchToPlayerTabsFragment(mPager.getCurrentItem(), false);
        }
    }
}
