/*
 * Turns the saved skin ID (0 to 3) into colors and resource IDs. getColor picks a string array for
 * the skin and parses the entry at the given index. getPrimaryColor parses the skin's primary
 * color string and can darken it. getSkinArrayResourceID returns the array resource ID itself.
 */
package ellarix.you.music;

import android.graphics.Color;

public class SkinManager {

    public static int getColor(int index) {
        int skin = SettingsManager.getSkinID();
        // For a skin ID outside 0 to 3 the array stays empty, so colors[index] throws.
        String[] colors = new String[0];

        switch (skin) {
            case 0:
                colors = MyApplication.get().getResources().getStringArray(R.array.skin_0);
                break;
            case 1:
                colors = MyApplication.get().getResources().getStringArray(R.array.skin_1);
                break;
            case 2:
                colors = MyApplication.get().getResources().getStringArray(R.array.skin_2);
                break;
            case 3:
                colors = MyApplication.get().getResources().getStringArray(R.array.skin_3);
                break;
        }

        return Color.parseColor(colors[index]);
    }

    public static int getPrimaryColor(boolean darken) {
        int skin = SettingsManager.getSkinID();
        // An unknown skin leaves "0", which Color.parseColor does not accept and rejects with
        // IllegalArgumentException.
        String s = "0";
        switch (skin) {
            case 0:
                s = MyApplication.get().getString(R.string.skin_0_primary);
                break;
            case 1:
                s = MyApplication.get().getString(R.string.skin_1_primary);
                break;
            case 2:
                s = MyApplication.get().getString(R.string.skin_2_primary);
                break;
            case 3:
                s = MyApplication.get().getString(R.string.skin_3_primary);
                break;
        }

        int c = Color.parseColor(s);

        // Lowers each channel by 20 and clamps it at 0, for example (30, 100, 10) becomes (10, 80,
        // 0); Color.rgb makes the result fully opaque.
        if (darken) {
            int red = Color.red(c);
            int green = Color.green(c);
            int blue = Color.blue(c);

            red -= 20;
            if (red < 0) red = 0;
            green -= 20;
            if (green < 0) green = 0;
            blue -= 20;
            if (blue < 0) blue = 0;

            c = Color.rgb(red, green, blue);
        }

        return c;
    }

    public static int getSkinArrayResourceID(){
        int skin = SettingsManager.getSkinID();

        // For a skin ID outside 0 to 3 the ID itself is returned unchanged, not a resource ID.
        switch (skin) {
            case 0:
                skin = R.array.skin_0;
                break;
            case 1:
                skin = R.array.skin_1;
                break;
            case 2:
                skin = R.array.skin_2;
                break;
            case 3:
                skin = R.array.skin_3;
                break;
        }
        return skin;
    }

}
