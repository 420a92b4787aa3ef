/*
 * Receives the result of a track-info lookup for one AudioItem and moves the activity from dialog
 * 3 to dialog 2. It clears the activity's loading state and copies the item's title and
 * description into the activity's fields. When a TrackInfo arrives, its artist, album and year are
 * copied as well.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543868TrackInfoCallback implements DialogCallback {
    private final AudioItem item;
    final Audio543868 activity;

    Audio543868TrackInfoCallback(Audio543868 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo meta) {
        this.activity.removeDialog(3);
        Audio543868.clearTrackInfoLoading(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens dialog 2, with empty strings instead of nulls for artist,
        // album and year.
        if (meta != null) {
            this.activity.trackInfoArtist = meta.artist;
            this.activity.trackInfoAlbum = meta.album;
            this.activity.trackInfoYear = meta.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio543868.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio543868.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
