/*
 * Relays one AudioItem's ShoutcastInfoTask outcome to Audio543868: results go to showTrackInfo,
 * error messages of type -3 or -1 are kept in lastBadHtml, and other errors are dropped.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543868ShoutcastInfoCallback implements ShoutcastInfoTask.ResultCallback {
    final AudioItem item;
    final Audio543868 activity;

    Audio543868ShoutcastInfoCallback(Audio543868 parent, AudioItem trackItem) {
        this.activity = parent;
        this.item = trackItem;
    }

    @Override
    public final void onResult(ItemResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String msg, int type) {
        if (type == -3 || type == -1) {
            this.activity.lastBadHtml = msg;
        }
    }
}
