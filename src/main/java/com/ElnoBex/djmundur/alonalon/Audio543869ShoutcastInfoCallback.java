/*
 * Handles a ShoutcastInfoTask outcome for one AudioItem: results go to Audio543869.showTrackInfo
 * together with the item, and some errors are stored on the owner.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543869ShoutcastInfoCallback implements ShoutcastInfoTask.ResultCallback
{
    final Audio543869 owner;
    final AudioItem item;

    Audio543869ShoutcastInfoCallback(Audio543869 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 set lastBadHtml; any other code leaves it unchanged.
        if (code == -3 || code == -1)
            owner.lastBadHtml = message;
    }

    @Override
    public final void onResult(ItemResult result)
    {
        owner.showTrackInfo(item, result);
    }
}
