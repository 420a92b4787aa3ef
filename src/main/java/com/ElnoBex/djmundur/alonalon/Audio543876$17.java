package com.ElnoBex.djmundur.alonalon;

/**
 * Fills the track fields for item from info, closes dialog 3 and shows dialog 2.
 */
final class Audio543876$17 implements DialogCallback {
    final Audio543876 audio;
    final AudioItem item;

    Audio543876$17(Audio543876 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackFields();
        audio.infoItemTitle = item.title;
        // A null info blanks artist, title and album, so values from an earlier track don't
        // remain.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoTitle = info.title;
            audio.infoAlbum = info.album;
        } else {
            audio.infoArtist = audio.infoTitle = audio.infoAlbum = "";
        }
        audio.infoComment = "";
        audio.infoItemDescription = item.description;
        audio.applyTrackFields();
        // Set only after applyTrackFields, so the refresh that follows sees complete fields.
        audio.trackInfoReady = true;
        audio.refreshTrackDisplay();
        audio.showDialog(2);
    }
}
