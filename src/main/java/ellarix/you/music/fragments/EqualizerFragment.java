/*
 * Shows an audio equalizer screen and keeps its sliders, the shared Equalizer effect, the player
 * volume and SettingsManager in step. onCreateView builds one vertical slider per band reported by
 * the effect, restores either a stored preset ID or stored custom band levels, and wires every
 * control to the effect and the player. The bass and treble sliders share the first and last bands
 * with the band sliders, so each of those writes combines both values. The mIsCustomPreset flag
 * decides whether a slider change drops the saved preset, and onPause writes the current state
 * back to SettingsManager.
 */
package ellarix.you.music.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import ellarix.you.music.MyApplication;
import ellarix.you.music.R;
import ellarix.you.music.SettingsManager;
import ellarix.you.music.Utils;
import ellarix.you.music.views.RoundKnobButton;

public class EqualizerFragment extends BaseFragment
{
	private Equalizer mEqualizer;
	private short mBandsCount;
	private String[] mPresetNames;

	private CheckBox mEqualizerEnabledCheckbox;
	private Button mPresetButton;
	private LinearLayout mBarLayout;
	/**
	 * One inflated equalizer_bar view per band, indexed by band number; each holds a slider whose
	 * progress is the band level minus mLevelMin.
	 */
	private View[] mBars;
	private RoundKnobButton mVolumeKnob;
	private TextView mVolumeText;
	private SeekBar mBalanceBar;
	private VerticalSeekBar mBassBar;
	private VerticalSeekBar mTrebleBar;

	private short mLevelMin;
	private short mLevelMax;

	/**
	 * When false, the next slider change switches to a custom preset by clearing the stored preset
	 * values and ID; setPreset sets it true while it moves sliders so those changes do not count.
	 */
	private boolean mIsCustomPreset;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = mLayoutInflater.inflate(R.layout.equalizer_fragment, container, false);

		mBalanceBar = (SeekBar) rootView.findViewById(R.id.balance_bar);
		mBassBar = (VerticalSeekBar) rootView.findViewById(R.id.bass_bar);
		mTrebleBar = (VerticalSeekBar) rootView.findViewById(R.id.treble_bar);

		// All three sliders use a 0–100 range, read later as percentages.
		mBalanceBar.setMax(100);
		mBassBar.setMax(100);
		mTrebleBar.setMax(100);
		mBalanceBar.setProgress(SettingsManager.getBalance());
		mBassBar.setProgress(SettingsManager.getBass());
		mTrebleBar.setProgress(SettingsManager.getTreble());

		mBalanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The knob percentage and the balance progress are both scaled to 0–1 before being
				// passed to the player.
				MyApplication.getMediaPlayer().setVolume(mVolumeKnob.getRotorPercentage()/100.0f, progress/100.0f);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		mBassBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Slider progress is an offset from mLevelMin, so adding it back gives the band's
				// own level before the bass boost.
				int first = mLevelMin + (short) ((VerticalSeekBar)(mBars[0].findViewById(R.id.mySeekBar))).getProgress();

				// Bass pushes the first band toward the maximum level
				int val = (int) (first + (mLevelMax - first) * progress/100.0f);
				if(val>mLevelMax) {val = mLevelMax;}

				mEqualizer.setBandLevel((short) 0, (short) val);

