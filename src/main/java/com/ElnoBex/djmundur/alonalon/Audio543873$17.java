package com.ElnoBex.djmundur.alonalon;

final class Audio543873$17 implements DialogCallback {
    final AudioItem val$item;
    final Audio543873 this$0;

    Audio543873$17(Audio543873 audio543873, AudioItem audioitem) {
        this$0 = audio543873;
        val$item = audioitem;
    }
    
    @Override
    public final void onInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio543873.clearTrackInfoLoading(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year so values from a previous item do not
        // remain.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio543873.refreshTrackInfo(this$0);
        // Set before prepareTrackInfoDialog runs here. The Runnable variant calls it before any field is set.
        this$0.showingTrackInfo = true;
        Audio543873.prepareTrackInfoDialog(this$0);
        
        this$0.showDialog(2);
    }
}
