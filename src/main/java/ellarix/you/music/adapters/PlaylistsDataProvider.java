/*
 * Keeps the in-memory list of playlists, finds the current one by the id stored in settings, and
 * mirrors adds and removals to the database through background DBTask jobs. Both setData and
 * removePlaylist add a default playlist with id -1 whenever the list would otherwise be empty.
 */
package ellarix.you.music.adapters;

import ellarix.you.music.DBTask;
import ellarix.you.music.SettingsManager;
import ellarix.you.music.model.Playlist;

import java.util.LinkedList;
import java.util.List;

public class PlaylistsDataProvider {
    private List<Playlist> mData;

    // constructor
    public PlaylistsDataProvider() {
        mData = new LinkedList<>();
    }

    /**
     * Linear search by id value; returns null when the stored id matches no playlist in the list.
     */
    public Playlist getCurrentPlaylist(){
        Long id = SettingsManager.getPlaylistID();

        for(int i=0; i<mData.size(); i++){
            if(mData.get(i).id.longValue() == id.longValue()){
                return mData.get(i);
            }
        }

        return null;
    }

    public String getCurrentPlaylistName(){
        Playlist playlist = getCurrentPlaylist();
        // Falls back to an empty name when there is no current playlist.
        return (playlist != null) ? playlist.name : "";
    }

    public void setData(List<Playlist> data) {
        mData.clear();
        mData.addAll(data);

        // Loading an empty list creates and saves the default playlist.
        if(mData.size() == 0){
            addPlaylist(getDefaultPlaylist());
        }
    }

    private Playlist getDefaultPlaylist(){
        Playlist playlist = new Playlist();
        playlist.name = "Playlist";
        playlist.id = -1L;
        playlist.song_count = 0L;

        return playlist;
    }

    public void addPlaylist(final Playlist playlist){
        // The playlist is visible in memory at once, while the database write happens in the
        // background.
        mData.add(playlist);

        new DBTask() {
            @Override
            public void getData() {
                playlist.persist();
            }

            @Override
            public void onDataReceived() { }

        }.execute();
    }

    public void removePlaylist(final Playlist playlist){
        boolean found = false;
        int position = 0;

        for(int i = 0; i<mData.size(); i++){
            // Matches by id value, so a different instance with the same id is found.
            if(playlist.id.longValue() == mData.get(i).id.longValue()){
                found = true;
                position = i;
                break;
            }
        }

        if(found){
            mData.remove(position);

            new DBTask() {
                @Override
                public void getData() {
                    playlist.delete();
                }

                @Override
                public void onDataReceived() { }

            }.execute();

            // Removing the last playlist replaces it with a new default one.
            if(mData.size() == 0){
                addPlaylist(getDefaultPlaylist());
            }
        }
    }

    public int getCount() {
        return mData.size();
    }

    public Playlist getItem(int index) {
        // Checks the bounds itself so the exception message names the bad index.
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return mData.get(index);
    }
}
