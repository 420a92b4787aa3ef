/*
 * Runnable that opens dialog 2 for an AudioItem with no tag data. It replaces dialog 3, clears the
 * activity's loading state, and fills the info fields from the item's title and description alone,
 * leaving artist, album, year and stream text empty.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543868UntaggedTrackInfoTask implements Runnable {
    private final AudioItem item;
    final Audio543868 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio543868.clearTrackInfoLoading(this.activity);
        Audio543868.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio543868.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    Audio543868UntaggedTrackInfoTask(Audio543868 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
