/*
 * Builds the main tab screen: a pager with sliding tabs that opens on the page given in the
 * arguments. On each page change it asks the activity to update its menu and title, and it
 * refreshes the tracks screen when page 1 is selected. updateSkin colors the tab strip and the
 * action bar view; onCreateView calls it once the views exist, and the activity can call it again
 * later.
 */
package ellarix.you.music.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ellarix.you.music.R;
import ellarix.you.music.SkinManager;
import ellarix.you.music.tabs.SlidingTabLayout;
import ellarix.you.music.tabs.ViewPagerAdapter;

/**
 * Main tabs fragment
 * 
 */
public class TabsFragment extends BaseFragment {
	public static final String PAGE_PARAM = "PAGE_PARAM"; 
	
	private View mActionBarView;
	private ViewPagerAdapter adapter;
	private ViewPager pager;
    private SlidingTabLayout tabs;

    private int mPageParam;
    
	/**
	 * Returns the pager's current page, or 0 before the view exists.
	 */
	public int getFragmentIndex() {
	    return pager != null? pager.getCurrentItem() : 0;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Arguments must be set before onCreate runs; if the key is missing, the first page is
	    // used.
	    mPageParam = getArguments().getInt(PAGE_PARAM);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = mLayoutInflater.inflate(R.layout.tabs_fragment, container, false);

		mActionBarView = view.findViewById(R.id.actionbar_view);
		
		// Creating The Adapter
		adapter = new ViewPagerAdapter(mMainActivity, getChildFragmentManager());
 
	    // Assigning ViewPager View and setting the Adapter
	    pager = (ViewPager) view.findViewById(R.id.pager);
	    pager.setAdapter(adapter);
 
	    // Keeps neighbouring pages alive up to two positions away from the current one.
	    pager.setOffscreenPageLimit(2);

	    pager.setCurrentItem(mPageParam);

	    // Assign the SlidingTabLayout View
	    tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
	    tabs.setDistributeEvenly(true);
        tabs.setCustomTabView(R.layout.custom_tab);

	    // Setting the Color for the SlidingTabLayout's Indicator
	    tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
	        @Override
	        public int getIndicatorColor(int position) {
	            // The top byte is set to 255, so the indicator is fully opaque; every tab uses the
	            // same color.
	            return (255 << 24) | 0xFFAC31;
	        }
	    });
	 
	    tabs.setViewPager(pager);
	    // The listener is given to the tab layout, after setViewPager, rather than added to the
	    // pager directly.
	    tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mMainActivity.handleMenuChanges();
                mMainActivity.handleTitleChanges();

                if (position == 1) {
                    TracksFragment.notifyDataChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        updateSkin();

	    return view;
	}

    @Override
    public void updateSkin() {
        // tabs is null until onCreateView runs, so calls before then do nothing.
        if (tabs != null) {
            tabs.setBackgroundColor(SkinManager.getPrimaryColor(false));
            mActionBarView.setBackgroundColor(SkinManager.getPrimaryColor(false));
        }
    }
}
