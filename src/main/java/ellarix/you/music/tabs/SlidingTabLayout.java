/*
 * Lays out one tab per pager page inside a horizontally scrollable strip and keeps the selected
 * tab and a coloured indicator in step with the pager. setViewPager clears the strip, adds an
 * internal page listener and inflates the tabs from the layout set by setCustomTabView, so
 * setCustomTabView and setDistributeEvenly must be called before it. The internal listener moves
 * the indicator on every scroll event, marks the selected tab and forwards each event to the
 * listener given to setOnPageChangeListener. TabStrip draws nothing until a colorizer is set.
 */
package ellarix.you.music.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ellarix.you.music.R;

/**
 * A row of tabs for a ViewPager: one tab per page, inflated from the custom tab layout with the
 * page's icon and title. A tap on a tab selects its page, and an indicator under the selected tab
 * follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * This is the indicator height in dp; TabStrip converts it to pixels with the display density,
     * so 3 dp at a density of 2.0 becomes 6 px.
     */
    private static final int INDICATOR_THICKNESS_DP = 3;

    private final TabStrip mTabStrip;
    private boolean mDistributeEvenly;
    /**
     * The tab layout must contain a tab_title TextView and a tab_icon ImageView, because
     * populateTabStrip looks both up in every tab.
     */
    private int mTabViewLayoutId;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the full width when the tabs are narrower than the
        // view, which even distribution needs.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mColorizer = tabColorizer;
        // The invalidate makes the indicator appear, or change colour, without waiting for the
        // next scroll.
        mTabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabView(int layoutResId) {
        mTabViewLayoutId = layoutResId;
    }

    /**
     * The pager's page events are passed on to this listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        // The adapter must be a ViewPagerAdapter, since each tab's icon comes from its
        // getDrawableId; with any other adapter the cast throws.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            ((TextView) tabView.findViewById(R.id.tab_title)).setText(adapter.getPageTitle(i));
            ((ImageView) tabView.findViewById(R.id.tab_icon)).setImageResource(((ViewPagerAdapter) adapter).getDrawableId(i));

            if (mDistributeEvenly) {
                // A width of 0 with a weight of 1 gives every tab an equal share of the strip. The
                // cast holds because inflating with the strip as parent gives LinearLayout params.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // The starting tab is marked here, because onPageSelected fires only on later changes.
            tabView.setSelected(i == mViewPager.getCurrentItem());
            mTabStrip.addView(tabView);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // During a swipe, position is the page on the left and positionOffset is the fraction
            // of the way to the next page.
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // An offset of 0 snaps the indicator fully under the newly selected tab.
            mTabStrip.onViewPagerPageChanged(position, 0f);
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Holds the tabs and draws the indicator under the selected one, moved by the scroll offset.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint mPaint = new Paint();
        private final int mThickness;
        private TabColorizer mColorizer;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, so without this call the indicator would
            // never be drawn.
            setWillNotDraw(false);
            mThickness = (int) (INDICATOR_THICKNESS_DP * context.getResources().getDisplayMetrics().density);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn before the tabs exist or before a colorizer is set.
            if (getChildCount() == 0 || mColorizer == null) {
                return;
            }
            View selected = getChildAt(mSelectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // The bar is moved toward the next tab by the offset. For example, with tab 0 spanning
            // 0–100, tab 1 spanning 100–240 and an offset of 0.5, the bar spans 50–170. The last
            // tab has no next tab, so its bar doesn't move.
            if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                left += (next.getLeft() - left) * mSelectionOffset;
                right += (next.getRight() - right) * mSelectionOffset;
            }
            // The colour comes from the selected position alone, so it switches at once instead of
            // blending during a swipe.
            mPaint.setColor(mColorizer.getIndicatorColor(mSelectedPosition));
            // The bar lies along the strip's bottom edge and is mThickness pixels tall.
            canvas.drawRect(left, getHeight() - mThickness, right, getHeight(), mPaint);
        }
    }
}
