package com.ElnoBex.djmundur.alonalon;

/**
 * Callback for one item's shoutcast info lookup. Successful results go to showTrackInfo.
 */
final class Audio543875$16
implements ShoutcastInfoTask.ResultCallback {
    final AudioItem val$item;
    final Audio543875 this$0;
    
    Audio543875$16(Audio543875 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(String lastBadHtml, int n) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes discard
        // it.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onResult(ItemResult itemResult) {
        this.this$0.showTrackInfo(this.val$item, itemResult);
    }
}