				// The first user change after a named preset drops that preset: stored values are
				// emptied, the ID becomes -1 and the button shows the custom label.
				if(!mIsCustomPreset)
				{
					mIsCustomPreset = true;
					SettingsManager.setPresetValues(new int[0]);
					SettingsManager.setPresetID(-1);
					mPresetButton.setText("Custom preset");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		mTrebleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Same blend as bass, applied to the highest band index.
				int last = mLevelMin + (short) ((VerticalSeekBar)(mBars[mBandsCount - 1].findViewById(R.id.mySeekBar))).getProgress();

				// Treble pushes the last band toward the maximum level
				int val = (int) (last + (mLevelMax - last) * progress/100.0f);
				if(val>mLevelMax) {val = mLevelMax;}

				mEqualizer.setBandLevel((short) (mBandsCount - 1), (short) val);

				if(!mIsCustomPreset)
				{
					mIsCustomPreset = true;
					SettingsManager.setPresetValues(new int[0]);
					SettingsManager.setPresetID(-1);
					mPresetButton.setText("Custom preset");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		mVolumeText = (TextView) rootView.findViewById(R.id.volume_text);
		mVolumeKnob = (RoundKnobButton) rootView.findViewById(R.id.volume_knob);

		mBarLayout = (LinearLayout) rootView.findViewById(R.id.bars_layout);
		mEqualizerEnabledCheckbox = (CheckBox) rootView.findViewById(R.id.equalizer_enabled_checkbox);
		mEqualizerEnabledCheckbox.setChecked(SettingsManager.getEqualizer());
		mPresetButton = (Button) rootView.findViewById(R.id.preset_button);

		mEqualizer = MyApplication.getEqualizer();

		// The effect reports the band level range as a two-element array: index 0 is the minimum
		// and index 1 is the maximum.
		short[] range = mEqualizer.getBandLevelRange();
		mLevelMin = range[0];
		mLevelMax = range[1];

		mBandsCount = mEqualizer.getNumberOfBands();
		mBars = new View[mBandsCount];

		for (short i=0; i<mBandsCount; ++i)
		{
			mBars[i] = mLayoutInflater.inflate(R.layout.equalizer_bar, mBarLayout, false);

			// getCenterFreq returns milliHertz, so this gives Hz; 14000000 becomes 14000 Hz, and
			// then "14k" after integer division below.
			int freq = mEqualizer.getCenterFreq(i)/1000;
			String freqstr = "";
			if(freq<1000) {freqstr = ""+freq;}
			else
			{
				freq/=1000;
				freqstr = freq+"k";
			}

			((TextView) mBars[i].findViewById(R.id.value_text)).setText(freqstr);

			((VerticalSeekBar) mBars[i].findViewById(R.id.mySeekBar)).setMax(mLevelMax - mLevelMin);
			((VerticalSeekBar) mBars[i].findViewById(R.id.mySeekBar)).setProgress((mLevelMax-mLevelMin)/2);

			// Copied into a final local so the listener keeps its own band index.
			final short bandId = i;
			((VerticalSeekBar) mBars[i].findViewById(R.id.mySeekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The bass or treble boost is mixed in here as well, so moving a band slider
					// keeps the boost that is already set for the outer bands.
					int val = (short) (mLevelMin + progress);

					// The outer bands also take the bass and treble boost into account
					if(bandId==0)
					{
						val = (int) (val + (mLevelMax - val) * mBassBar.getProgress()/100.0f);
					} else if(bandId==(mBandsCount - 1))
					{
						val = (int) (val + (mLevelMax - val) * mTrebleBar.getProgress()/100.0f);
					}

					if(val>mLevelMax) {val = mLevelMax;}

					mEqualizer.setBandLevel(bandId, (short) val);

					if(!mIsCustomPreset)
					{
						mIsCustomPreset = true;
						SettingsManager.setPresetValues(new int[0]);
						SettingsManager.setPresetID(-1);
						mPresetButton.setText("Custom preset");
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

			mBarLayout.addView(mBars[i]);
		}

		mPresetNames = new String[mEqualizer.getNumberOfPresets()];
		for(int i=0; i<mEqualizer.getNumberOfPresets(); ++i)
		{
			mPresetNames[i] = mEqualizer.getPresetName((short) i);
		}

		int presetID = SettingsManager.getPresetID();
		// A preset ID of -1 or below means a custom preset; the stored values are absolute levels,
		// so subtracting mLevelMin turns them back into slider progress. An empty array leaves
		// every slider at the middle.
		if(presetID > -1)
		{
			setPreset(presetID);
			mIsCustomPreset = false;
		} else
		{
			mPresetButton.setText("Custom preset");
			mIsCustomPreset = true;

			int[] values = SettingsManager.getPresetValues();
			for (int i=0; i<values.length; ++i)
			{
				((VerticalSeekBar) mBars[i].findViewById(R.id.mySeekBar)).setProgress(values[i] - mLevelMin);
			}
		}

		mVolumeKnob.init(mMainActivity, R.drawable.stator, R.drawable.rotoron, R.drawable.rotoroff, (int) Utils.dpToPx(160), (int) Utils.dpToPx(160));
		mVolumeKnob.setOnChangedListener(new RoundKnobButton.RoundKnobButtonListener()
		{
			@Override
			public void onRotate(int percentage)
			{
				mVolumeText.setText(percentage + "%");

				if(SettingsManager.getEqualizer())
				{
					// Volume only reaches the player while the equalizer setting is on.
					MyApplication.getMediaPlayer().setVolume(percentage/100.0f, mBalanceBar.getProgress()/100.0f);
				}
			}
		});
		mVolumeKnob.setRotorPercentage(SettingsManager.getVolume());
		mVolumeText.setText(SettingsManager.getVolume() + "%");

		mEqualizerEnabledCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsManager.setEqualizer(isChecked);

				if(!isChecked)
				{
					// Turning the equalizer off resets volume, balance, bass, treble and the
					// preset, both in SettingsManager and on the controls.
					MyApplication.getMediaPlayer().setVolume(1.0f, 0.5f);

					SettingsManager.setVolume(100);
					SettingsManager.setBalance(50);
					SettingsManager.setBass(0);
					SettingsManager.setTreble(0);
					SettingsManager.setPresetID(-1);

					mVolumeKnob.setRotorPercentage(100);
					mBalanceBar.setProgress(50);
					mBassBar.setProgress(0);
					mTrebleBar.setProgress(0);

					for (int c=0; c<mBandsCount; ++c)
					{
						((VerticalSeekBar) mBars[c].findViewById(R.id.mySeekBar)).setProgress(0);
						((VerticalSeekBar) mBars[c].findViewById(R.id.mySeekBar)).setProgress((mLevelMax - mLevelMin)/2);
					}

					// Stores the reset midpoint levels as absolute values, so the next start
					// restores them as a custom preset.
					int[] values = new int[mBandsCount];
					for(int c=0; c<mBandsCount; ++c)
					{
						values[c] = ((VerticalSeekBar) mBars[c].findViewById(R.id.mySeekBar)).getProgress()+mLevelMin;
					}
					SettingsManager.setPresetValues(values);
				}else
				{
					// Turning it on saves the current knob and balance and applies them to the
					// player.
					SettingsManager.setVolume(mVolumeKnob.getRotorPercentage());
					SettingsManager.setBalance(mBalanceBar.getProgress());
					MyApplication.getMediaPlayer().setVolume(SettingsManager.getVolume()/100.0f, SettingsManager.getBalance()/100.0f);
				}

				mEqualizer.setEnabled(isChecked);
			}
		});

		mPresetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showPresetsDialog();
			}
		});

		return(rootView);
	}

	/**
	 * Reloads the enabled flag, bass and treble from SettingsManager when they differ from the
	 * controls; a change fires the usual listeners.
	 */
	public void update()
	{
		if(SettingsManager.getEqualizer() != mEqualizerEnabledCheckbox.isChecked())
		{
			mEqualizerEnabledCheckbox.setChecked(SettingsManager.getEqualizer());
		}

		if(mBassBar.getProgress()!=SettingsManager.getBass())
		{
			mBassBar.setProgress(SettingsManager.getBass());
		}

		if(mTrebleBar.getProgress()!=SettingsManager.getTreble())
		{
			mTrebleBar.setProgress(SettingsManager.getTreble());
		}
	}

	private void showPresetsDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(mMainActivity);
		b.setItems(mPresetNames, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				setPreset(which);
			}
		});
		b.setTitle("Presets");
		b.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		final AlertDialog dialog = b.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface arg0)
			{
				// Colours the Cancel button after the dialog is shown, because getButton only
				// returns the button once the dialog exists.
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF3D7B8A);
			}
		});
		dialog.show();
	}

	/**
	 * Applies preset number id, reads back the band levels it set, and moves the sliders to match.
	 * It stores only the ID and resets bass and treble to 0.
	 */
	private void setPreset(int id)
	{
		// Set true so the slider listeners fired below do not clear the preset ID being stored.
		mIsCustomPreset = true;
		mPresetButton.setText(mPresetNames[id]);
		mEqualizer.usePreset((short) id);
		short[] vals = new short[mBandsCount];
		for(short ii=0; ii<mBandsCount; ++ii)
		{
			vals[ii] = mEqualizer.getBandLevel(ii);
		}

		for (short i=0; i<mBandsCount; ++i)
		{
			short val = vals[i];
			((VerticalSeekBar) mBars[i].findViewById(R.id.mySeekBar)).setProgress(val-mLevelMin);
		}

		SettingsManager.setPresetValues(new int[0]);
		SettingsManager.setPresetID(id);
		SettingsManager.setBass(0);
		SettingsManager.setTreble(0);

		mBassBar.setProgress(0);
		mTrebleBar.setProgress(0);

		mIsCustomPreset = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause()
	{

		// Only custom presets store per-band levels; a named preset is restored from its ID alone.
		if(mIsCustomPreset)
		{
			int[] values = new int[mBandsCount];
			for(int i=0; i<mBandsCount; ++i)
			{
				values[i] = ((VerticalSeekBar) mBars[i].findViewById(R.id.mySeekBar)).getProgress()+mLevelMin;
			}
			SettingsManager.setPresetValues(values);
		}
		SettingsManager.setVolume(mVolumeKnob.getRotorPercentage());
		SettingsManager.setBalance(mBalanceBar.getProgress());
		SettingsManager.setBass(mBassBar.getProgress());
		SettingsManager.setTreble(mTrebleBar.getProgress());
		super.onPause();
	}
}
