/*
 * Shows the current track's large artwork on the player's first page and swaps it whenever the
 * shared media player moves to another track. onCreateView draws the current track at once and
 * then registers as a state listener. onDestroyView unregisters and cancels any pending Picasso
 * load, so no load completes into a view that is gone. The placeholder stays visible until Picasso
 * reports success, so a track with no artwork, or a failed load, keeps it.
 */
package ellarix.you.music.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

import ellarix.you.music.ExtendedMediaPlayer;
import ellarix.you.music.MyApplication;
import ellarix.you.music.R;
import ellarix.you.music.model.Track;

/**
 * First page of the player: the current track's large artwork, with a placeholder until it loads
 * or where there is none. It follows the shared player while its view exists.
 */
public class PlayerFragment extends BaseFragment implements ExtendedMediaPlayer.OnMediaPlayerStateChangedListener {

    private ImageView mArtworkImage;
    private View mArtworkPlaceholderImage;
    /**
     * The track last passed to showTrack, compared by reference in onStateChanged so that play or
     * pause changes on the same track don't reload its artwork.
     */
    private Track mShownTrack;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = mLayoutInflater.inflate(R.layout.player_fragment, container, false);

        mArtworkImage = (ImageView) view.findViewById(R.id.artwork_image);
        mArtworkPlaceholderImage = view.findViewById(R.id.artwork_placeholder_image);

        showTrack(MyApplication.getMediaPlayer().getCurrentTrack());
        MyApplication.getMediaPlayer().addOnMediaPlayerStateChangedListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        MyApplication.getMediaPlayer().removeOnMediaPlayerStateChangedListener(this);
        MyApplication.getPicasso().cancelRequest(mArtworkImage);
        super.onDestroyView();
    }

    private void showTrack(Track track) {
        mShownTrack = track;

        // The state is reset before each load: the old request is cancelled and the bitmap
        // cleared, so a slow load for the previous track can't land over this one.
        mArtworkPlaceholderImage.setVisibility(View.VISIBLE);
        MyApplication.getPicasso().cancelRequest(mArtworkImage);
        mArtworkImage.setImageBitmap(null);

        // Without a track or an artwork URL nothing is loaded, and the placeholder set visible
        // above stays.
        String artworkUrl = track == null ? null : track.getArtworkURL500();
        if (artworkUrl != null) {
            MyApplication.getPicasso().load(artworkUrl).into(mArtworkImage, new Callback() {
                @Override
                public void onSuccess() {
                    mArtworkPlaceholderImage.setVisibility(View.GONE);
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    @Override
    public void onStateChanged(Track newTrack, int newState) {
        // This is a reference comparison, so a change from a track to null also resets the view to
        // the placeholder.
        if (newTrack != mShownTrack) {
            showTrack(newTrack);
        }
    }

    @Override
    public void onPositionChanged(Track track, int currentPosition, int duration) {

    }
}
