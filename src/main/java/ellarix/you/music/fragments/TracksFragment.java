/*
 * Shows a paged list of tracks for a genre or a search query, fetched in the background and
 * extended as the user scrolls near the end. loadData decides whether to fetch and allows one
 * LoadTracksTask at a time. The task either replaces the data for a new query or appends the next
 * page, then calls loadData again so pages keep coming until enough rows lie ahead of the screen.
 * TracksAdapter draws each track with its artwork, a blinking mark for the playing track and a
 * playlist toggle, plus a loading row while pages remain. A static reference to the live instance
 * lets other screens push playlist changes here.
 */
package ellarix.you.music.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;

import ellarix.you.music.MyApplication;
import ellarix.you.music.R;
import ellarix.you.music.ServerInterface;
import ellarix.you.music.SettingsManager;
import ellarix.you.music.SkinManager;
import ellarix.you.music.Utils;
import ellarix.you.music.model.Track;
import ellarix.you.music.model.Tracks;

public class TracksFragment extends BaseFragment {

    public static final String GENRE_PARAM = "GENRE_PARAM";
    public static final String GENRE_NAME_PARAM = "GENRE_NAME_PARAM";
    public static final String SEARCH_QUERY_PARAM = "SEARCH_QUERY_PARAM";
    private Tracks mTracksData;
    /**
     * Non-null while a fetch is running; loadData starts nothing else until onPostExecute clears
     * it.
     */
    private LoadTracksTask mLoadTracksTask;
    private String mGenreParam;
    private String mSearchQueryParam;
    private ListView mTracksList;
    /**
     * How far past the last visible row the list should already be loaded before another page is
     * requested.
     */
    private static final int LOAD_THRESHOLD = 20;
    private TracksAdapter mTracksAdapter;
    /**
     * Index of the last row on screen, refreshed on every scroll callback.
     */
    private int mVisibleItem;
    /**
     * Set when a page comes back empty or without a next link; stops paging and removes the
     * trailing loading row until a reload.
     */
    private boolean mLoadedAllTracks;
    /**
     * Query the shown data was loaded for; when it differs from mSearchQueryParam, the next load
     * is a full reload instead of a page append.
     */
    private String mCurrentSearchQuery;
    /**
     * Live instance, set in onCreateView and cleared in onDestroyView, so the static
     * notifyDataChanged can reach it.
     */
    private static TracksFragment sTracksFragment;
    private View mActionBarView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mGenreParam = getArguments().getString(GENRE_PARAM);
            mSearchQueryParam = getArguments().getString(SEARCH_QUERY_PARAM);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = mLayoutInflater.inflate(R.layout.tracks_fragment, container, false);

        mActionBarView = view.findViewById(R.id.actionbar_view);
        // The action bar is only shown when the list is for a genre or a search.
        if (mGenreParam == null && mSearchQueryParam == null) {
            mActionBarView.setVisibility(View.GONE);
        }

