/*
 * Main screen of a music player: it shows one fragment at a time in a container backed by the
 * fragment back stack, plus a navigation drawer with bass, treble, Wi-Fi-only and skin settings, a
 * playback bar, and action-bar search and share items. Every fragment change goes through
 * showFragment or goBack, which call handleFragmentShown to store the shown fragment in the static
 * sCurrentFragment. The menu items, title, drawer indicator and playback bar are then recomputed
 * from that fragment. Search text flows from the SearchView through mOnSearchTermChangedListener
 * into mSearchListener, which opens, updates or pops a search TracksFragment. The activity also
 * listens to the shared media player to keep the play button, titles and progress bar in step, and
 * saves user choices through SettingsManager.
 */
package ellarix.you.music;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import ellarix.you.music.fragments.BaseFragment;
import ellarix.you.music.fragments.PlayerTabsFragment;
import ellarix.you.music.fragments.TabsFragment;
import ellarix.you.music.fragments.TracksFragment;
import ellarix.you.music.model.Track;

public class MainActivity extends AppCompatActivity implements ExtendedMediaPlayer.OnMediaPlayerStateChangedListener {

        /**
         * Static, so it is shared by all instances of the activity and outlives recreation.
         * onCreate re-points it at the restored fragment when a back stack exists. Nearly every
         * menu, title and search decision below is read from it.
         */
        private static BaseFragment sCurrentFragment;
        private MenuItem mPlaylistAddItem;
        private MenuItem mFacebookShareItem, mTwitterShareItem;
        private MenuItem mSearchMenuItem;
        private SearchView mSearchView;
        private ActionBarDrawerToggle mToggle;
        private DrawerLayout mDrawerLayout;
        private NavigationView mNavigationView;
        private TextView mTextTitle, mTextPosition, mTextDuration;
        private TextView mNavTextArtist, mNavTextTitle;
        /**
         * Combined with "a track is loaded" to decide whether the progress bar is shown. Fragments
         * other than the player reset it to true when shown.
         */
        private boolean mPlaybackControlsVisible = true;
        private View mDragBandView;
        private View mDragView;
        private View mProgressView;
        private View mProgressContainerView;
        private View mPrevButton;
        private View mPlayButton;
        private View mNextButton;
        private View mPlayerSettingsButton;
        private View mPlayingModeButton;
        private View mNavExplore;
        private View mNavPlaylists;
        private View mNavNewUploads;
        private View mNavPlayer;
        private View mNavSuggestions;
        private View mNavRate;
        private View mNavFacebook;
        private View mNavDownload;
        private View mSoundSettings;

        private ImageView mPlayingModeImage;
        private ImageView mPlayButtonImage;
        private CheckBox mWifiOnlyCheckbox;
        private RadioGroup mSkinsRadioGroup;

        private VerticalSeekBar mBassBar,mTrebleBar;

        /**
         * Last text typed into the SearchView, kept so handleMenuChanges can put it back when the
         * search view is shown again.
         */
        private String mSearchString;
        /**
         * True between the search item expanding and collapsing. Typed text only drives fragment
         * changes while it is set.
         */
        private boolean mSearchPending;
        /**
         * Set in onResume and cleared in onPause. showFragment and goBack do nothing while it is
         * false, unless the caller forces the change.
         */
        private boolean mActivityResumed;
        private OnOptionsItemSelectedFragmentListener mOnOptionsItemSelectedFragmentListener;
        private OnSearchTermChangedListener mOnSearchTermChangedListener;
        private InterstitialAd interstitial;

        /**
         * Default search handler, installed in onCreate and cleared in onDestroy. It turns search
         * events into fragment changes, but only after onSearchStarted has set mSearchPending.
         */
        private OnSearchTermChangedListener mSearchListener = new OnSearchTermChangedListener() {
            @Override
            public void onSearchTermChanged(String searchTerm) {
                mSearchString = searchTerm;
                if (mSearchPending) {
                    handleSearchTermChanged();
                }
            }

            @Override
            public void onSearchTermSubmitted(String searchTerm) {
                mSearchString = searchTerm;
                if (mSearchPending) {
                    handleSearchTermSubmitted();
                }
            }

            @Override
            public void onSearchStarted() {
                mSearchPending = true;
            }

            @Override
            public void onSearchStopped() {
                mSearchPending = false;
                // Collapsing the search leaves the results screen only when the current fragment
                // was opened as a search, that is, with a non-null query argument. A genre list,
                // whose query argument is null, stays put.
                if (sCurrentFragment instanceof TracksFragment && sCurrentFragment.getArguments().getString(TracksFragment.SEARCH_QUERY_PARAM) != null) {
                    goBack();
                }
            }
        };

