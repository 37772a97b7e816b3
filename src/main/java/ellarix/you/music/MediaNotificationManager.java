/*
 * Shows the player as a media-style notification with previous, play or pause, and next buttons,
 * and turns those button presses back into player calls. The constructor creates one broadcast
 * PendingIntent per button, then registers itself as the receiver for those actions and as a
 * player listener. Each change of state or track rebuilds the notification, starts or stops
 * MusicService so that active playback runs in a foreground service, and posts the result under
 * NOTIFICATION_ID. Artwork is loaded afterwards with Picasso and posted on the same builder.
 */
package ellarix.you.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import ellarix.you.music.model.Track;

public class MediaNotificationManager extends BroadcastReceiver implements
        ExtendedMediaPlayer.OnMediaPlayerStateChangedListener {
    private static final int REQUEST_CODE = 100;

    /**
     * These are the broadcast actions sent by the notification buttons. The strings only need to
     * match between the PendingIntents and the IntentFilter below.
     */
    public static final String ACTION_NEXT = "com.example.android.uamp.next";
    public static final String ACTION_PAUSE = "com.example.android.uamp.pause";
    public static final String ACTION_PLAY = "com.example.android.uamp.play";
    public static final String ACTION_PREV = "com.example.android.uamp.prev";

    /**
     * Every post uses this one id, so each update replaces the previous notification. The
     * foreground service uses the same id.
     */
    public static final int NOTIFICATION_ID = 412;

    private final int mNotificationColor;
    private final NotificationManagerCompat mNotificationManager;
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    /**
     * Holds the latest notification while playback is active and null while stopped. It also marks
     * whether MusicService has been started.
     */
    private Notification mForegroundNotification;
    private Track mCurrentTrack;
    /**
     * The last state and track seen, used to skip repeated events and to build the notification.
     */
    private int mCurrentState;
    private NotificationCompat.Builder mBuilder;
    private Target mPicassoTarget;
    private String mCurrentArtwork;

    public MediaNotificationManager() {
        mNotificationColor = Color.BLACK;

        mNotificationManager = NotificationManagerCompat.from(MyApplication.get());
        String pkg = MyApplication.get().getPackageName();
        // All four intents share REQUEST_CODE but stay distinct because their actions differ.
        // setPackage limits delivery to this app, and FLAG_CANCEL_CURRENT replaces any matching
        // PendingIntent that already exists.
        mPauseIntent = PendingIntent.getBroadcast(MyApplication.get(), REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(MyApplication.get(), REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(MyApplication.get(), REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(MyApplication.get(), REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Removes any notification this app has already posted before the first new post.
        mNotificationManager.cancelAll();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_PAUSE);
        filter.addAction(ACTION_PLAY);
        filter.addAction(ACTION_PREV);

        MyApplication.get().registerReceiver(this, filter);
        // Registering as a listener comes last, so state callbacks arrive only after the intents
        // and the receiver are in place.
        MyApplication.getMediaPlayer().addOnMediaPlayerStateChangedListener(this);
    }

    // Receive Intents that were sent to us.
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Play goes through uiResumePlayback and restarts the current track rather than picking a
        // new one. Next and previous use the UI variants that ignore repeat mode.
        switch (action) {
            case ACTION_PAUSE:
                MyApplication.getMediaPlayer().uiPausePlayback();
                break;
            case ACTION_PLAY:
                MyApplication.getMediaPlayer().uiResumePlayback();
                break;
            case ACTION_NEXT:
                MyApplication.getMediaPlayer().uiNextSong();
                break;
            case ACTION_PREV:
                MyApplication.getMediaPlayer().uiPreviousSong();
                break;
        }
    }

    /**
     * Tapping the notification opens MainActivity, and FLAG_ACTIVITY_SINGLE_TOP reuses the
     * activity when it is already on top.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(MyApplication.get(), MainActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(MyApplication.get(), REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private Notification createNotification() {
        // A fresh builder is created each time. The artwork callback uses this field, so a late
        // image lands on the latest notification.
        mBuilder = new NotificationCompat.Builder(MyApplication.get());

        mBuilder.addAction(R.drawable.ic_fast_rewind_white_36dp,
                "Previous", mPreviousIntent);
        // The order of the three actions fixes the compact-view indices 0, 1 and 2 below:
        // previous, play or pause, next.
        addPlayPauseAction(mBuilder, mCurrentState == ExtendedMediaPlayer.STATE_PLAYING);
        mBuilder.addAction(R.drawable.ic_fast_forward_white_36dp,
                "Next", mNextIntent);

        // Cleared because the new builder has no large icon yet, so updateArtwork always sets one.
        mCurrentArtwork = null;

        // mCurrentTrack and its user must be non-null here.
        mBuilder
                .setStyle(new MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2))
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_music_note_white_36dp)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent())
                .setContentTitle(mCurrentTrack.title)
                .setContentText(mCurrentTrack.user.username);

        mBuilder.setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        // Only the ongoing flag differs, so a stopped notification can be swiped away.
        if (isStopped()) {
            mBuilder
                    .setOngoing(false)
                    .setPriority(Notification.PRIORITY_MAX);
        } else {
            mBuilder.setOngoing(true)
                    .setPriority(Notification.PRIORITY_MAX);
        }

        // Loads the artwork, or uses the default image, and posts it on this builder.
        updateArtwork(mCurrentTrack.artwork_url);

        return mBuilder.build();
    }

    private void updateArtwork(String artworkUrl) {
        // A missing URL becomes the empty string so TextUtils.equals compares it like any other
        // value.
        if (artworkUrl == null) {
            artworkUrl = "";
        }

        if (!TextUtils.equals(mCurrentArtwork, artworkUrl)) {
            // Cancels a pending load so that an image for the previous track cannot arrive after
            // this one.
            if (mPicassoTarget != null) {
                MyApplication.getPicasso().cancelRequest(mPicassoTarget);
                mPicassoTarget = null;
            }

            final String finalArtworkUrl = artworkUrl;
            int imageSizePx = 100;
            if (finalArtworkUrl != null && finalArtworkUrl.length() > 0) {
                try {
                    // The target is also kept in a field because Picasso holds targets only
                    // weakly, so without that reference the load could be dropped before it
                    // finishes.
                    MyApplication.getPicasso()
                            .load(finalArtworkUrl)
                            .resize(imageSizePx, imageSizePx)
                            .centerCrop()
                            .into(mPicassoTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom
                                        loadedFrom) {
                                    mBuilder.setLargeIcon(bitmap);
                                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

                                    // Set only on a successful load. If Picasso delivers from
                                    // memory during into(), this runs first and the default image
                                    // below is skipped.
                                    mCurrentArtwork = finalArtworkUrl;
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                } catch (IllegalArgumentException e) {
                    // ignore, use default cover art
                }
            }
            // When no image is in place yet (empty URL, rejected URL or a load still pending), the
            // bundled default is shown now. A later successful load replaces it.
            if (!TextUtils.equals(mCurrentArtwork, finalArtworkUrl)) {
                Bitmap bitmap = BitmapFactory.decodeResource(MyApplication.get().getResources(),
                        R.drawable.headset300);
                mBuilder.setLargeIcon(bitmap);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }
    }

    /**
     * Paused, reset and error states: the notification is dismissible and the service drops
     * foreground status.
     */
    private boolean isStopped() {
        return mCurrentState == ExtendedMediaPlayer.STATE_PAUSED
                || mCurrentState == ExtendedMediaPlayer.STATE_RESET
                || mCurrentState == ExtendedMediaPlayer.STATE_ERROR;
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder, boolean playing) {
        String label;
        int icon;
        PendingIntent intent;
        if (playing) {
            label = "Pause";
            icon = R.drawable.ic_pause_white_48dp;
            intent = mPauseIntent;
        } else {
            label = "Play";
            icon = R.drawable.ic_play_arrow_white_48dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    @Override
    public void onStateChanged(Track currentTrack, int state) {
        // Ignores events with the same track object and state, so repeated notifications from the
        // player do not rebuild the notification.
        if (currentTrack != mCurrentTrack || state != mCurrentState) {
            mCurrentState = state;
            mCurrentTrack = currentTrack;

            Notification notification = createNotification();

            // Paused, reset and error states drop foreground status, leaving the notification
            // dismissible. Other states start the service once and keep the latest notification
            // for its onStartCommand.
            if (isStopped()) {
                if (mForegroundNotification != null) {
                    MusicService.stopForegroundNotification();
                    mForegroundNotification = null;
                }
            } else {
                if (mForegroundNotification == null) {
                    // startService delivers onStartCommand later on the main thread, so the field
                    // assigned next is already set when the service reads it.
                    MusicService.startForegroundNotification();
                }
                mForegroundNotification = notification;
            }

            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Position ticks are not shown in the notification.
     */
    @Override
    public void onPositionChanged(Track track, int currentPosition, int duration) {

    }

    /**
     * MusicService reads this when it starts.
     */
    public Notification getForegroundNotification() {
        return mForegroundNotification;
    }
}
