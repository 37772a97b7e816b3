/*
 * Checks app rules one at a time against the real settings, formatting, player and knob code, with
 * the shared set-up coming from AppTest. The preset test stores values and reads them back after
 * AppHost.clearStatics. The playlist test fills the playlists provider before it sets an id. The
 * equalizer test saves its settings before it builds the player whose equalizer it then inspects.
 * The knob test gives a laid-out knob a chain of touches and checks the percentage after each leg.
 */
package ellarix.you.music;

import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ellarix.you.music.model.Playlist;
import ellarix.you.music.views.RoundKnobButton;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class RulesTest extends AppTest {

    @Test
    public void presetValuesAreKeptAsTheyWereGiven() throws Exception {
        SettingsManager.setPresetValues(new int[]{3, -2, 0});
        AppHost.clearStatics();
        assertArrayEquals(new int[]{3, -2, 0}, SettingsManager.getPresetValues());
        // An empty array must come back empty as well, not be replaced by some other array.
        SettingsManager.setPresetValues(new int[0]);
        AppHost.clearStatics();
        assertArrayEquals(new int[0], SettingsManager.getPresetValues());
    }

    @Test
    public void unknownPlaylistIdFallsBackToTheFirstPlaylist() {
        Playlist first = new Playlist();
        first.id = 7L;
        Playlist second = new Playlist();
        second.id = 9L;
        MyApplication.getPlaylistsDataProvider().setData(Arrays.asList(first, second));
        // Id 9 belongs to the second playlist, so it is kept; 42 matches neither 7 nor 9, so the
        // getter falls back to the first playlist in the provider's list, id 7.
        SettingsManager.setPlaylistID(9L);
        assertEquals(9L, SettingsManager.getPlaylistID().longValue());
        SettingsManager.setPlaylistID(42L);
        assertEquals(7L, SettingsManager.getPlaylistID().longValue());
    }

    @Test
    public void durationsShowHoursOnlyWhenThereAreAny() {
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so three fields are shown; 65000 ms is 65
        // s, which is 1 min 5 s with no hours, so the hour field is dropped.
        assertEquals("01:02:05", Utils.durationToString(3725000));
        assertEquals("01:05", Utils.durationToString(65000));
    }

    @Test
    public void savedTrebleReachesTheLastBandWhenThePlayerIsCreated() {
        SettingsManager.setPresetID(-1);
        SettingsManager.setPresetValues(new int[]{0, 0, 0, 0, 0});
        SettingsManager.setBass(0);
        SettingsManager.setTreble(50);
        ExtendedMediaPlayer player = new ExtendedMediaPlayer();
        // Index 1 of the band level range is its upper end; treble 50 is expected to put the last
        // of the five bands at half of it, while band 0 stays at its saved 0.
        short max = player.getEqualizer().getBandLevelRange()[1];
        assertEquals(0, player.getEqualizer().getBandLevel((short) 0));
        assertEquals(max / 2, player.getEqualizer().getBandLevel((short) 4));
    }

    private static void touch(RoundKnobButton knob, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position vary
        // between calls.
        knob.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void knobStopsAtItsEndsAndTurnsBackAtOnce() {
        RoundKnobButton knob = new RoundKnobButton(RuntimeEnvironment.getApplication());
        knob.init(RuntimeEnvironment.getApplication(), R.drawable.stator, R.drawable.rotoron, R.drawable.rotoroff, 160, 160);
        new android.widget.FrameLayout(RuntimeEnvironment.getApplication()).addView(knob);
        // On a 160 by 160 knob the centre is (80, 80), so (80, 0) is the top, (160, 80) the right
        // and (80, 160) the bottom.
        knob.setRotorPercentage(50);
        // from the top clockwise: right (+90), bottom right (+135), bottom (+180, past the end)
        touch(knob, MotionEvent.ACTION_DOWN, 80, 0);
        touch(knob, MotionEvent.ACTION_MOVE, 160, 80);
        // A quarter turn moves 50 to 80, which is 30 points per 90 degrees, or one point per 3
        // degrees.
        assertEquals(80, knob.getRotorPercentage());
        touch(knob, MotionEvent.ACTION_MOVE, 160, 160);
        touch(knob, MotionEvent.ACTION_MOVE, 80, 160);
        // At that scale the bottom, 180 degrees round, would give 50 + 60 = 110; the percentage
        // stops at 100.
        assertEquals(100, knob.getRotorPercentage());
        touch(knob, MotionEvent.ACTION_MOVE, 160, 160);
        // Going back 45 degrees gives 100 - 15 = 85, counted from the end that was reached, not
        // from the 110 the finger passed.
        assertEquals(85, knob.getRotorPercentage());
        // and anticlockwise past the other end
        touch(knob, MotionEvent.ACTION_MOVE, 80, 0);
        touch(knob, MotionEvent.ACTION_MOVE, 0, 80);
        touch(knob, MotionEvent.ACTION_MOVE, 0, 160);
        touch(knob, MotionEvent.ACTION_MOVE, 80, 160);
        // From bottom right back to the top is 135 degrees, so 85 - 45 = 40; then top round by the
        // left to the bottom is 180 more, so 40 - 60 = -20, which stops at 0.
        assertEquals(0, knob.getRotorPercentage());
    }
}