        /**
         * Acts only on live typing. A term of three or more characters refreshes or opens the
         * results list, and a shorter one closes it. For example, "ab" does nothing new, while
         * "abc" opens results.
         */
        private void handleSearchTermChanged() {
            if (mSearchString.length() > 2) {
                // The current results screen is reused in place, with its query swapped and its
                // data reloaded, so each keystroke does not push another fragment onto the back
                // stack.
                if (sCurrentFragment instanceof TracksFragment && sCurrentFragment.getArguments().getString(TracksFragment.SEARCH_QUERY_PARAM) != null) {
                    ((TracksFragment) sCurrentFragment).setSearchQuery(mSearchString);
                    ((TracksFragment) sCurrentFragment).loadData();
                } else {
                    // A results screen is created only when none is showing. It is added without
                    // popping, so Back returns to the screen the search started from.
                    switchToTracksFragment(false, null, null, mSearchString);
                }
            } else {
                // Cutting the term back to two characters or fewer pops the results screen, as
                // long as it is a search screen.
                if (sCurrentFragment instanceof TracksFragment && sCurrentFragment.getArguments().getString(TracksFragment.SEARCH_QUERY_PARAM) != null) {
                    goBack();
                }
            }
        }

        private void handleSearchTermSubmitted() {

        }

        /**
         * Passing null switches off the whole search flow, because every SearchView callback
         * checks this field for null first. hideSearchView relies on this to collapse the view
         * quietly.
         */
        public void setOnSearchTermChangedListener(OnSearchTermChangedListener onSearchTermChangedListener) {
            mOnSearchTermChangedListener = onSearchTermChangedListener;
        }

