/*
 * Lists the tracks of the current playlist in a RecyclerView whose adapter is wrapped by a
 * drag-and-drop manager. A static reference to the live instance lets other screens refresh the
 * list through notifyDataChanged. The activity's playlist_add menu item opens a dialog for
 * creating, removing and choosing playlists. Choosing a playlist loads its tracks through a DBTask
 * and sorts them by order. The tracks then go to the shared track provider, the playlist id is
 * saved in settings, and this list, the tracks screen and the title are updated.
 */
package ellarix.you.music.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.squareup.picasso.Callback;

import ellarix.you.music.DBTask;
import ellarix.you.music.MainActivity;
import ellarix.you.music.MyApplication;
import ellarix.you.music.R;
import ellarix.you.music.SettingsManager;
import ellarix.you.music.Utils;
import ellarix.you.music.adapters.PlaylistAdapter;
import ellarix.you.music.model.Playlist;
import ellarix.you.music.model.Track;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistsFragment extends BaseFragment implements PlaylistAdapter.OnTrackClickedListener, MainActivity.OnOptionsItemSelectedFragmentListener {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it refers to the instance whose view
     * currently exists.
     */
    private static PlaylistsFragment sPlaylistsFragment;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private PlaylistAdapter mAdapter;

    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    /**
     * Kept so that onDestroyView can release the wrapper chain.
     */
    private RecyclerView.Adapter mWrappedAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = mLayoutInflater.inflate(R.layout.playlists_fragment, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();

        // The shadow resource is cast to NinePatchDrawable, so it must be a nine-patch or this
        // throws ClassCastException.
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));

        mRecyclerView.setLayoutManager(mLayoutManager);

        GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();

        mRecyclerView.setItemAnimator(animator);

        if (supportsViewElevation()) {
            // Lollipop or later has native drop shadow feature.
        }

        mRecyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));

        // Registering here sends the activity's menu selections to onOptionsItemSelectedFragment
        // while this view exists.
        sPlaylistsFragment = this;
        mMainActivity.setOnOptionsItemSelectedListener(this);

        // Needs the RecyclerView and drag manager created above.
        setAdapter();

        return view;
    }

    /**
     * Static entry point for other screens; it is a no-op when no PlaylistsFragment view exists.
     */
    public static void notifyDataChanged() {
        if (sPlaylistsFragment != null) {
            sPlaylistsFragment.refresh();
        }
    }

    private void setAdapter() {
        mAdapter = new PlaylistAdapter();
        // The manager wraps the adapter first, the RecyclerView gets the wrapper, and only then is
        // the manager attached.
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);

        mRecyclerView.setAdapter(mWrappedAdapter);

        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        mAdapter.setOnTrackClickedListener(this);
    }

    private void refresh() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private boolean supportsViewElevation() {
        return (Build.VERSION.SDK_INT >= 21);
    }

    @Override
    public void onTrackClicked(Track track) {
        mMainActivity.startPlayback(track);
    }

    @Override
    public void onTrackRemoved(Track track) {
        // After the provider drops the track, both this list and the tracks screen are refreshed
        // so they show the same data.
        MyApplication.getPlaylistTracksDataProvider().removeTrack(track);

        refresh();

        TracksFragment.notifyDataChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        sPlaylistsFragment = null;

        // Unregisters from the activity so menu clicks no longer reach a fragment without a view.
        mMainActivity.setOnOptionsItemSelectedListener(null);

        // onCreateView makes a new drag manager and wrapped adapter for the next view.
        mRecyclerViewDragDropManager.release();
        WrapperAdapterUtils.releaseAll(mWrappedAdapter);
    }

    private void showPlaylistDialog() {
        // Builds a dialog with a field for a new playlist name, a close button, a button that
        // toggles remove buttons, and the list of playlists.
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);

        View view = mLayoutInflater.inflate(R.layout.playlist_dialog, null);
        EditText newPlaylistEdit = (EditText) view.findViewById(R.id.new_playlist_edit);
        View closeButton = view.findViewById(R.id.close_button);
        View moreButton = view.findViewById(R.id.more_button);
        ListView playlists = (ListView) view.findViewById(R.id.playlists);

        final PlaylistDialogAdapter adapter = new PlaylistDialogAdapter();
        playlists.setAdapter(adapter);

        newPlaylistEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the Done action creates a playlist; returning false for other actions
                // leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Playlist playlist = new Playlist();

                    // The new playlist starts with id -1 and a song count of 0.
                    playlist.id = -1L;
                    playlist.name = v.getText().toString();
                    playlist.song_count = 0L;

                    MyApplication.getPlaylistsDataProvider().addPlaylist(playlist);

                    adapter.notifyDataSetChanged();

                    // The field is cleared so the next name can be typed while the dialog stays
                    // open.
                    v.setText("");

                    handled = true;
                }

                return handled;
            }
        });

        builder.setView(view);

        final AlertDialog dialog = builder.create();

        // On dismiss, each row's pending image load is cancelled and its bitmap cleared, so no
        // load finishes into a closed dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                for (int i = 0; i < playlists.getChildCount(); i++) {
                    View v = playlists.getChildAt(i);

                    ImageView artworkImage = (ImageView) v.findViewById(R.id.artwork_image);

                    if (artworkImage != null) {
                        MyApplication.getPicasso().cancelRequest(artworkImage);
                        artworkImage.setImageBitmap(null);
                    }
                }
            }
        });

        dialog.show();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.toggleShowRemoveButtons();
            }
        });

        playlists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the provider index, the same index getView
                // used to draw that row.
                final Playlist playlist = MyApplication.getPlaylistsDataProvider().getItem(position);

                // The dialog is closed before loading, so its dismiss listener cancels row image
                // loads first.
                dialog.dismiss();

                new DBTask() {
                    private List<Track> tracks;

                    @Override
                    public void getData() {
                        // Tracks of the chosen playlist are sorted ascending by order; for example
                        // orders 3, 1, 2 become 1, 2, 3. The comparison avoids subtraction, so
                        // large values cannot overflow.
                        tracks = Track.getTracks(playlist.id);

                        // Sort tracks
                        Collections.sort(tracks, new Comparator<Track>() {
                            @Override
                            public int compare(Track lhs, Track rhs) {
                                return lhs.order < rhs.order ? -1 : (lhs.order > rhs.order) ? 1 : 0;
                            }
                        });
                    }

                    @Override
                    public void onDataReceived() {
                        // The loaded tracks replace the provider's data, and the playlist id is
                        // saved before the dependent screens refresh.
                        MyApplication.getPlaylistTracksDataProvider().setData(tracks);

                        SettingsManager.setPlaylistID(playlist.id);

                        PlaylistsFragment.this.refresh();
                        TracksFragment.notifyDataChanged();

                        PlaylistsFragment.this.mMainActivity.handleTitleChanges();
                    }
                }.execute(PlaylistsFragment.this);
            }
        });
    }

    @Override
    public void onOptionsItemSelectedFragment(MenuItem item) {
        // Only playlist_add is handled here; other items are ignored.
        switch (item.getItemId()) {
            case R.id.playlist_add: {
                showPlaylistDialog();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Reads the playlists straight from the shared provider by position, so notifyDataSetChanged
     * is enough to show additions and removals.
     */
    public class PlaylistDialogAdapter extends BaseAdapter {
        private boolean mShowRemoveButtons;

        /**
         * Flips remove-button visibility for every row by redrawing the list.
         */
        public void toggleShowRemoveButtons() {
            mShowRemoveButtons = !mShowRemoveButtons;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return MyApplication.getPlaylistsDataProvider().getCount();
        }

        /**
         * Rows and clicks do not use getItem or getItemId; they read the provider by position
         * instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Playlist model = MyApplication.getPlaylistsDataProvider().getItem(position);

            View view = convertView;

            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.playlist_dialog_item, parent, false);
            }

            View removeButton = view.findViewById(R.id.remove_button);

            if (mShowRemoveButtons) {
                removeButton.setVisibility(View.VISIBLE);
            } else {
                removeButton.setVisibility(View.GONE);
            }

            // The listener is set on every bind because rows are recycled; the final model makes
            // it remove the playlist this row shows now.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyApplication.getPlaylistsDataProvider().removePlaylist(model);

                    notifyDataSetChanged();
                }
            });

            ImageView artworkImage = (ImageView) view.findViewById(R.id.artwork_image);

            // A recycled row may still have a load running for its previous playlist, so that load
            // is cancelled and the old image cleared before rebinding.
            MyApplication.getPicasso().cancelRequest(artworkImage);
            artworkImage.setImageBitmap(null);

            TextView titleText = (TextView) view.findViewById(R.id.text_title);
            TextView countText = (TextView) view.findViewById(R.id.text_count);

            titleText.setText(model.name);
            // The count is shown with a suffix, for example 5 becomes "5 songs".
            countText.setText(model.song_count + " songs");

            String artWorkUrl = model.thumbnail;

            // The artwork is resized to a square of 50 dp converted to pixels and center-cropped.
            final int imageSizePx = (int) Utils.dpToPx( 50);

            // A null or empty thumbnail leaves the row with the cleared image.
            if (artWorkUrl != null && artWorkUrl.length() > 0) {
                // An IllegalArgumentException from the load is caught, so that row just has no
                // artwork.
                try {
                    MyApplication.getPicasso()
                            .load(artWorkUrl)
                            .resize(imageSizePx, imageSizePx)
                            .centerCrop()
                            .into(artworkImage, new Callback() {
                                @Override
                                public void onSuccess() {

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
}
