/*
 * Passes a ShoutcastInfoTask outcome for one AudioItem to the activity: a result goes to
 * showTrackInfo along with that item.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543875ShoutcastInfoCallback
implements ShoutcastInfoTask.ResultCallback {
    final AudioItem item;
    final Audio543875 activity;
    
    Audio543875ShoutcastInfoCallback(Audio543875 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the html in lastBadHtml; any other error leaves its earlier
        // value unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
    
    @Override
    public final void onResult(ItemResult itemResult) {
        this.activity.showTrackInfo(this.item, itemResult);
    }
}
