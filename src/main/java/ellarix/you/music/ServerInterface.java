package ellarix.you.music;

import android.net.Uri;

import ellarix.you.music.model.Tracks;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the tracks web API. The base address is the system property API_URL_PROPERTY, so that
 * a run can point the app at another server; it defaults to the real service.
 */
public class ServerInterface {

    /**
     * The app's client id, sent with every request. A placeholder: the app's own id goes here.
     */
    public static final String CLIENT_ID = "CLIENT_ID";

    public static final String API_URL_PROPERTY = "ellarix.you.music.api_url";
    private static final String DEFAULT_API_URL = "https://api.soundcloud.com";

    private static final int PAGE_SIZE = 10;
    private static final int TIMEOUT_MS = 15000;

    /**
     * The first page of tracks for a genre code, a search query or both; with both null, the
     * newest tracks. Null on any network or HTTP failure.
     */
    public static Tracks getTracks(String genre, String searchQuery) {
        Uri.Builder builder = Uri.parse(System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL)).buildUpon()
                .appendPath("tracks")
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("limit", String.valueOf(PAGE_SIZE))
                .appendQueryParameter("linked_partitioning", "1");
        if (genre != null) {
            builder.appendQueryParameter("genres", genre);
        }
        if (searchQuery != null) {
            builder.appendQueryParameter("q", searchQuery);
        }
        return getTracks(builder.build().toString());
    }

    /**
     * The page at a next_href link. Null on any network or HTTP failure.
     */
    public static Tracks getTracks(String nextHref) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(nextHref).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                return MyApplication.getGson().fromJson(reader, Tracks.class);
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
