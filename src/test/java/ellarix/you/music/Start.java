package ellarix.you.music;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start here, where Robolectric stands for Android: the host's part (the stand-in
 * tracks API and the streams' media infos), then MyApplication and MainActivity as a device would
 * start them; it prints what the first screen shows and ends. Run it with the README's start
 * command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEqualizer.class)
public class Start {

    @Test
    public void start() throws Exception {
        final AppCompatActivity activity = AppHost.startApp();
        AppHost.waitFor(() -> activity.findViewById(R.id.genres_grid_view) != null
                && ((GridView) activity.findViewById(R.id.genres_grid_view)).getChildCount() > 0);
        GridView genres = activity.findViewById(R.id.genres_grid_view);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Tabs: " + texts(activity.findViewById(R.id.tabs)));
        System.out.println("Genres:");
        for (int i = 0; i < genres.getChildCount(); i++) {
            System.out.println("  " + ((TextView) genres.getChildAt(i).findViewById(R.id.genre_name)).getText());
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
