/*
 * Turns the TrackInfo fetched for one AudioItem into an Audio543873's track info fields. It
 * removes dialog 3, clears the pending lookup, copies title, artist, album, year and description,
 * resets the scroll, and then shows dialog 2.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543873TrackInfoCallback implements DialogCallback {
    final AudioItem item;
    final Audio543873 activity;

    Audio543873TrackInfoCallback(Audio543873 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio543873.clearTrackInfoLoading(activity);
        activity.trackInfoTitle = item.title;
        // A null info still leads to the dialog, with artist, album and year set to empty strings
        // instead of keeping an earlier track's values.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio543873.refreshTrackInfo(activity);
        // Set before prepareTrackInfoDialog runs here. The Runnable variant calls it before any field is set.
        activity.showingTrackInfo = true;
        Audio543873.prepareTrackInfoDialog(activity);
        
        activity.showDialog(2);
    }
}
