package ellarix.you.music;

import android.content.Context;
import android.widget.Toast;

/**
 * A toast that cancels the one still showing from an earlier call before it shows, so quick taps
 * don't queue messages.
 */
public class Boast {

    private static Toast sShowing;

    private final Toast mToast;

    private Boast(Toast toast) {
        mToast = toast;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    public void show() {
        if (sShowing != null) {
            sShowing.cancel();
        }
        sShowing = mToast;
        mToast.show();
    }
}
