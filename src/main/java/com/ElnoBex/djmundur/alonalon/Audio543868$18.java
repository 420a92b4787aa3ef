package com.ElnoBex.djmundur.alonalon;

/**
 * Shows dialog 2 with only the item's title and description, blanking the other fields. Here the
 * dialog is prepared before the fields are set and the views refreshed.
 */
final class Audio543868$18 implements Runnable {
    private final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audio543868 this$0;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio543868.clearTrackInfoLoading(this.this$0);
        Audio543868.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio543868.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    Audio543868$18(Audio543868 audioActivity, AudioItem audioItem) {
        this.this$0 = audioActivity;
        this.val$item = audioItem;
    }
}
