package com.ElnoBex.djmundur.alonalon;

final class Audio543868$16 implements ShoutcastInfoTask.ResultCallback {
    final AudioItem item;
    final Audio543868 activity;

    Audio543868$16(Audio543868 parent, AudioItem trackItem) {
        this.activity = parent;
        this.item = trackItem;
    }

    @Override
    public final void onResult(ItemResult i) {
        this.activity.showTrackInfo(this.item, i);
    }

    @Override
    public final void onError(String msg, int type) {
        // Only error types -3 and -1 keep the message in lastBadHtml; other errors are dropped
        // silently.
        if (type == -3 || type == -1) {
            this.activity.lastBadHtml = msg;
        }
    }
}
