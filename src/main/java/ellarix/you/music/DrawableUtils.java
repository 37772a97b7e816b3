package ellarix.you.music;

import android.graphics.drawable.Drawable;
import android.util.StateSet;

public class DrawableUtils {

    /**
     * Drops any pressed or focused state; a null drawable is left alone.
     */
    public static void clearState(Drawable drawable) {
        if (drawable != null) {
            drawable.setState(StateSet.NOTHING);
        }
    }
}
