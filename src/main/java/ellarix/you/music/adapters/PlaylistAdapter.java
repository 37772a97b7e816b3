/*
 * Keeps a RecyclerView in step with the shared playlist-track provider and lets the user reorder
 * rows by dragging through the advrecyclerview draggable API. Each bind fills in title, artist,
 * duration and a Picasso-loaded artwork, and blinks a marker on the row whose track id matches the
 * player's current track. Row taps and remove-button taps go to an optional listener. A drag may
 * start only when the touch lands on the row's drag handle. Each move is applied to the provider
 * first and then reported with notifyItemMoved, so the provider stays the only store of order.
 */
package ellarix.you.music.adapters;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.squareup.picasso.Callback;

import ellarix.you.music.DrawableUtils;
import ellarix.you.music.MyApplication;
import ellarix.you.music.R;
import ellarix.you.music.Utils;
import ellarix.you.music.ViewUtils;
import ellarix.you.music.model.Track;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
        implements DraggableItemAdapter<PlaylistAdapter.ViewHolder> {
    private static final String TAG = "PlaylistAdapter";

    /**
     * Shared provider taken from the application rather than a copy, so counts, items and moves
     * here always reflect its list.
     */
    private PlaylistTracksDataProvider mProvider;
    /**
     * Optional; while null, taps on rows and remove buttons do nothing.
     */
    private OnTrackClickedListener mOnTrackClickedListener;

    // constructor
    public PlaylistAdapter() {
        mProvider = MyApplication.getPlaylistTracksDataProvider();

        // DraggableItemAdapter requires stable ID, and also
        // have to implement the getItemId() method appropriately.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the track id, so two rows with the same track id would clash; the
        // provider's addTrack refuses duplicates.
        return mProvider.getItem(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself.
        final View v = inflater.inflate(R.layout.playlist_item, parent, false);

        return new ViewHolder(v);
    }

    public void setOnTrackClickedListener(OnTrackClickedListener listener) {
        mOnTrackClickedListener = listener;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Track item = mProvider.getItem(position);

        // reset artwork
        holder.mArtworkPlaceholderImage.setVisibility(View.VISIBLE);
        // A recycled holder may still have a pending load for its previous track; cancelling keeps
        // that image from landing on this row.
        MyApplication.getPicasso().cancelRequest(holder.mArtworkImage);
        holder.mArtworkImage.setImageBitmap(null);

        Track currentTrack = MyApplication.getMediaPlayer().getCurrentTrack();
        // Ids are compared as long values, so two distinct Long objects with the same number still
        // match.
        if (currentTrack != null && item.id.longValue() == currentTrack.id.longValue()) {

            // Create a AlphaAnimation object :
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500); // duration - half a second
            anim.setStartOffset(0);   // start animation immediately
            // With REVERSE and INFINITE the alpha goes 0 to 1 in 500 ms, then 1 to 0, so one full
            // blink takes one second.
            anim.setRepeatMode(Animation.REVERSE); // make reverse that animation for fullAlpha - >0 - >fullAlpha
            anim.setRepeatCount(Animation.INFINITE); // repeated indefinitely

            // blink the selection marker of the playing track
            holder.mSelectionView.startAnimation(anim);
            holder.mSelectionView.setVisibility(View.VISIBLE);
        }else {

            // A recycled holder that last showed the playing track would otherwise keep running
            // its blink animation.
            holder.mSelectionView.clearAnimation();
            holder.mSelectionView.setVisibility(View.GONE);
        }

        // Listeners are rebound on every bind and capture this position's item, so a tap reports
        // the track shown now, not an earlier one.
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnTrackClickedListener != null){
                    mOnTrackClickedListener.onTrackClicked(item);
                }
            }
        });

        holder.mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnTrackClickedListener != null){
                    mOnTrackClickedListener.onTrackRemoved(item);
                }
            }
        });

        holder.mTitleText.setText(item.title);
        holder.mArtistText.setText(item.user.username);

        // The duration is unboxed here, so a track with a null duration would throw.
        holder.mDurationText.setText(Utils.durationToString(item.duration.intValue()));

        String artWorkUrl = item.getArtworkURL300();
        // The same 80dp pixel size is used for width and height, and centerCrop fills that square
        // without distortion.
        final int imageSizePx = (int) Utils.dpToPx(80f);
        // A null or empty URL skips loading, leaving the placeholder visible.
        if(artWorkUrl != null && artWorkUrl.length()>0){
            try {

                MyApplication.getPicasso().load(artWorkUrl).resize(imageSizePx, imageSizePx).centerCrop().into(holder.mArtworkImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The placeholder is hidden only after a successful load; on error it
                        // stays.
                        holder.mArtworkPlaceholderImage.setVisibility(View.GONE);
                    }
                    @Override
                    public void onError() {
                    }
                });

            } catch (IllegalArgumentException e){
                // ignored, the placeholder stays visible
            }
        }

        // set state flags for Draggable
        final int dragState = holder.getDragStateFlags();

        // The background changes only when the library marks the drag state as updated, so
        // ordinary binds keep the current background.
        if (0 != (dragState & Draggable.STATE_FLAG_IS_UPDATED)) {
            int bgResId;

            // Active is checked before dragging, so the row being held gets the active background
            // even when both flags are set.
            if (0 != (dragState & Draggable.STATE_FLAG_IS_ACTIVE)) {
                bgResId = R.drawable.bg_item_dragging_active_state;

                // need to clear drawable state here to get correct appearance of the dragging item.
                DrawableUtils.clearState(holder.mContainer.getForeground());
            } else if (0 != (dragState & Draggable.STATE_FLAG_DRAGGING)) {
                bgResId = R.drawable.bg_item_dragging_state;
            } else {
                bgResId = R.drawable.bg_item_normal_state;
            }

            holder.mContainer.setBackgroundResource(bgResId);
        }
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d(TAG, "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        // Same-position moves skip the provider and the notify call.
        if (fromPosition == toPosition) {
            return;
        }

        // The provider must change first so that rebinding after notifyItemMoved reads the new
        // order.
        mProvider.moveItem(fromPosition, toPosition);

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left
        final View containerView = holder.mContainer;
        final View dragHandleView = holder.mDragHandle;

        // Adds the container's left edge and its translation, rounded to the nearest pixel with
        // +0.5f, to turn item-relative touch points into container-relative ones; for example left
        // 16 and translation 3.6 give offset 20, so x = 50 becomes 30 before the handle hit test.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        return ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    /**
     * Together with onCheckCanDrop returning true, no drag target position is restricted.
     */
    @Override
    public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
        // no drag-sortable range specified
        return null;
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    /**
     * Nothing extra is done when a drag starts or ends; the list order changes only in onMoveItem.
     */
    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    /**
     * Looks up each child view once per holder so binds do not search the layout again.
     */
    public static class ViewHolder extends AbstractDraggableItemViewHolder {
        public FrameLayout mContainer;
        public View mDragHandle;
        public ImageView mArtworkImage;
        public ImageView mArtworkPlaceholderImage;
        public TextView mTitleText;
        public TextView mArtistText;
        public TextView mDurationText;
        public View mRemoveButton;
        public View mSelectionView;

        public ViewHolder(View v) {
            super(v);

            mContainer = (FrameLayout) v.findViewById(R.id.container);
            mDragHandle = v.findViewById(R.id.drag_handle);
            mArtworkImage = (ImageView) v.findViewById(R.id.artwork_image);
            mArtworkPlaceholderImage = (ImageView) v.findViewById(R.id.artwork_placeholder_image);
            mTitleText = (TextView) v.findViewById(R.id.text_title);
            mArtistText = (TextView) v.findViewById(R.id.text_artist);
            mDurationText = (TextView) v.findViewById(R.id.text_duration);
            mRemoveButton = v.findViewById(R.id.remove_button);
            mSelectionView = v.findViewById(R.id.selection_view);

        }
    }

    /**
     * Private alias that lets the drag state flags be written as Draggable.STATE_FLAG_..., as in
     * onBindViewHolder.
     */
    private interface Draggable extends DraggableItemConstants {
    }

    /**
     * The adapter only reports taps; acting on a removal, such as calling the provider, is left to
     * the listener.
     */
    public interface OnTrackClickedListener {
        void onTrackClicked(Track track);
        void onTrackRemoved(Track track);
    }
}
