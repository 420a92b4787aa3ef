package com.ElnoBex.djmundur.alonalon;

/**
 * Receives a ShoutcastInfoTask result for one item and passes it to the owning Audio543876.
 */
final class Audio543876ShoutcastInfoCallback implements ShoutcastInfoTask.ResultCallback {
    final Audio543876 audio;
    final AudioItem item;

    Audio543876ShoutcastInfoCallback(Audio543876 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only these error codes keep the message
        switch (errorCode) {
        // Only codes -3 and -1 store errorMsg. Other codes are ignored and leave lastBadHtml as
        // it was.
        case -3:
        case -1: // fall through
            audio.lastBadHtml = errorMsg;
            break;
        }
    }
}
