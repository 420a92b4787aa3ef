package com.ElnoBex.djmundur.alonalon;

/**
 * Fills the track info fields from the looked-up info, closing dialog 3 and then showing dialog 2.
 */
final class Audio543875$17
implements DialogCallback {
    final AudioItem val$item;
    final Audio543875 this$0;
    
    Audio543875$17(Audio543875 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onInfo(TrackInfo itemInfo) {
        this.this$0.removeDialog(3);
        Audio543875.clearTrackInfoLoading(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // With null info, artist, album and year become empty strings rather than null. Title and
        // description always come from the item.
        if (itemInfo != null) {
            this.this$0.trackInfoArtist = itemInfo.artist;
            this.this$0.trackInfoAlbum = itemInfo.album;
            this.this$0.trackInfoYear = itemInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio543875.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        // State is reset after the fields are refreshed, the reverse of the order in the Runnable
        // fallback.
        Audio543875.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
