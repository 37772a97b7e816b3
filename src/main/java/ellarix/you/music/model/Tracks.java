/*
 * Gson container for one page of tracks plus its next_href link.
 */
package ellarix.you.music.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Tracks {

    @Expose
    public String next_href;

    @Expose
    public ArrayList<Track> collection;
}
