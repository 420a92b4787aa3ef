/*
 * Handles a ShoutcastInfoTask outcome for one AudioItem: results go to Audio543869.access$3300
 * together with the item, and some errors are stored on the owner.
 */
package com.ElnoBex.djmundur.alonalon;

final class AudioLoadCallback implements ShoutcastInfoTask.ResultCallback
{
    final Audio543869 owner;
    final AudioItem item;

    AudioLoadCallback(Audio543869 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 set trackInfoError; any other code leaves it unchanged.
        if (code == -3 || code == -1)
            owner.lastBadHtml = message;
    }

    @Override
    public final void onResult(ItemResult itemresult)
    {
        owner.showTrackInfo(item, itemresult);
    }
}
