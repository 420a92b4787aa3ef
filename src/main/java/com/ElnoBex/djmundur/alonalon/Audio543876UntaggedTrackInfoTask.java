/*
 * Closes loading dialog 3, prepares dialog 2, then sets and refreshes the fields before showing
 * it, in the same order as the Audio543875 fallback.
 */
package com.ElnoBex.djmundur.alonalon;

/**
 * Shows dialog 2 with all track fields blank, keeping only the item's own title and description.
 */
final class Audio543876UntaggedTrackInfoTask implements Runnable {
    final Audio543876 audio;
    final AudioItem item;

    Audio543876UntaggedTrackInfoTask(Audio543876 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio543876.clearTrackInfoLoading(audio);
        Audio543876.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        // The chained assignment gives all four fields the same empty string in one statement.
        audio.trackInfoArtist = audio.trackInfoYear = audio.trackInfoAlbum = audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio543876.refreshTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
