/*
 * Runs the same steps as the looked-up info callback for a track without tags, except that
 * prepareTrackInfoDialog runs before the fields are set rather than after.
 */
package com.ElnoBex.djmundur.alonalon;

/**
 * Fallback that shows only the item's title and description, with every other field empty.
 */
final class Audio543875UntaggedTrackInfoTask
implements Runnable {
    final AudioItem item;
    final Audio543875 activity;
    
    Audio543875UntaggedTrackInfoTask(Audio543875 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio543875.clearTrackInfoLoading(this.activity);
        Audio543875.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are overwritten with empty strings rather than left
        // alone, so no value from an earlier track stays in them.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio543875.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
