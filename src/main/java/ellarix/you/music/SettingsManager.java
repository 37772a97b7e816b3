/*
 * Keeps user settings in one private SharedPreferences file, with each value cached in a static
 * field. Each getter loads its field from preferences on first use, falling back to a fixed
 * default. Each setter updates the cache and commits synchronously. The preferences are reached
 * through MyApplication.get(), and getPlaylistID also reads the playlists provider, so both need
 * MyApplication.onCreate to have set them up. Preset values are stored as comma-joined text and
 * the track as Gson JSON.
 */
package ellarix.you.music;

import android.content.Context;
import android.content.SharedPreferences;

import ellarix.you.music.adapters.PlaylistsDataProvider;
import ellarix.you.music.model.Track;

public class SettingsManager {

    private static final String SETTINGS_FILE = "SETTINGS_FILE";

    private static final String SETTING_PLAYLIST_ID = "SETTING_PLAYLIST_ID";
    private static final String SETTING_PLAYING_MODE = "SETTING_PLAYING_MODE";
    private static final String SETTING_WIFI_ONLY = "SETTING_WIFI_ONLY";
    private static final String SETTING_EQUALIZER = "SETTING_EQUALIZER";
    private static final String SETTING_PRESET_ID = "SETTING_PRESET_ID";
    private static final String SETTING_SKIN_ID = "SETTING_SKIN_ID";
    private static final String SETTING_PRESET_VALUES = "SETTING_PRESET_VALUES";
    private static final String SETTING_TRACK = "SETTING_TRACK";
    private static final String SETTING_VOLUME = "SETTING_VOLUME";
    private static final String SETTING_BALANCE = "SETTING_BALANCE";
    private static final String SETTING_BASS = "SETTING_BASS";
    private static final String SETTING_TREBLE = "SETTING_TREBLE";

    public static final int PLAYING_MODE_NORMAL = 0;
    public static final int PLAYING_MODE_REPEAT = 1;
    public static final int PLAYING_MODE_SHUFFLE = 2;

    private static Long sPlaylistID;
    private static Integer sPlayingMode;
    private static Boolean sWifiOnly;
    private static Integer sPresetID;
    private static Integer sSkinID;
    private static Boolean sEqualizer;
    private static String sPresetValues;
    private static Track sTrack;
    private static Integer sVolume;
    private static Integer sBalance;
    private static Integer sBass;
    private static Integer sTreble;

    private static SharedPreferences sSharedPreferences = null;

    private static SharedPreferences getSharedPreferences() {
        // Created lazily so nothing touches the Context before the application instance exists.
        if (sSharedPreferences == null) sSharedPreferences = MyApplication.get().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        return sSharedPreferences;
    }

