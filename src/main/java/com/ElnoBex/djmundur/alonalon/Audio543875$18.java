package com.ElnoBex.djmundur.alonalon;

/**
 * Fallback that shows only the item's title and description, with every other field empty.
 */
final class Audio543875$18
implements Runnable {
    final AudioItem val$item;
    final Audio543875 this$0;
    
    Audio543875$18(Audio543875 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio543875.clearTrackInfoLoading(this.this$0);
        // State is reset before the fields are filled here, unlike the info callback, which resets
        // after refreshing.
        Audio543875.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio543875.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
