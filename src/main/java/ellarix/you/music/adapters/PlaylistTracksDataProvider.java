/*
 * Holds the ordered in-memory tracks of the current playlist and mirrors every change to the
 * database through background DBTask jobs. Each mutation updates the list first and then schedules
 * the write, so the list is ahead of storage for a short time. Each track's order field records
 * its position: added tracks get one more than the previous track, and moves renumber the affected
 * span. Add and remove also adjust the current playlist's song_count, and every mutation resets
 * its thumbnail to the first track's artwork.
 */
package ellarix.you.music.adapters;

import ellarix.you.music.DBTask;
import ellarix.you.music.MyApplication;
import ellarix.you.music.model.Playlist;
import ellarix.you.music.model.Track;

import java.util.LinkedList;
import java.util.List;

public class PlaylistTracksDataProvider {
    /**
     * The list object is never replaced; setData swaps its contents, so the same instance stays in
     * use.
     */
    private List<Track> mData;

    // Provides the tracks of the current playlist.
    public PlaylistTracksDataProvider() {
        mData = new LinkedList<>();
    }

    public void setData(List<Track> data) {
        // Replaces the contents with those of data, which must not be null.
        mData.clear();
        mData.addAll(data);
    }

    public boolean isTrackInPlaylist(Long trackID){
        for(int i = 0; i<mData.size(); i++){
            if(mData.get(i).id.longValue() == trackID.longValue()){
                return true;
            }
        }

        return false;
    }

    private void updatePlaylistThumbnail(){
        // An empty playlist gets an empty thumbnail; otherwise the first track's artwork is used.
        if(mData.size() == 0) {
            MyApplication.getPlaylistsDataProvider().getCurrentPlaylist().thumbnail = "";
        }
        else{
            MyApplication.getPlaylistsDataProvider().getCurrentPlaylist().thumbnail = mData.get(0).artwork_url;
        }
    }

    public void addTrack(final Track track){
        for(int i = 0; i<mData.size(); i++){
            // The == test also treats two null ids as equal; a track already present changes
            // nothing, song_count included.
            if(track.id == mData.get(i).id || (track.id != null && track.id.equals(mData.get(i).id))){
                return;
            }
        }

        mData.add(track);

        final Playlist currentPlaylist = MyApplication.getPlaylistsDataProvider().getCurrentPlaylist();
        currentPlaylist.song_count++;

        // The previous track is captured now because the list may change before the background
        // task runs.
        final Track previousTrack;
        if(mData.size() > 1){
            previousTrack = mData.get(mData.size() - 2);
        }else{
            previousTrack = null;
        }

        new DBTask() {
            @Override
            public void getData() {
                // The first track gets order 0, and each later one gets one past its predecessor;
                // for example after a track with order 4 the new one gets 5.
                if(previousTrack == null){
                    track.order = 0L;
                }
                else{
                    track.order = previousTrack.order + 1;
                }

                track.persist();
            }

            @Override
            public void onDataReceived() { }

        }.execute();

        // keep the thumbnail of the current playlist up to date
        updatePlaylistThumbnail();
    }

    public void removeTrack(final Track track){
        boolean found = false;
        int position = 0;

        for(int i = 0; i<mData.size(); i++){
            if(track.id.longValue() == mData.get(i).id.longValue()){
                found = true;
                position = i;
                break;
            }
        }

        // An id not in the list changes nothing and schedules no delete.
        if(found){
            mData.remove(position);
            final Playlist currentPlaylist = MyApplication.getPlaylistsDataProvider().getCurrentPlaylist();
            currentPlaylist.song_count--;

            new DBTask() {
                @Override
                public void getData() {
                    track.delete();
                }

                @Override
                public void onDataReceived() { }

            }.execute();

            updatePlaylistThumbnail();
        }
    }

    public int getCount() {
        return mData.size();
    }

    public Track getItem(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return mData.get(index);
    }

    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        // Only positions between the two ends change index, so only that span needs new order
        // values.
        int smallerPosition, largerPosition;
        if(fromPosition < toPosition){smallerPosition = fromPosition;}else{smallerPosition = toPosition;}
        if(fromPosition > toPosition){largerPosition = fromPosition;}else{largerPosition = toPosition;}

        final List<Track> affectedTracks = new LinkedList<>();
        final Track previousTrack;
        // The track before the span keeps its place, so its order becomes the base for
        // renumbering.
        if(smallerPosition > 0){
            previousTrack = mData.get(smallerPosition - 1);
        }else{
            previousTrack = null;
        }

        // Remove then insert: moving 0 to 2 in A B C D gives B C A D, and positions 0 to 2 are
        // renumbered.
        final Track item = mData.remove(fromPosition);

        mData.add(toPosition, item);

        // Snapshot of the span in its new order, taken now because the task runs later.
        for(int i=smallerPosition; i<=largerPosition; i++){
            affectedTracks.add(mData.get(i));
        }

        new DBTask() {
            @Override
            public void getData() {
                // All order updates are written inside one transaction.
                MyApplication.getDB().startTransaction();
                long order = 0;

                if(previousTrack != null){
                    // For example a previous track with order 4 gives the span orders 5, 6, 7;
                    // with none the span starts at 0.
                    order = previousTrack.order + 1;
                }

                for(int i=0; i<affectedTracks.size(); i++){
                    affectedTracks.get(i).order = order;
                    order++;
                    affectedTracks.get(i).persist();
                }

                MyApplication.getDB().endTransaction();
            }

            @Override
            public void onDataReceived() { }

        }.execute();

        // A move to or from position 0 changes the first track, so the thumbnail is refreshed.
        updatePlaylistThumbnail();
    }
}