    private static SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferences().edit();
    }

    public static void setPlaylistID(Long id) {
        sPlaylistID = id;
        // commit writes synchronously on the calling thread; a null id throws NullPointerException
        // when it is unboxed for putLong.
        getSharedPreferencesEditor().putLong(SETTING_PLAYLIST_ID, id).commit();
    }

    public static Long getPlaylistID() {
        // -1 marks "never saved" and only passes the check below if a playlist really has that ID.
        if (sPlaylistID == null) sPlaylistID = getSharedPreferences().getLong(SETTING_PLAYLIST_ID, -1);

        boolean validID = false;
        if (sPlaylistID != null) {
            PlaylistsDataProvider playlistsDataProvider = MyApplication.getPlaylistsDataProvider();
            for (int i = 0; i < playlistsDataProvider.getCount(); i++) {
                // longValue is compared because == on two Long objects compares references, not
                // values.
                if (playlistsDataProvider.getItem(i).id.longValue() == sPlaylistID.longValue()) {
                    validID = true;
                }
            }
        }

        // setPlaylistID updates the cache too, so the next call sees the fallback ID; with no
        // playlists it stores 1 again on each call.
        if (!validID) {
            // fall back to the first known playlist, or to ID 1 if there is none
            PlaylistsDataProvider playlistsDataProvider = MyApplication.getPlaylistsDataProvider();
            if (playlistsDataProvider.getCount() > 0) {
                setPlaylistID(playlistsDataProvider.getItem(0).id);
            }else {
                setPlaylistID(1L);
            }
        }

        return sPlaylistID;
    }

    public static void setPlayingMode(Integer playingMode) {
        sPlayingMode = playingMode;
        getSharedPreferencesEditor().putInt(SETTING_PLAYING_MODE, playingMode).commit();
    }

    public static Integer getPlayingMode() {
        // Defaults to PLAYING_MODE_NORMAL (0); the known modes are 0 to 2.
        if (sPlayingMode == null) sPlayingMode = getSharedPreferences().getInt(SETTING_PLAYING_MODE, PLAYING_MODE_NORMAL);
        return sPlayingMode;
    }

    public static void setWifiOnly(Boolean wifiOnly) {
        sWifiOnly = wifiOnly;
        getSharedPreferencesEditor().putBoolean(SETTING_WIFI_ONLY, wifiOnly).commit();
    }

    public static Boolean getWifiOnly() {
        if (sWifiOnly == null) sWifiOnly = getSharedPreferences().getBoolean(SETTING_WIFI_ONLY, false);
        return sWifiOnly;
    }

    public static void setEqualizer(Boolean equalizer) {
        sEqualizer = equalizer;
        getSharedPreferencesEditor().putBoolean(SETTING_EQUALIZER, equalizer).commit();
    }

    public static Boolean getEqualizer() {
        if (sEqualizer == null) sEqualizer = getSharedPreferences().getBoolean(SETTING_EQUALIZER, false);
        return sEqualizer;
    }


    public static void setPresetID(Integer id) {
        sPresetID = id;
        getSharedPreferencesEditor().putInt(SETTING_PRESET_ID, id).commit();
    }

    public static Integer getPresetID() {
        // -1 is returned when no preset was ever chosen.
        if (sPresetID == null) sPresetID = getSharedPreferences().getInt(SETTING_PRESET_ID, -1);
        return sPresetID;
    }

    public static void setSkinID(Integer id) {
        sSkinID = id;
        getSharedPreferencesEditor().putInt(SETTING_SKIN_ID, id).commit();
    }

    public static Integer getSkinID() {
        // Defaults to skin 0; SkinManager handles IDs 0 to 3.
        if (sSkinID == null) sSkinID = getSharedPreferences().getInt(SETTING_SKIN_ID, 0);
        return sSkinID;
    }

    /**
     * Joins values with commas and no trailing comma, for example {3, -2, 0} becomes "3,-2,0"; an
     * empty array becomes "".
     */
    public static void setPresetValues(int[] presetValues) {
        String s = "";
        for (int i = 0; i < presetValues.length; i++) {
            s += presetValues[i];
            if (i < presetValues.length - 1) s += ",";
        }

        sPresetValues = s;
        getSharedPreferencesEditor().putString(SETTING_PRESET_VALUES, s).commit();
    }

    public static int[] getPresetValues() {
        int[] out;
        if (sPresetValues == null) sPresetValues = getSharedPreferences().getString(SETTING_PRESET_VALUES, "");

        // Needed because "".split(",") yields one empty string, which parseInt would reject.
        if (sPresetValues.length() == 0) {
            out = new int[0];
        }else {
            String[] numbers = sPresetValues.split(",");
            out = new int[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                // Reverses setPresetValues, for example "3,-2,0" gives {3, -2, 0}.
                out[i] = Integer.parseInt(numbers[i]);
            }
        }

        return out;
    }

    public static void setVolume(Integer volume) {
        sVolume = volume;
        getSharedPreferencesEditor().putInt(SETTING_VOLUME, volume).commit();
    }

    public static Integer getVolume() {
        // Defaults are volume 100, balance 50, bass 0 and treble 0.
        if (sVolume == null) sVolume =  getSharedPreferences().getInt(SETTING_VOLUME, 100);
        return sVolume;
    }

    public static void setBalance(Integer balance) {
        sBalance = balance;
        getSharedPreferencesEditor().putInt(SETTING_BALANCE, balance).commit();
    }

    public static Integer getBalance() {
        if (sBalance == null) sBalance =  getSharedPreferences().getInt(SETTING_BALANCE, 50);
        return sBalance;
    }

    public static void setBass(Integer bass) {
        sBass = bass;
        getSharedPreferencesEditor().putInt(SETTING_BASS, bass).commit();
    }

    public static Integer getBass() {
        if (sBass == null) sBass =  getSharedPreferences().getInt(SETTING_BASS, 0);
        return sBass;
    }

    public static void setTreble(Integer treble) {
        sTreble = treble;
        getSharedPreferencesEditor().putInt(SETTING_TREBLE, treble).commit();
    }

    public static Integer getTreble() {
        if (sTreble == null) sTreble =  getSharedPreferences().getInt(SETTING_TREBLE, 0);
        return sTreble;
    }


    public static void setTrack(Track track) {
        sTrack = track;
        // Only @Expose fields reach storage, while the cache keeps the full object, so after a
        // restart getTrack returns a Track holding only those fields.
        String text = MyApplication.getGson().toJson(track);
        getSharedPreferencesEditor().putString(SETTING_TRACK, text).commit();
    }

    public static Track getTrack() {
        if (sTrack == null){
            // Stays null when no track was ever saved, so getTrack returns null then.
            String text =  getSharedPreferences().getString(SETTING_TRACK, null);
            if (text != null) {
                sTrack = MyApplication.getGson().fromJson(text, Track.class);
            }
        }
        return sTrack;
    }

}
