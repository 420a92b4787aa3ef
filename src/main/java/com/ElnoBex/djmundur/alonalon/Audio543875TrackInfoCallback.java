/*
 * Shows the track info for one AudioItem once it arrives. It removes dialog 3, calls
 * clearTrackInfoLoading, fills the activity's trackInfo fields from the item and the TrackInfo,
 * then refreshes them, sets showingTrackInfo and opens dialog 2.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543875TrackInfoCallback
implements DialogCallback {
    final AudioItem item;
    final Audio543875 activity;
    
    Audio543875TrackInfoCallback(Audio543875 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfo(TrackInfo itemInfo) {
        this.activity.removeDialog(3);
        Audio543875.clearTrackInfoLoading(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so the previous track's
        // values are not shown.
        if (itemInfo != null) {
            this.activity.trackInfoArtist = itemInfo.artist;
            this.activity.trackInfoAlbum = itemInfo.album;
            this.activity.trackInfoYear = itemInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio543875.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio543875.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
