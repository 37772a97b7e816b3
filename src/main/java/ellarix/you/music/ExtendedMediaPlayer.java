/*
 * Wraps one Android MediaPlayer with a small state machine, an equalizer, playlist navigation and
 * phone-call handling. Playback requests go through startPlayback, which resumes a paused player,
 * records a new track while a reset or preparation is under way, or starts resetMediaPlayer. That
 * method resets the player on a background thread, then sets the data source and prepares
 * asynchronously, and the prepared, error and completion callbacks move the state on. Every state
 * change and a once-a-second position tick are pushed to the registered listeners. The public ui*
 * methods are the entry points for user actions and also clear the error retry count.
 */
package ellarix.you.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ellarix.you.music.fragments.PlaylistsFragment;
import ellarix.you.music.fragments.TracksFragment;
import ellarix.you.music.model.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class ExtendedMediaPlayer {
    /**
     * The state codes are passed to listeners as they are. A new instance starts in STATE_RESET
     * because mState defaults to 0. After that the cycle runs RESETTING, PREPARING, then PLAYING
     * or PAUSED, with ERROR when the data source or the player fails.
     */
    public static final int STATE_RESET = 0;
    public static final int STATE_RESETTING = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_ERROR = 5;

    /**
     * Counts consecutive player errors since the last successful prepare or user action. onError
     * retries only while this is at most 3.
     */
    private int mErrorCount;
    private boolean mResumeAfterCall;
    /**
     * Set when a different track is requested during PREPARING, so that onPrepared starts another
     * reset instead of playing.
     */
    private boolean mPlayerNeedsRestarting;
    /**
     * Set by a pause during RESETTING or PREPARING so that onPrepared stops in PAUSED.
     * startPlayback clears it.
     */
    private boolean mPauseWhenPrepared;
    private int mState;
    private MediaPlayer mMediaPlayer;
    private ArrayList<OnMediaPlayerStateChangedListener> mOnMediaPlayerStateChangedListeners;
    private Track mCurrentTrack;
    private Random mRandom;

    /**
     * Sends position updates once a second by posting itself again. On PLAYING, setState removes
     * any pending post before starting a new chain, so only one chain runs, and on PAUSED it
     * removes the chain.
     */
    private Runnable mPositionRunnable = new Runnable() {
        @Override
        public void run() {
            notifyAboutPositionChange();

            MyApplication.getHandler().postDelayed(mPositionRunnable, 1000);
        }
    };

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only a call that interrupts active or starting playback sets mResumeAfterCall.
            // Returning to idle then resumes only what the call itself paused.
            if ((state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK)
                    && (mState == STATE_PLAYING || mState == STATE_RESETTING || mState == STATE_PREPARING)) {
                mResumeAfterCall = true;
                pausePlayback();
            } else if (state == TelephonyManager.CALL_STATE_IDLE && mResumeAfterCall) {
                mResumeAfterCall = false;
                resumePlayback();
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };

    private Equalizer mEqualizer;

    /**
     * Duplicates are ignored, so a listener gets each event only once.
     */
    public void addOnMediaPlayerStateChangedListener(OnMediaPlayerStateChangedListener l) {
        if (!mOnMediaPlayerStateChangedListeners.contains(l)) {
            mOnMediaPlayerStateChangedListeners.add(l);
        }
    }

    /**
     * Sends the current track and state to this one listener without notifying the others, so a
     * listener can catch up on demand.
     */
    public void triggerListener(OnMediaPlayerStateChangedListener l) {
        l.onStateChanged(mCurrentTrack, mState);
    }

    public void removeOnMediaPlayerStateChangedListener(OnMediaPlayerStateChangedListener l) {
        mOnMediaPlayerStateChangedListeners.remove(l);
    }

    public interface OnMediaPlayerStateChangedListener {
        void onStateChanged(Track newTrack, int newState);
        void onPositionChanged(Track track, int currentPosition, int duration);
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public Equalizer getEqualizer() {
        return mEqualizer;
    }

    public ExtendedMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        // Priority 0 and the player's own audio session, so the band settings shape only this
        // player's output.
        mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
        mEqualizer.setEnabled(SettingsManager.getEqualizer());
        int presetId = SettingsManager.getPresetID();
        if (presetId > -1) {
            mEqualizer.usePreset((short) presetId);
        } else {
            // With no stored preset, the stored band values are applied. Band 0 and the last band,
            // getNumberOfBands() - 1, are raised toward max by the bass and treble percentages. For
            // example, with value 0, max 1500 and bass 50, the result is 0 + 1500*50/100 = 750.
            short[] levelRange = mEqualizer.getBandLevelRange();
            short min = levelRange[0];
            int max = levelRange[1];

            int[] presetValues = SettingsManager.getPresetValues();
            for (int i = 0; i < presetValues.length; i++) {
                // The stored value is cut to 16 bits first. The boost is computed as a float and
                // truncated back into the int.
                int presetValue = (short) presetValues[i];
                if (i == 0) {
                    presetValue += (max - presetValue) * SettingsManager.getBass() / 100f;
                } else if (i == mEqualizer.getNumberOfBands() - 1) {
                    presetValue += (max - presetValue) * SettingsManager.getTreble() / 100f;
                }
                // Clamps results above the range maximum, which a bass or treble setting over 100
                // or a stored value already above max would produce. For example, 1600 becomes
                // 1500 when max is 1500.
                if (presetValue > max) {
                    presetValue = max;
                }
                mEqualizer.setBandLevel((short) i, (short) presetValue);
            }
        }
        // With the equalizer switch on, the stored volume and balance percentages apply. Otherwise
        // both channels play at full volume, since a balance of 0.5 leaves left and right equal.
        if (SettingsManager.getEqualizer()) {
            setVolume(SettingsManager.getVolume() / 100f, SettingsManager.getBalance() / 100f);
        } else {
            setVolume(1, 0.5f);
        }
        mOnMediaPlayerStateChangedListeners = new ArrayList<>();
        mRandom = new Random();

        // Restores the last stored track so that resumePlayback has a track before anything new is
        // picked.
        mCurrentTrack = SettingsManager.getTrack();

        TelephonyManager mgr = (TelephonyManager) MyApplication.get().getSystemService(
                Context.TELEPHONY_SERVICE);
        // Without a telephony service, no call listener is registered and calls do not pause
        // playback.
        if (mgr != null) {
            mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * overallVolume and balance are fractions, and a balance of 0.5 means centred. Below 0.5 the
     * right channel is cut, and above it the left, by twice the distance from the centre. For
     * example, volume 0.8 and balance 0.25 give left 0.8 and right 0.8 - 0.25*2*0.8 = 0.4, while
     * balance 1.0 gives left 0 and right 0.8. Both results are then clamped to 0..1.
     */
    public void setVolume(float overallVolume, float balance) {
        float left;
        float right;
        if (balance < 0.5) {
            left = overallVolume;
            right = overallVolume - (1 - balance - 0.5f) * 2 * overallVolume;
        } else {
            left = overallVolume - (balance - 0.5f) * 2 * overallVolume;
            right = overallVolume;
        }
        if (left < 0) {
            left = 0;
        }
        if (right < 0) {
            right = 0;
        }
        if (left > 1) {
            left = 1;
        }
        if (right > 1) {
            right = 1;
        }
        mMediaPlayer.setVolume(left, right);
    }

    /**
     * Runs reset off the main thread and does the rest in onPostExecute on the main thread. The
     * stream URL is read from mCurrentTrack only at that point, so a track set by startPlayback
     * during RESETTING is the one that gets prepared. The three listeners are registered again on
     * every reset.
     */
    private void resetMediaPlayer() {
        setState(STATE_RESETTING);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.reset();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                setState(STATE_PREPARING);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    // If setDataSource throws, the stack trace is printed and the player is left
                    // in the error state, unprepared.
                    mMediaPlayer.setDataSource(MyApplication.get(), Uri.parse(mCurrentTrack.getStreamUrl()));
                } catch (IOException e) {
                    e.printStackTrace();
                    setState(STATE_ERROR);
                    return;
                }
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // While the state is still ERROR, for example after the retries ran out,
                        // the prepared callback does nothing.
                        if (mState == STATE_ERROR) {
                            return;
                        }
                        // A successful prepare restores the full retry budget.
                        mErrorCount = 0;
                        if (mPlayerNeedsRestarting) {
                            mPlayerNeedsRestarting = false;
                            // The track changed while preparing, so a new reset loads
                            // mCurrentTrack instead of starting the old stream.
                            resetMediaPlayer();
                        } else if (mPauseWhenPrepared) {
                            // A pause asked for while resetting or preparing.
                            mPauseWhenPrepared = false;
                            setState(STATE_PAUSED);
                        } else {
                            setState(STATE_PLAYING);
                            mediaPlayer.start();
                        }
                    }
                });
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        // Errors whose what value is -38 are consumed without counting, changing
                        // state or retrying.
                        if (what == -38) {
                            return true;
                        }

                        mErrorCount++;
                        setState(STATE_ERROR);
                        // A retry restarts the same track through startPlayback, which from ERROR
                        // falls through to a full reset. The first three errors in a row retry,
                        // and the fourth leaves the player in ERROR.
                        if (mErrorCount <= 3) {
                            startPlayback(mCurrentTrack);
                        }
                        // Returning true keeps MediaPlayer from also calling the completion
                        // listener, which would advance to the next song.
                        return true;
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Uses the variant that honours the playing mode, so REPEAT replays the
                        // finished track.
                        nextSong();
                    }
                });
                // Preparation runs asynchronously, and onPrepared or onError continues the cycle.
                mMediaPlayer.prepareAsync();
            }
        }.execute();
    }

    public int getState() {
        return mState;
    }

    /**
     * Every call notifies listeners, even when the state is set to the value it already has.
     * startPlayback relies on this to announce a new track. Position ticks start on PLAYING and
     * stop on PAUSED. Other states leave any running chain as it is, and its reports are then
     * zeros.
     */
    private void setState(int newState) {
        mState = newState;
        notifyAboutState();

        if (newState == STATE_PLAYING) {
            MyApplication.getHandler().removeCallbacks(mPositionRunnable);
            MyApplication.getHandler().postDelayed(mPositionRunnable, 1000);
        } else if (newState == STATE_PAUSED) {
            MyApplication.getHandler().removeCallbacks(mPositionRunnable);
        }
    }

    private void notifyAboutState() {
        for (int i = 0; i < mOnMediaPlayerStateChangedListeners.size(); i++) {
            mOnMediaPlayerStateChangedListeners.get(i).onStateChanged(mCurrentTrack, mState);
        }
    }

    /**
     * Position and duration are reported as read only in PAUSED or PLAYING, and as 0 and 0
     * otherwise.
     */
    private void notifyAboutPositionChange() {
        for (int i = 0; i < mOnMediaPlayerStateChangedListeners.size(); i++) {
            int position = mMediaPlayer.getCurrentPosition();
            int duration = mMediaPlayer.getDuration();
            if (mState != STATE_PAUSED && mState != STATE_PLAYING) {
                position = 0;
                duration = 0;
            }

            mOnMediaPlayerStateChangedListeners.get(i).onPositionChanged(mCurrentTrack, position, duration);
        }
    }

    public int getPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public Track getCurrentTrack() {
        return mCurrentTrack;
    }

    /**
     * Goes through startPlayback, so a paused current track continues where it stopped, and from
     * ERROR or RESET the track is loaded again.
     */
    private void resumePlayback() {
        if (mCurrentTrack != null) {
            startPlayback(mCurrentTrack);
        }
    }

    /**
     * This is the completion path, so repeat mode is honoured.
     */
    private void nextSong() {
        nextSong(false);
    }

    /**
     * PLAYING_MODE_REPEAT repeats the current track unless overrideRepeat is set, which the UI
     * buttons pass. PLAYING_MODE_SHUFFLE shuffles. Any other mode moves forward through the list
     * and wraps around. An empty list does nothing, and a single item always replays that item.
     */
    private void nextSong(boolean overrideRepeat) {
        int playingMode = SettingsManager.getPlayingMode();
        if (playingMode == SettingsManager.PLAYING_MODE_REPEAT && !overrideRepeat) {
            if (mCurrentTrack != null) {
                startPlayback(mCurrentTrack);
            }
        } else if (MyApplication.getPlaylistTracksDataProvider().getCount() < 1) {
            // Filled with nothing, nothing should happen;
        } else if (MyApplication.getPlaylistTracksDataProvider().getCount() == 1) {
            startPlayback(MyApplication.getPlaylistTracksDataProvider().getItem(0));
        } else {
            if (playingMode == SettingsManager.PLAYING_MODE_SHUFFLE) {
                randomSong();
            } else {
                int foundSongIndex = -1;
                // Tracks are matched by id. If the current track appears more than once, the last
                // match is used.
                for (int i = 0; i < MyApplication.getPlaylistTracksDataProvider().getCount(); i++) {
                    if (mCurrentTrack != null && MyApplication.getPlaylistTracksDataProvider().getItem(i).id.longValue()
                            == mCurrentTrack.id.longValue()) {
                        foundSongIndex = i;
                    }
                }
                if (foundSongIndex == -1) {
                    // When the current track is not in the list, playback starts at the first
                    // item.
                    startPlayback(MyApplication.getPlaylistTracksDataProvider().getItem(0));
                } else {
                    // For example, at index 4 of 5 tracks the next index is (4 + 1) % 5 = 0.
                    startPlayback(MyApplication.getPlaylistTracksDataProvider().getItem((foundSongIndex + 1) %
                            MyApplication.getPlaylistTracksDataProvider().getCount()));
                }
            }
        }
    }

    private void previousSong() {
        previousSong(false);
    }

    /**
     * Mirrors nextSong backwards. It wraps from the first item to the last and starts at the last
     * item when the current track is not in the list. For example, at index 0 of 5 the previous
     * index is (0 - 1 + 5) % 5 = 4. Shuffle mode picks a random other track.
     */
    private void previousSong(boolean overrideRepeat) {
        int playingMode = SettingsManager.getPlayingMode();
        if (playingMode == SettingsManager.PLAYING_MODE_REPEAT && !overrideRepeat) {
            if (mCurrentTrack != null) {
                startPlayback(mCurrentTrack);
            }
        } else if (MyApplication.getPlaylistTracksDataProvider().getCount() < 1) {
            // Filled with nothing, nothing should happen;
        } else if (MyApplication.getPlaylistTracksDataProvider().getCount() < 1) {
            // Filled with nothing, nothing should happen;
        } else if (MyApplication.getPlaylistTracksDataProvider().getCount() == 1) {
            startPlayback(MyApplication.getPlaylistTracksDataProvider().getItem(0));
        } else {
            if (playingMode != SettingsManager.PLAYING_MODE_SHUFFLE) {
                int foundSongIndex = -1;
                for (int i = 0; i < MyApplication.getPlaylistTracksDataProvider().getCount(); i++) {
                    if (mCurrentTrack != null && MyApplication.getPlaylistTracksDataProvider().getItem(i).id.longValue()
                            == mCurrentTrack.id.longValue()) {
                        foundSongIndex = i;
                    }
                }
                if (foundSongIndex == -1) {
                    startPlayback(MyApplication.getPlaylistTracksDataProvider().getItem(
                            MyApplication.getPlaylistTracksDataProvider().getCount() - 1));
                } else {
                    startPlayback(MyApplication.getPlaylistTracksDataProvider().getItem(
                            (foundSongIndex - 1 + MyApplication.getPlaylistTracksDataProvider().getCount())
                                    % MyApplication.getPlaylistTracksDataProvider().getCount()));
                }
            } else if (playingMode == SettingsManager.PLAYING_MODE_REPEAT) {
                startPlayback(mCurrentTrack);
            } else {
                randomSong();
            }
        }
    }

    /**
     * Picks uniformly among the tracks other than the current one. It draws from count - 1 values
     * and shifts any draw at or above the current index up by one. With 5 tracks and the current
     * track at index 2, draws 0..3 map to 0, 1, 3 and 4. Callers reach this only with at least two
     * tracks, so the bound passed to nextInt stays positive.
     */
    private void randomSong() {
        int foundSongIndex = -1;
        for (int i = 0; i < MyApplication.getPlaylistTracksDataProvider().getCount(); i++) {
            if (mCurrentTrack != null && MyApplication.getPlaylistTracksDataProvider().getItem(i).id.longValue()
                    == mCurrentTrack.id.longValue()) {
                foundSongIndex = i;
            }
        }
        if (foundSongIndex == -1) {
            int songIndex = mRandom.nextInt(MyApplication.getPlaylistTracksDataProvider().getCount());
            startPlayback(MyApplication.getPlaylistTracksDataProvider().getItem(songIndex));
        } else {
            int songIndex = mRandom.nextInt(MyApplication.getPlaylistTracksDataProvider().getCount() - 1);
            if (songIndex >= foundSongIndex) {
                songIndex++;
            }
            startPlayback(MyApplication.getPlaylistTracksDataProvider().getItem(songIndex));
        }
    }

    /**
     * position is a fraction of the duration, so 0.5 of a 200000 ms track seeks to 100000 ms. The
     * call is ignored outside PAUSED and PLAYING. Listeners get the new position at once rather
     * than at the next tick.
     */
    public void seekTo(float position) {
        if (mState == STATE_PAUSED || mState == STATE_PLAYING) {
            mMediaPlayer.seekTo((int) (mMediaPlayer.getDuration() * position));
            notifyAboutPositionChange();
        }
    }

    private boolean wifiEnabled() {
        WifiManager wifi = (WifiManager) MyApplication.get().getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    /**
     * Tells both fragments to redraw and stores the track so it can be restored when a new player
     * is created.
     */
    private void setCurrentTrack(Track track) {
        mCurrentTrack = track;
        PlaylistsFragment.notifyDataChanged();
        TracksFragment.notifyDataChanged();
        SettingsManager.setTrack(track);
    }

    /**
     * Checks in this order: the Wi-Fi-only setting, a reset in progress, a preparation in
     * progress, a paused current track, then a full reset. Tracks are compared by reference here,
     * not by id. mPauseWhenPrepared is cleared first so that a new start overrides any pause still
     * pending.
     */
    private void startPlayback(Track track) {
        mPauseWhenPrepared = false;
        if (!wifiEnabled() && SettingsManager.getWifiOnly()) {
            // With Wi-Fi off and the Wi-Fi-only setting on, a start request becomes a pause.
            pausePlayback();
        } else if (mState == STATE_RESETTING) {
            // The reset already running will prepare this track, because onPostExecute reads
            // mCurrentTrack. Setting the state again tells listeners about the new track.
            setCurrentTrack(track);
            setState(STATE_RESETTING);
        } else if (mState == STATE_PREPARING) {
            if (track != mCurrentTrack) {
                setCurrentTrack(track);
                mPlayerNeedsRestarting = true;
            }
            setState(STATE_PREPARING);
        } else if (mState == STATE_PAUSED && track == mCurrentTrack) {
            mMediaPlayer.start();
            setState(STATE_PLAYING);
        } else {
            setCurrentTrack(track);
            resetMediaPlayer();
            // Reports a position right away. Since the state is now RESETTING, this is 0 and 0.
            notifyAboutPositionChange();
        }
    }

    /**
     * Only PLAYING pauses at once. During RESETTING or PREPARING the pause is deferred to
     * onPrepared, and in other states it is ignored.
     */
    private void pausePlayback() {
        if (mState == STATE_PLAYING) {
            mMediaPlayer.pause();
            setState(STATE_PAUSED);
        } else if (mState == STATE_RESETTING || mState == STATE_PREPARING) {
            mPauseWhenPrepared = true;
        }
    }

    /**
     * User actions clear the error count so that automatic retries start fresh.
     */
    public void uiStartPlayback(Track track) {
        mErrorCount = 0;
        startPlayback(track);
    }

    public void uiPausePlayback() {
        pausePlayback();
    }

    /**
     * Passes overrideRepeat, so repeat mode still moves on to another track.
     */
    public void uiNextSong() {
        mErrorCount = 0;
        nextSong(true);
    }

    public void uiPreviousSong() {
        mErrorCount = 0;
        previousSong(true);
    }

    /**
     * Clears mResumeAfterCall so that a call ending later does not trigger a second resume.
     */
    public void uiResumePlayback() {
        mErrorCount = 0;
        mResumeAfterCall = false;
        resumePlayback();
    }
}
