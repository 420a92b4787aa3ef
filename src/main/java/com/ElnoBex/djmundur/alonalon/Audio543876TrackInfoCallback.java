/*
 * Runs when track info arrives. It removes dialog 3, clears the loading state and fills the
 * activity's track-info fields from the item and the result. It then refreshes and prepares the
 * info dialog and shows dialog 2.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543876TrackInfoCallback implements DialogCallback {
    final Audio543876 audio;
    final AudioItem item;

    Audio543876TrackInfoCallback(Audio543876 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio543876.clearTrackInfoLoading(audio);
        audio.trackInfoTitle = item.title;
        // A null info blanks artist, year and album, so values from an earlier track don't
        // remain.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoYear = info.year;
            audio.trackInfoAlbum = info.album;
        } else {
            audio.trackInfoArtist = audio.trackInfoYear = audio.trackInfoAlbum = "";
        }
        // Cleared on every call, so text from an earlier shoutcast lookup is never shown with this
        // result.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields are filled before the refresh and prepare calls, so showDialog displays the
        // new values.
        Audio543876.refreshTrackInfo(audio);
        audio.showingTrackInfo = true;
        Audio543876.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
