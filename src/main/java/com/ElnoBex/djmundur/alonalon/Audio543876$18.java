package com.ElnoBex.djmundur.alonalon;

/**
 * Shows dialog 2 with all track fields blank, keeping only the item's own title and description.
 */
final class Audio543876$18 implements Runnable {
    final Audio543876 audio;
    final AudioItem item;

    Audio543876$18(Audio543876 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackFields();
        // Here the display refreshes right after clearing, before the fields are filled.
        audio.refreshTrackDisplay();
        audio.infoItemTitle = item.title;
        audio.infoArtist = audio.infoTitle = audio.infoAlbum = audio.infoComment = "";
        audio.infoItemDescription = item.description;
        audio.applyTrackFields();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