        mTracksList = (ListView) view.findViewById(R.id.tracks_list);
        mTracksList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, first visible index 10 with 8 rows on screen gives 17; every scroll
                // event then re-checks whether another page is needed.
                mVisibleItem = firstVisibleItem + visibleItemCount - 1;
                loadData();
            }
        });

        mTracksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The trailing loading row has no track behind it
                if (mTracksData == null || position >= mTracksData.collection.size()) {
                    return;
                }
                // Positions match collection indexes because the only extra row sits after the
                // last track.
                mMainActivity.startPlayback(mTracksData.collection.get(position));
            }
        });

        // The adapter outlives the view, so a recreated view reattaches it and keeps the pages
        // already loaded instead of starting empty.
        if (mTracksAdapter != null) {
            mTracksList.setAdapter(mTracksAdapter);
        }

        loadData();
        sTracksFragment = this;
        updateSkin();
        return view;
    }

    /**
     * Only stores the query; the next loadData sees that it differs from mCurrentSearchQuery and
     * reloads from the first page.
     */
    public void setSearchQuery(String searchQuery) {
        mSearchQueryParam = searchQuery;
    }

    /**
     * Does nothing unless the fragment is resumed and no task is running. It reloads when there is
     * no data yet or the query changed; otherwise it fetches the next page only while pages remain
     * and the loaded count is within LOAD_THRESHOLD of the last visible row.
     */
    public void loadData() {
        if (!isResumed()) {
            return;
        }
        if (mLoadTracksTask == null) {
            boolean reload = false;
            if (mTracksData == null || !TextUtils.equals(mSearchQueryParam, mCurrentSearchQuery)) {
                reload = true;
            }

            if (reload || !mLoadedAllTracks) {
                // With 50 tracks loaded and last visible index 30, 50 <= 30 + 20 fetches the next
                // page; at index 29, 50 <= 49 fails and nothing loads.
                if (reload || mTracksData == null || mTracksData.collection.size() <= mVisibleItem + LOAD_THRESHOLD) {
                    mLoadTracksTask = new LoadTracksTask();
                    mLoadTracksTask.execute();
                }
            }
        }
    }

    /**
     * Fetches one page of tracks off the UI thread; onPostExecute applies it on the UI thread and
     * ends by calling loadData.
     */
    public class LoadTracksTask extends AsyncTask<Void, Void, Boolean> {

        private Tracks tracks;
        private boolean mNetworkError;
        private String mSearchTerm;
        private boolean mReload;
        private boolean mLastPage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Taken on the UI thread so that the request and the recorded mCurrentSearchQuery use
            // the same query, even if setSearchQuery runs during the fetch.
            mSearchTerm = mSearchQueryParam;
            if (mTracksData == null ||
                    !TextUtils.equals(mSearchQueryParam, mCurrentSearchQuery)) {
                mReload = true;
            } else {
                mReload = false;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mReload) {
                tracks = ServerInterface.getTracks(mGenreParam, mSearchTerm);
            } else {
                // Paging follows the next_href link of the data already shown.
                tracks = ServerInterface.getTracks(mTracksData.next_href);
            }

            // A null result is treated as a network error; onPostExecute then shows a toast and
            // leaves the current data and query untouched.
            if (tracks == null) {
                mNetworkError = true;
                return false;
            }

            // The last page is applied in onPostExecute together with mLoadedAllTracks, so the
            // list's row count never changes before the adapter is notified.
            if (TextUtils.isEmpty(tracks.next_href) || tracks.collection.size() == 0) {
                mLastPage = true;

                return false;
            }

            return null;
        }

        /**
         * Chooses its path by mNetworkError, not by the returned value.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Cleared first so the loadData call at the end is allowed to start the next page.
            mLoadTracksTask = null;

            if (mNetworkError) {
                Toast.makeText(mMainActivity, "Network error.", Toast.LENGTH_SHORT).show();
            } else {
                mCurrentSearchQuery = mSearchTerm;
                // A reload starts paging anew for its query.
                mLoadedAllTracks = mLastPage;
                // Tracks already in the playlist get its id, which getView turns into a check
                // icon.
                for (int i = 0; i < tracks.collection.size(); i++) {
                    if (MyApplication.getPlaylistTracksDataProvider().isTrackInPlaylist(tracks.collection.get(i).id)) {
                        tracks.collection.get(i).playlist_id = SettingsManager.getPlaylistID();
                    }
                }
                if (mReload) {
                    mTracksData = tracks;
                } else {
                    mTracksData.collection.addAll(tracks.collection);
                    mTracksData.next_href = tracks.next_href;
                }

                // The first successful load creates the adapter, so getView never runs before
                // mTracksData exists.
                if (mTracksAdapter == null) {
                    mTracksAdapter = new TracksAdapter();
                    mTracksList.setAdapter(mTracksAdapter);
                } else {
                    mTracksAdapter.notifyDataSetChanged();
                }

                // Chains fetches until the threshold is met or everything is loaded.
                loadData();
            }
        }
    }

    /**
     * One row per loaded track, plus the shared loading row at the end while mLoadedAllTracks is
     * false.
     */
    public class TracksAdapter extends BaseAdapter {

        /**
         * A single loading view, returned for any position past the last track.
         */
        private View mLoadingView = mLayoutInflater.inflate(R.layout.loading_item, null, false);

        @Override
        public int getCount() {
            // For example, 40 tracks with more pages give 41 rows, and 40 once all are loaded; no
            // data or an empty collection gives 0.
            if (mTracksData != null && mTracksData.collection.size() != 0) {
                if (!mLoadedAllTracks) {
                    return mTracksData.collection.size() + 1;
                } else {
                    return mTracksData.collection.size();
                }
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {
            if (position >= mTracksData.collection.size()) {
                return mLoadingView;
            }

            final Track model = mTracksData.collection.get(position);
            View view;
            // The shared loading view can come back as convertView, so it is never reused as a
            // track row.
            if (convertView == null || convertView == mLoadingView) {
                view = mLayoutInflater.inflate(R.layout.track_item, parent, false);
            } else {
                view = convertView;
            }
            View selectionView = view.findViewById(R.id.selection_view);
            Track currentTrack = MyApplication.getMediaPlayer().getCurrentTrack();
            // The playing track's selection view fades from 0 to 1 over 500 ms and back,
            // endlessly; other rows stop it because views are recycled.
            if (currentTrack != null && model.id.longValue() == currentTrack.id.longValue()) {
                Animation anim = new AlphaAnimation(0.0f, 1.0f);

                anim.setDuration(500);
                anim.setStartOffset(0);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);

                selectionView.startAnimation(anim);
                selectionView.setVisibility(View.VISIBLE);
            } else {
                selectionView.clearAnimation();
                selectionView.setVisibility(View.GONE);
            }
            final View addButton = view.findViewById(R.id.add_button);
            final ImageView addDrawable = (ImageView) view.findViewById(R.id.add_drawable);
            final TextView addedToPlaylistText = (TextView) view.findViewById(R.id.added_to_playlist_text);
            final TextView removedFromPlaylistText = (TextView) view.findViewById(R.id.removed_from_playlist_text);
            final View trackInfoLayout = view.findViewById(R.id.track_info_layout);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null playlist_id means the track is not in the playlist, so a tap adds it;
                    // otherwise the tap removes it.
                    if (model.playlist_id == null) {
                        model.playlist_id = SettingsManager.getPlaylistID();
                        MyApplication.getPlaylistTracksDataProvider().addTrack(model);

                        // Cancels animations left from an earlier tap so the new one starts from a
                        // clean state.
                        addedToPlaylistText.clearAnimation();
                        trackInfoLayout.clearAnimation();
                        removedFromPlaylistText.clearAnimation();

                        addedToPlaylistText.setVisibility(View.VISIBLE);

                        // The text fades in over 1200 ms and back out through one reversed repeat,
                        // while anim2 fades the track info out and back in, so the two swap
                        // briefly; the listener hides the text at the end.
                        Animation anim = new AlphaAnimation(0.0f, 1.0f);

                        anim.setDuration(1200);
                        anim.setStartOffset(0);
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(1);
                        anim.setInterpolator(new DecelerateInterpolator(3));

                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                addedToPlaylistText.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        addedToPlaylistText.startAnimation(anim);

                        Animation anim2 = new AlphaAnimation(1.0f, 0.0f);

                        anim2.setDuration(1200);
                        anim2.setStartOffset(0);
                        anim2.setRepeatMode(Animation.REVERSE);
                        anim2.setRepeatCount(1);
                        anim2.setInterpolator(new DecelerateInterpolator(3));

                        trackInfoLayout.startAnimation(anim2);
                    } else {
                        // Same swap as above, showing the removed text instead.
                        model.playlist_id = null;
                        MyApplication.getPlaylistTracksDataProvider().removeTrack(model);
                        addedToPlaylistText.clearAnimation();
                        trackInfoLayout.clearAnimation();
                        removedFromPlaylistText.clearAnimation();
                        removedFromPlaylistText.setVisibility(View.VISIBLE);

                        Animation anim = new AlphaAnimation(0.0f, 1.0f);

                        anim.setDuration(1200);
                        anim.setStartOffset(0);
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(1);
                        anim.setInterpolator(new DecelerateInterpolator(3));

                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                removedFromPlaylistText.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        removedFromPlaylistText.startAnimation(anim);

                        Animation anim2 = new AlphaAnimation(1.0f, 0.0f);

                        anim2.setDuration(1200);
                        anim2.setStartOffset(0);
                        anim2.setRepeatMode(Animation.REVERSE);
                        anim2.setRepeatCount(1);
                        anim2.setInterpolator(new DecelerateInterpolator(3));

                        trackInfoLayout.startAnimation(anim2);
                    }
                    // Redraws the rows so the add or check icon follows the change, then tells
                    // PlaylistsFragment the playlist changed.
                    notifyDataSetChanged();
                    PlaylistsFragment.notifyDataChanged();
                }
            });
            if (model.playlist_id == null) {
                addDrawable.setImageResource(R.drawable.ic_add_white_24dp);
            } else {
                addDrawable.setImageResource(R.drawable.ic_check_white_24dp);
            }

            ImageView artworkImage = (ImageView) view.findViewById(R.id.artwork_image);
            final ImageView artworkPlaceholderImage = (ImageView) view.findViewById(R.id.artwork_placeholder_image);
            // A recycled row may still show an earlier track's image or have a pending request;
            // both are cleared, and the placeholder stays until the new artwork loads.
            artworkPlaceholderImage.setVisibility(View.VISIBLE);
            MyApplication.getPicasso().cancelRequest(artworkImage);
            artworkImage.setImageBitmap(null);
            TextView titleText = (TextView) view.findViewById(R.id.text_title);
            TextView artistText = (TextView) view.findViewById(R.id.text_artist);
            TextView durationText = (TextView) view.findViewById(R.id.text_duration);

            titleText.setText(model.title);
            artistText.setText(model.user.username);
            durationText.setText(Utils.durationToString(model.duration.intValue()));
            String artWorkUrl = model.getArtworkURL300();
            // Artwork is requested as an 80 dp square, center cropped.
            int imageSizePx = (int) Utils.dpToPx(80);
            if (artWorkUrl != null && artWorkUrl.length() > 0) {
                try {
                    // If the load throws IllegalArgumentException it is swallowed and the
                    // placeholder stays visible.
                    MyApplication.getPicasso().load(artWorkUrl).resize(imageSizePx, imageSizePx).centerCrop().into(artworkImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            artworkPlaceholderImage.setVisibility(View.GONE);

                        }

                        @Override
                        public void onError() {

                        }
                    });
                } catch (IllegalArgumentException e) {

                }
            }
            return view;
        }
    }

    /**
     * Rebuilds every loaded track's playlist_id from the playlist provider, so marks set elsewhere
     * match here, then redraws.
     */
    private void refreshPlaylistButtons() {
        if (mTracksData != null && mTracksData.collection.size() != 0 && mTracksAdapter != null) {
            for (int i = 0; i < mTracksData.collection.size(); i++) {
                if (MyApplication.getPlaylistTracksDataProvider().isTrackInPlaylist(mTracksData.collection.get(i).id)) {
                    mTracksData.collection.get(i).playlist_id = SettingsManager.getPlaylistID();
                } else {
                    mTracksData.collection.get(i).playlist_id = null;
                }

            }
            mTracksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by other screens after playlist changes; does nothing while no view of this fragment
     * exists.
     */
    public static void notifyDataChanged() {
        if (sTracksFragment != null) {
            sTracksFragment.refreshPlaylistButtons();
            sTracksFragment.loadData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels pending artwork loads for the rows still attached and drops their bitmaps.
        for (int i = 0; i < mTracksList.getChildCount(); i++) {
            ImageView artworkImage = (ImageView) mTracksList.getChildAt(i).findViewById(R.id.artwork_image);
            if (artworkImage != null) {
                MyApplication.getPicasso().cancelRequest(artworkImage);
                artworkImage.setImageBitmap(null);
            }
        }
        // Cleared so notifyDataChanged no longer reaches this fragment's destroyed views.
        sTracksFragment = null;
    }

    @Override
    public void updateSkin() {
        // Null until onCreateView has run, and then the colour is skipped.
        if (mActionBarView != null) {
            mActionBarView.setBackgroundColor(SkinManager.getPrimaryColor(false));
        }
    }
}
