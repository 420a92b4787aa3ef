package com.ElnoBex.djmundur.alonalon;

final class Audio543868$17 implements DialogCallback {
    private final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audio543868 this$0;

    Audio543868$17(Audio543868 audioActivity, AudioItem audioItem) {
        this.this$0 = audioActivity;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo meta) {
        // Replaces dialog 3 with dialog 2 once the fields are filled. A null meta blanks artist,
        // album and year so values from an earlier track are not shown.
        this.this$0.removeDialog(3);
        Audio543868.clearTrackInfoLoading(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (meta != null) {
            this.this$0.trackInfoArtist = meta.artist;
            this.this$0.trackInfoAlbum = meta.album;
            this.this$0.trackInfoYear = meta.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio543868.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio543868.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