        /**
         * Only one fragment listener is kept. It gets every options item before the activity
         * handles that item itself.
         */
        public void setOnOptionsItemSelectedListener(OnOptionsItemSelectedFragmentListener onOptionsItemSelectedFragmentListener) {
            mOnOptionsItemSelectedFragmentListener = onOptionsItemSelectedFragmentListener;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, as the support library requires. Together with the
            // transparent (colour 0) background and zero elevation, this lets the content draw
            // underneath the action bar.
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0));

            getSupportActionBar().setElevation(0);

            setContentView(R.layout.activity_main);

            mSoundSettings = findViewById(R.id.sound_settings);

            mBassBar=(VerticalSeekBar)findViewById(R.id.bass_bar);
            mTrebleBar=(VerticalSeekBar)findViewById(R.id.treble_bar);

            // A maximum of 100 makes each bar's progress a percentage, which the band-level
            // formulas below divide by 100.
            mBassBar.setMax(100);
            mTrebleBar.setMax(100);

            // The stored values are applied before the listeners are attached, so this first
            // restore does not push levels into the equalizer.
            mBassBar.setProgress(SettingsManager.getBass());
            mTrebleBar.setProgress(SettingsManager.getTreble());

            // Bass drives band 0 of the shared equalizer. Each change enables the equalizer if it
            // is off, makes sure a custom base of band levels is stored, and then moves band 0
            // between that base level and the top of the band range.
            mBassBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // On first use with the equalizer off, it is switched on and set to preset 0
                    // when any preset exists. Recording preset 0 then makes the snapshot branch
                    // below capture that preset's levels as the base.
                    if(!MyApplication.getEqualizer().getEnabled())
                    {
                        MyApplication.getEqualizer().setEnabled(true);
                        SettingsManager.setEqualizer(true);
                        if(MyApplication.getEqualizer().getNumberOfPresets()>0)
                        {
                            MyApplication.getEqualizer().usePreset((short)0);
                            SettingsManager.setPresetID(0);
                        }
                    }

                    short numberOfBands = MyApplication.getEqualizer().getNumberOfBands();

                    short[] bandLevelRange = MyApplication.getEqualizer().getBandLevelRange();
                    short bandHighLevel = bandLevelRange[1];

                    int presetID = SettingsManager.getPresetID();

                    // The current levels are captured once, when a built-in preset is active (id
                    // above -1) or nothing is stored yet. Setting the id to -1 afterwards makes
                    // later drags reuse the same base instead of taking a new one from levels the
                    // bars have already moved.
                    if(presetID>-1 || SettingsManager.getPresetValues().length==0)
                    { //Store the current band levels as custom preset values
                        int[] values = new int[numberOfBands];
                        for (short i = 0; i < numberOfBands; i++) {
                            values[i] = MyApplication.getEqualizer().getBandLevel(i);
                        }
                        SettingsManager.setPresetValues(values);
                        SettingsManager.setPresetID(-1);

                    }

                    SettingsManager.setBass(progress);


                    int[] presetValues = SettingsManager.getPresetValues();
                    // This is a linear blend from the stored level at 0% to the band maximum at
                    // 100%. For example, with a base of -500, a maximum of 1500 and progress 50,
                    // the result is -500 + 2000 * 0.5 = 500.
                    int lowLevel = (int) ((short) presetValues[0] + (bandHighLevel - (short) presetValues[0]) * (float) progress / 100);
                    // The result can only pass the maximum if the stored base is already above it.
                    // The cap keeps the value within what setBandLevel accepts at the top end.
                    if(lowLevel>bandHighLevel)
                        lowLevel=bandHighLevel;

                    MyApplication.getEqualizer().setBandLevel((short) 0, (short) lowLevel);

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Treble mirrors the bass handler, but acts on the last band (numberOfBands - 1) and
            // does not choose preset 0 when it enables the equalizer. With a single band, both
            // bars move band 0.
            mTrebleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(!MyApplication.getEqualizer().getEnabled())
                    {
                        MyApplication.getEqualizer().setEnabled(true);
                        SettingsManager.setEqualizer(true);
                    }

                    short numberOfBands = MyApplication.getEqualizer().getNumberOfBands();

                    short[] bandLevelRange = MyApplication.getEqualizer().getBandLevelRange();
                    short bandHighLevel = bandLevelRange[1];

                    int presetID = SettingsManager.getPresetID();

                    // This uses the same snapshot rule as the bass bar. Both bars share one stored
                    // base, so whichever bar moves first after a preset is chosen captures the
                    // base for both.
                    if(presetID>-1 || SettingsManager.getPresetValues().length==0)
                    { //Store the current band levels as custom preset values
                        int[] values = new int[numberOfBands];
                        for (short i = 0; i < numberOfBands; i++) {
                            values[i] = MyApplication.getEqualizer().getBandLevel(i);
                        }
                        SettingsManager.setPresetValues(values);
                        SettingsManager.setPresetID(-1);

                    }

                    SettingsManager.setTreble(progress);


                    int[] presetValues = SettingsManager.getPresetValues();
                    // For example, with a stored top-band level of 0, a maximum of 1500 and
                    // progress 20, the result is 0 + 1500 * 0.2 = 300.
                    int highLevel = (int) ((short) presetValues[numberOfBands-1] + (bandHighLevel - (short) presetValues[numberOfBands-1]) * (float) progress / 100);
                    if(highLevel>bandHighLevel)
                        highLevel=bandHighLevel;

                    MyApplication.getEqualizer().setBandLevel((short) (numberOfBands-1), (short) highLevel);

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            mWifiOnlyCheckbox = (CheckBox) findViewById(R.id.wifi_only_checkbox);
            // The box is checked from the saved value before the listener is attached, so
            // restoring it does not write the setting back.
            mWifiOnlyCheckbox.setChecked(SettingsManager.getWifiOnly());
            mWifiOnlyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SettingsManager.setWifiOnly(isChecked);
                }
            });

            mNavExplore = findViewById(R.id.nav_explore);
            mNavNewUploads = findViewById(R.id.nav_new_uploads);
            mNavPlaylists = findViewById(R.id.nav_playlists);
            mNavPlayer = findViewById(R.id.nav_player);
            mNavSuggestions = findViewById(R.id.nav_suggestions);
            mNavRate = findViewById(R.id.nav_rate);
            mNavFacebook=findViewById(R.id.nav_facebook);
            mNavDownload=findViewById(R.id.nav_download);


            // The three tab entries close the drawer and reset the back stack to a tabs screen on
            // page 0, 1 or 2. Page 2 is the one that handleMenuChanges and handleTitleChanges
            // treat as the playlist page.
            mNavExplore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawer(mNavigationView);
                    switchToTabsFragment(false, 0);
                }
            });

            mNavNewUploads.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawer(mNavigationView);
                    switchToTabsFragment(false, 1);
                }
            });

            mNavPlaylists.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawer(mNavigationView);
                    switchToTabsFragment(false, 2);
                }
            });
            mNavPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The player screen needs a loaded track. Without one, only a short message is
                    // shown.
                    if (MyApplication.getMediaPlayer().getCurrentTrack() == null) {
                        Boast.makeText(MainActivity.this, "No song loaded", Toast.LENGTH_SHORT).show();
                    } else {
                        mDrawerLayout.closeDrawer(mNavigationView);
                        // If a player screen is already current, it is popped first so the new one
                        // replaces it instead of stacking on top. goBack(false) skips the drawer
                        // check, so the drawer closing just above cannot absorb this pop.
                        if (sCurrentFragment instanceof PlayerTabsFragment)
                            goBack(false);
                        switchToPlayerTabsFragment(true);
                    }
                }
            });

            // Opens a chooser for a mail app with a prefilled recipient.
            mNavSuggestions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawer(mNavigationView);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("mailto:support@mail.example"));
                    startActivity(Intent.createChooser(intent, "Send Email"));


                }
            });

            mNavRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawer(mNavigationView);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ellarix.you.music"));
                    startActivity(browserIntent);
                }
            });

            mNavFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawer(mNavigationView);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                    startActivity(browserIntent);
                }
            });

            mNavDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
                    startActivity(browserIntent);
                }
            });

            mNavTextArtist = (TextView) findViewById(R.id.nav_artist);
            mNavTextTitle = (TextView) findViewById(R.id.nav_title);

            // Selection turns on marquee scrolling for long artist and title text, when the layout
            // asks for it.
            mNavTextArtist.setSelected(true);
            mNavTextTitle.setSelected(true);

            mProgressView = findViewById(R.id.progress_view);
            mProgressContainerView = findViewById(R.id.progress_container_view);
            // Consumes every touch so that taps on the bar never reach the views beneath it.
            // Seeking happens only through the drag band.
            mProgressContainerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            mDragView = findViewById(R.id.drag_view);
            mDragBandView = findViewById(R.id.drag_band_view);
            // Seeks in proportion to the finger's x position over the bar's width. For example, x
            // = 250 on a 1000-pixel bar seeks to 0.25. While the bar has zero width (not yet laid
            // out), the touch is not consumed and no seek happens.
            mDragBandView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean returnValue = false;
                    if (mProgressContainerView.getWidth() > 0) {
                        float xVal = event.getX();
                        float seekVal = xVal / mProgressContainerView.getWidth();
                        MyApplication.getMediaPlayer().seekTo(seekVal);

                        // On press, the parent is told not to intercept, so a horizontal drag is
                        // not taken over by a scrolling or drawer parent. The block is lifted
                        // again on release or cancel.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mDragBandView.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            mDragBandView.getParent().requestDisallowInterceptTouchEvent(false);
                        }

                        returnValue = true;
                    }
                    return returnValue;
                }
            });

            mPlayingModeButton = findViewById(R.id.playing_mode_button);
            mPrevButton = findViewById(R.id.prev_button);
            mPlayButton = findViewById(R.id.play_button);
            mNextButton = findViewById(R.id.next_button);
            mPlayerSettingsButton = findViewById(R.id.player_settings_button);

            mPlayButtonImage = (ImageView) findViewById(R.id.play_button_image);
            mPlayingModeImage = (ImageView) findViewById(R.id.playing_mode_image);

            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyApplication.getMediaPlayer().uiNextSong();
                    Boast.makeText(MainActivity.this, "Next", Toast.LENGTH_SHORT).show();
                }
            });

            mPrevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyApplication.getMediaPlayer().uiPreviousSong();
                    Boast.makeText(MainActivity.this, "Previous", Toast.LENGTH_SHORT).show();
                }
            });

            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button toggles between pause and resume, as onStateChanged shows it.
                    if (MyApplication.getMediaPlayer().getState() == ExtendedMediaPlayer.STATE_PLAYING) {
                        MyApplication.getMediaPlayer().uiPausePlayback();
                        Boast.makeText(MainActivity.this, "Pause", Toast.LENGTH_SHORT).show();
                    } else {
                        MyApplication.getMediaPlayer().uiResumePlayback();
                        Boast.makeText(MainActivity.this, "Play", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            mPlayerSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sCurrentFragment instanceof PlayerTabsFragment) {
                        MainActivity.this.goBack();
                        Boast.makeText(MainActivity.this, "Close player", Toast.LENGTH_SHORT).show();
                    } else {
                        MainActivity.this.switchToPlayerTabsFragment(true);
                        Boast.makeText(MainActivity.this, "Open player", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Shows the saved mode's icon before any click handling exists.
            playingModeUpdated();
            mPlayingModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, shuffle (2) becomes (2 + 1) % 3 = 0, which is normal. This
                    // requires the three mode constants to be 0, 1 and 2 in that order.
                    int playingModeNow = SettingsManager.getPlayingMode();
                    // Cycles through the three modes, normal -> repeat -> shuffle -> normal, and
                    // must stay in step with the three cases in playingModeUpdated.
                    playingModeNow = (playingModeNow + 1) % 3;
                    SettingsManager.setPlayingMode(playingModeNow);
                    playingModeUpdated();

                    if (playingModeNow == SettingsManager.PLAYING_MODE_NORMAL) {
                        Boast.makeText(MainActivity.this, "Play one by one", Toast.LENGTH_SHORT).show();
                    } else if (playingModeNow == SettingsManager.PLAYING_MODE_REPEAT) {
                        Boast.makeText(MainActivity.this, "Repeat one", Toast.LENGTH_SHORT).show();
                    }

                    if (playingModeNow == SettingsManager.PLAYING_MODE_SHUFFLE) {
                        Boast.makeText(MainActivity.this, "Shuffle", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            mTextTitle = (TextView) findViewById(R.id.text_title);
            mTextPosition = (TextView) findViewById(R.id.text_position);
            mTextDuration = (TextView) findViewById(R.id.text_duration);

            mTextTitle.setSelected(true);

            mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // The two string resource ids of 0 mean that no accessibility descriptions are
            // supplied for the drawer's open and closed states.
            mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
            };
            mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                // Runs on every slide step. The sound settings are hidden when the player screen
                // is past its first page. Otherwise the bars are reloaded from the saved settings,
                // and because setProgress calls onProgressChanged when the value changes, this can
                // reapply bass and treble to the equalizer.
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    if (sCurrentFragment instanceof PlayerTabsFragment && ((PlayerTabsFragment) sCurrentFragment).getFragmentIndex() > 0) {
                        mSoundSettings.setVisibility(View.GONE);
                    }else{
                        mSoundSettings.setVisibility(View.VISIBLE);
                        mBassBar.setProgress(SettingsManager.getBass());
                        mTrebleBar.setProgress(SettingsManager.getTreble());
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {

                }

                @Override
                public void onDrawerClosed(View drawerView) {

                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
            // The toggle is added as a second listener next to the one above, so both receive
            // drawer events. syncState then matches the icon to the drawer's current state.
            mDrawerLayout.addDrawerListener(mToggle);
            mToggle.syncState();

            // On a fresh start the activity is not resumed yet, so the tabs screen has to be
            // forced. After recreation, the restored top fragment is recorded instead of a new one
            // being created.
            if (savedInstanceState == null) {
                switchToTabsFragment(true);
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                handleFragmentShown((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container));
            }

            setOnSearchTermChangedListener(mSearchListener);

            // Registration pairs with the removal in onDestroy, so a destroyed activity stops
            // receiving player callbacks.
            MyApplication.getMediaPlayer().addOnMediaPlayerStateChangedListener(this);
            MyApplication.getMediaPlayer().triggerListener(this);

            // The progress bar starts hidden unless a track is already loaded. The same check is
            // repeated in onStateChanged and setPlaybackControlsVisible.
            if (MyApplication.getMediaPlayer().getCurrentTrack() != null && mPlaybackControlsVisible) {
                mProgressContainerView.setVisibility(View.VISIBLE);
            } else {
                mProgressContainerView.setVisibility(View.GONE);
            }

            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(MyApplication.get());


            // Look up the AdView as a resource and load a request.
            AdView adView = (AdView) findViewById(R.id.adView);
            // One plain request is used for both the banner and the interstitial.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            interstitial = new InterstitialAd(this);

            interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            interstitial.loadAd(adRequest);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    displayInterstitial();
                }
            });


            mSkinsRadioGroup=(RadioGroup)findViewById(R.id.skins_radio_group);

            int currentSkinID=SettingsManager.getSkinID();

            // Skin ids 0 to 3 match radio0 to radio3. Any other stored id leaves no button
            // checked. The check is set before the listener is attached, so it is not saved again.
            switch (currentSkinID){
                case 0: {
                    RadioButton currentSkinRadioButton = (RadioButton) mSkinsRadioGroup.findViewById(R.id.radio0);
                    currentSkinRadioButton.setChecked(true);
                    break;
                }
                case 1: {
                    RadioButton currentSkinRadioButton = (RadioButton) mSkinsRadioGroup.findViewById(R.id.radio1);
                    currentSkinRadioButton.setChecked(true);
                    break;
                }
                case 2: {
                    RadioButton currentSkinRadioButton = (RadioButton) mSkinsRadioGroup.findViewById(R.id.radio2);
                    currentSkinRadioButton.setChecked(true);
                    break;
                }
                case 3: {
                    RadioButton currentSkinRadioButton = (RadioButton) mSkinsRadioGroup.findViewById(R.id.radio3);
                    currentSkinRadioButton.setChecked(true);
                    break;
                }
            }

            // A new choice is saved first and then applied by updateSkin, which reads the colours
            // back through SkinManager.
            mSkinsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch(checkedId){
                        case R.id.radio0:
                            SettingsManager.setSkinID(0);
                            break;
                        case R.id.radio1:
                            SettingsManager.setSkinID(1);
                            break;
                        case R.id.radio2:
                            SettingsManager.setSkinID(2);
                            break;
                        case R.id.radio3:
                            SettingsManager.setSkinID(3);
                            break;
                    }

                    updateSkin();
                }
            });

            // Applies the saved skin once at startup, after all views exist.
            updateSkin();
        }

        public void displayInterstitial() {

        }

        /**
         * Any other stored mode leaves the icon unchanged.
         */
        private void playingModeUpdated() {
            switch (SettingsManager.getPlayingMode()) {
                case SettingsManager.PLAYING_MODE_NORMAL:
                    mPlayingModeImage.setImageResource(R.drawable.ic_playlist_play_white_36dp);
                    break;
                case SettingsManager.PLAYING_MODE_REPEAT:
                    mPlayingModeImage.setImageResource(R.drawable.ic_repeat_one_white_36dp);
                    break;
                case SettingsManager.PLAYING_MODE_SHUFFLE:
                    mPlayingModeImage.setImageResource(R.drawable.ic_shuffle_white_36dp);
                    break;
            }
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Clearing the search listener makes any later SearchView callbacks no-ops.
            MyApplication.getMediaPlayer().removeOnMediaPlayerStateChangedListener(this);
            setOnSearchTermChangedListener(null);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.action_bar_menu, menu);
            // The menu fields are filled here, and handleMenuChanges and
            // updateFacebookTwitterIconsVisibility return early until mPlaylistAddItem is set.
            // This covers fragments shown before the menu exists.
            mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();

            mPlaylistAddItem = menu.findItem(R.id.playlist_add);
            mFacebookShareItem = menu.findItem(R.id.share_facebook);
            mTwitterShareItem = menu.findItem(R.id.share_twitter);
            mSearchMenuItem = menu.findItem(R.id.search);

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // After forwarding, clearFocus drops focus from the field. Returning false
                    // leaves the SearchView's own submit handling in place.
                    if (mOnSearchTermChangedListener != null) {
                        mOnSearchTermChangedListener.onSearchTermSubmitted(query);
                    }
                    mSearchView.clearFocus();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke, including clearing the field, is forwarded. Returning false
                    // keeps the SearchView's default handling.
                    if (mOnSearchTermChangedListener != null) {
                        mOnSearchTermChangedListener.onSearchTermChanged(newText);
                    }
                    return false;
                }
            });

            MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Expanding starts a search and closes the drawer. Returning true lets the
                    // expansion happen.
                    if (mOnSearchTermChangedListener != null) {
                        mOnSearchTermChangedListener.onSearchStarted();
                        mDrawerLayout.closeDrawer(mNavigationView);
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // The stop event comes first, so mSearchPending is already false when the
                    // empty term arrives. That empty term then only clears mSearchString and does
                    // not run handleSearchTermChanged.
                    if (mOnSearchTermChangedListener != null) {
                        mOnSearchTermChangedListener.onSearchStopped();
                    }

                    if (mOnSearchTermChangedListener != null) {
                        mOnSearchTermChangedListener.onSearchTermChanged("");
                    }
                    return true;
                }
            });

            // The menu now exists, so the item visibility is applied for whichever fragment is
            // already current.
            handleMenuChanges();

            return super.onCreateOptionsMenu(menu);
        }

        @Override
        protected void onResume() {
            super.onResume();
            interstitial.show();
            // From here on, fragment changes that are not forced are allowed.
            mActivityResumed = true;
        }

        @Override
        protected void onPause() {
            super.onPause();
            mActivityResumed = false;
        }

        private void showFragment(BaseFragment fragment) {
            showFragment(fragment, false, false);
        }

        /**
         * Only acts while resumed or when forced. Otherwise the change is dropped, not queued.
         * withPop clears the whole back stack first, so the new fragment becomes the only entry
         * and Back from it finishes the activity. The commit is asynchronous, but sCurrentFragment
         * is updated straight away through handleFragmentShown.
         */
        private void showFragment(BaseFragment fragment, boolean forceShow, boolean withPop) {
            if (mActivityResumed || forceShow) {
                if (withPop) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.addToBackStack(fragment.getClass().toString())
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.container, fragment)
                        .commit();
                handleFragmentShown(fragment);
            }
        }

        public void switchToTabsFragment(boolean forceShow) {
            switchToTabsFragment(forceShow, 0);
        }

        /**
         * which selects the starting page. Tabs screens always reset the back stack, so they are
         * always the root.
         */
        public void switchToTabsFragment(boolean forceShow, int which) {
            TabsFragment fragment = new TabsFragment();
            Bundle params = new Bundle();
            params.putInt(TabsFragment.PAGE_PARAM, which);
            fragment.setArguments(params);
            showFragment(fragment, forceShow, true);
        }

        /**
         * A null searchQuery marks a genre list, and a non-null one marks search results. The
         * search handlers and handleTitleChanges tell the two apart by these arguments.
         */
        public void switchToTracksFragment(boolean forceShow, String genre, String genreName, String searchQuery) {
            TracksFragment fragment = new TracksFragment();
            Bundle params = new Bundle();
            params.putString(TracksFragment.GENRE_PARAM, genre);
            params.putString(TracksFragment.GENRE_NAME_PARAM, genreName);
            params.putString(TracksFragment.SEARCH_QUERY_PARAM, searchQuery);
            fragment.setArguments(params);
            showFragment(fragment, forceShow, false);
        }

        public void switchToPlayerTabsFragment(boolean checkPermissions) {
            switchToPlayerTabsFragment(0, checkPermissions);
        }

        /**
         * When checkPermissions is true and audio recording has not been granted, only a
         * permission request is made here. The player is then opened from
         * onRequestPermissionsResult. Otherwise the player fragment is shown at page which,
         * subject to the resumed check in showFragment.
         */
        public void switchToPlayerTabsFragment(int which, boolean checkPermissions) {
            if (checkPermissions) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Request code 100 must match the case handled in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            100);

                } else {

                    PlayerTabsFragment fragment = new PlayerTabsFragment();
                    Bundle params = new Bundle();
                    params.putInt(PlayerTabsFragment.PAGE_PARAM, which);
                    fragment.setArguments(params);
                    showFragment(fragment, false, false);
                }
            } else {

                PlayerTabsFragment fragment = new PlayerTabsFragment();
                Bundle params = new Bundle();
                params.putInt(PlayerTabsFragment.PAGE_PARAM, which);
                fragment.setArguments(params);
                showFragment(fragment, false, false);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String permissions[], int[] grantResults) {
            switch (requestCode) {
                case 100: {

                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    }
                    // The player is opened again with checkPermissions false, so this callback
                    // cannot lead to another request, whether or not the permission was granted.
                    // It is posted through MyApplication.executeOnUIThread.
                    MyApplication.executeOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            switchToPlayerTabsFragment(false);
                        }
                    });

                    return;
                }
            }
        }


        /**
         * Expands the search item only when it is collapsed, which starts the search flow.
         * setQuery then fills in the text without submitting, and that text reaches the search
         * listener as a change.
         */
        public void openSearchView(String searchString) {
            if (mSearchView.isIconified()) {
                mSearchMenuItem.expandActionView();
            }
            mSearchView.setQuery(searchString, false);
        }

        /**
         * A null or empty string only makes the search item available and does not expand it.
         */
        public void showSearchView(String searchString) {
            mSearchMenuItem.setVisible(true);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setEnabled(true);
            if (!TextUtils.isEmpty(searchString)) {
                openSearchView(searchString);
            }
        }

        /**
         * The listener is detached while collapsing, so collapsing here neither stops the search
         * nor sends an empty term. mSearchPending and mSearchString survive, and handleMenuChanges
         * can restore the search when a searchable screen returns.
         */
        public void hideSearchView() {
            mSearchMenuItem.setVisible(false);
            mSearchView.setVisibility(View.GONE);
            mSearchView.setEnabled(false);
            if (!mSearchView.isIconified()) {
                OnSearchTermChangedListener tmp = mOnSearchTermChangedListener;
                mOnSearchTermChangedListener = null;
                mSearchMenuItem.collapseActionView();
                mOnSearchTermChangedListener = tmp;
            }
        }

        /**
         * The search item is always hidden here, and showSearchView shows it again when needed.
         * hideSearch also collapses an open search view.
         */
        private void hideAllActionBarElements(boolean hideSearch) {
            mPlaylistAddItem.setVisible(false);
            mSearchMenuItem.setVisible(false);
            mFacebookShareItem.setVisible(false);
            mTwitterShareItem.setVisible(false);
            if (hideSearch) {
                hideSearchView();
            }
        }

        /**
         * Search is offered on every tabs page except page 2 and on every non-player screen. It is
         * removed on the playlist page and the player. The add-to-playlist item appears only on
         * the playlist page. A search that is still pending is reopened with its saved text.
         */
        public void handleMenuChanges() {
            if (sCurrentFragment == null || mPlaylistAddItem == null) {
                return;
            }

            boolean withSearch = false;
            if (sCurrentFragment instanceof TabsFragment) {
                if (((TabsFragment) sCurrentFragment).getFragmentIndex() != 2)
                    withSearch = true;
            } else if (!(sCurrentFragment instanceof PlayerTabsFragment)) {
                withSearch = true;
            }

            hideAllActionBarElements(!withSearch);

            if (sCurrentFragment instanceof TabsFragment && ((TabsFragment) sCurrentFragment).getFragmentIndex() == 2) {
                mPlaylistAddItem.setVisible(true);
            }


            updateFacebookTwitterIconsVisibility();


            if (withSearch) {
                if (mSearchPending) {
                    showSearchView(mSearchString);
                } else {
                    showSearchView(null);
                }
            }
        }

        /**
         * The share items are visible only on the player screen's first page. On every other
         * screen, they are hidden.
         */
        public void updateFacebookTwitterIconsVisibility() {
            if (sCurrentFragment == null || mPlaylistAddItem == null) {
                return;
            }

            mFacebookShareItem.setVisible(false);
            mTwitterShareItem.setVisible(false);

            if (sCurrentFragment instanceof PlayerTabsFragment &&
                    ((PlayerTabsFragment) sCurrentFragment).getFragmentIndex() == 0)
            {
                mFacebookShareItem.setVisible(true);
                mTwitterShareItem.setVisible(true);
            }
        }

        /**
         * The playlist page shows the current playlist's name, and a tracks list shows its genre
         * name, or "Search" when it has none. Other pages of the tabs screen and any other
         * fragment keep the default title.
         */
        public void handleTitleChanges() {
            if (sCurrentFragment == null) {
                return;
            }

            String title = "YouMusic";
            if (sCurrentFragment instanceof TabsFragment) {
                if (((TabsFragment) sCurrentFragment).getFragmentIndex() == 2) {
                    title = MyApplication.getPlaylistsDataProvider().getCurrentPlaylistName();
                }
            } else if (sCurrentFragment instanceof TracksFragment) {
                String genreName = sCurrentFragment.getArguments().getString(TracksFragment.GENRE_NAME_PARAM);
                if (genreName == null) {
                    title = "Search";
                } else {
                    title = genreName;
                }
            }

            getSupportActionBar().setTitle(title);
        }

        /**
         * The central update after any fragment change. The drawer indicator is shown only on tabs
         * screens, so other screens show the up arrow. The action bar and playback bar are shown
         * again for every screen except the player. Null is ignored, so sCurrentFragment keeps its
         * previous value.
         */
        public void handleFragmentShown(BaseFragment f) {
            if (f != null) {
                sCurrentFragment = f;

                if (f instanceof TabsFragment) {
                    mToggle.setDrawerIndicatorEnabled(true);
                } else {
                    mToggle.setDrawerIndicatorEnabled(false);
                }

                if (!(f instanceof PlayerTabsFragment)) {
                    getSupportActionBar().show();
                }

                if (!(f instanceof PlayerTabsFragment)) {
                    setPlaybackControlsVisible(true);
                }

                handleMenuChanges();
                handleTitleChanges();
            }
        }

        public boolean goBack() {
            return goBack(true);
        }

        /**
         * Returns true when Back was consumed, in this order: an open drawer closes (only when
         * setCurrentIfFound is true), a fragment that disallows Back swallows it, or an entry is
         * popped when more than one is stacked. With a single entry, or while not resumed, it
         * returns false.
         */
        public boolean goBack(boolean setCurrentIfFound) {
            boolean returnValue = false;
            if (mActivityResumed) {
                if (setCurrentIfFound && mDrawerLayout.isDrawerOpen(mNavigationView)) {
                    mDrawerLayout.closeDrawer(mNavigationView);
                    returnValue = true;
                } else if (sCurrentFragment != null && !sCurrentFragment.backAllowed()) {
                    returnValue = true;
                } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

                    // The fragment that the pop shows again in the container becomes current.
                    getSupportFragmentManager().popBackStackImmediate();
                    // The pop is immediate, so the container already holds the fragment that was
                    // underneath.
                    handleFragmentShown((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container));

                    if (setCurrentIfFound) {
                        mDrawerLayout.closeDrawer(mNavigationView);
                    }

                    returnValue = true;
                }
            }
            return returnValue;
        }

        @Override
        public void onBackPressed() {
            // Finishing only when goBack returns false means the last back-stack entry is never
            // popped, so the container is never left empty.
            if (!goBack()) {
                finish();
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The fragment listener sees every item, including ones the activity then handles
            // itself.
            if (mOnOptionsItemSelectedFragmentListener != null) {
                mOnOptionsItemSelectedFragmentListener.onOptionsItemSelectedFragment(item);
            }
            boolean returnValue = false;
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Home first tries to go back, then lets the toggle open the drawer on the
                    // root screen, and finally falls back to the default handling.
                    returnValue = goBack() || mToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
                    break;
                case R.id.share_facebook:
                case R.id.share_twitter: {
                    // Shares the current track's title and artist on that network's web share page.
                    Track track = MyApplication.getMediaPlayer().getCurrentTrack();
                    if (track != null) {
                        // Both parts are URL-encoded. For example, the title "Song A" by "Bob"
                        // becomes "Song%20A%20-%20Bob".
                        String text = Uri.encode(track.title + " - " + track.user.username);
                        String url = item.getItemId() == R.id.share_facebook
                                ? "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode("https://play.google.com/store/apps/details?id=ellarix.you.music") + "&quote=" + text
                                : "https://twitter.com/intent/tweet?text=" + text;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    // The item counts as handled even when no track is loaded and nothing is
                    // opened.
                    returnValue = true;
                    break;
                }
                default:
                    returnValue = super.onOptionsItemSelected(item);
                    break;
            }
            return returnValue;
        }

        @Override
        public void onStateChanged(Track currentTrack, int newState) {
            // The icon shows the action that a tap will take: pause while playing, play in every
            // other state.
            if (newState == ExtendedMediaPlayer.STATE_PLAYING) {
                mPlayButtonImage.setImageResource(R.drawable.ic_pause_white_48dp);
            } else {
                mPlayButtonImage.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            }
            // A null track leaves the last title and artist on screen. The progress bar visibility
            // below is then decided from the player's own current track.
            if (currentTrack != null) {
                mTextTitle.setText(currentTrack.title);
                mNavTextArtist.setText(currentTrack.user.username);
                mNavTextTitle.setText(currentTrack.title);
            }

            if (MyApplication.getMediaPlayer().getCurrentTrack() != null && mPlaybackControlsVisible) {
                mProgressContainerView.setVisibility(View.VISIBLE);
            } else {
                mProgressContainerView.setVisibility(View.GONE);
            }
        }

        /**
         * Stores the flag and applies it at once. The bar is shown only when a track is loaded and
         * the flag is true.
         */
        public void setPlaybackControlsVisible(boolean isVisible) {
            mPlaybackControlsVisible = isVisible;
            if (MyApplication.getMediaPlayer().getCurrentTrack() != null && mPlaybackControlsVisible) {
                mProgressContainerView.setVisibility(View.VISIBLE);
            } else {
                mProgressContainerView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPositionChanged(Track currentTrack, int currentPosition, int duration) {
            // Remaining time is prefixed with "-" while the position is before the end. At or past
            // the end, the value is shown without the prefix.
            String timeString = Utils.durationToString(currentPosition);
            String reverseTimeString = Utils.durationToString(duration - currentPosition);
            mTextPosition.setText(timeString);
            if (currentPosition < duration) {
                mTextDuration.setText("-" + reverseTimeString);
            } else {
                mTextDuration.setText(reverseTimeString);
            }
            // The filled width is proportional to the played share. For example, a position of 60
            // out of 240 on a 1000-pixel bar gives 250. The long product avoids int overflow for
            // large positions, and a duration of 0 or less gives 0 instead of dividing by zero.
            int width = duration <= 0 ? 0 : (int) (((long) currentPosition) * mProgressContainerView.getWidth() / duration);

            ViewGroup.LayoutParams lp = mProgressView.getLayoutParams();
            lp.width = width;
            mProgressView.setLayoutParams(lp);

            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mDragView.getLayoutParams();
            // The handle's left edge is placed 4dp before the end of the filled part, so it sits
            // across the progress edge.
            flp.leftMargin = width - (int) (Utils.dpToPx(4));
            mDragView.setLayoutParams(flp);
        }

        public void startPlayback(Track track) {
            MyApplication.getMediaPlayer().uiStartPlayback(track);
        }

        /**
         * setStatusBarColor exists only from API 21, so the status bar is recoloured only on those
         * versions. The drawer background and the current fragment are recoloured on every
         * version.
         */
        public void updateSkin(){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(SkinManager.getPrimaryColor(true));
                }

            mNavigationView.setBackgroundColor(SkinManager.getColor(0));

            if(sCurrentFragment!=null){
                sCurrentFragment.updateSkin();
            }

        }

        /**
         * Search events in the order the menu sends them: started on expand, then changes or
         * submissions while typing, then stopped followed by an empty change on collapse.
         */
        public interface OnSearchTermChangedListener {
            void onSearchTermChanged(String searchTerm);

            void onSearchTermSubmitted(String searchTerm);

            void onSearchStarted();

            void onSearchStopped();
        }

        /**
         * Receives each options item before MainActivity's own handling, through
         * onOptionsItemSelected.
         */
        public interface OnOptionsItemSelectedFragmentListener {
            void onOptionsItemSelectedFragment(MenuItem item);
        }

}
