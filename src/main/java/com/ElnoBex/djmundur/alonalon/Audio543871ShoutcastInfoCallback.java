/*
 * Handles a ShoutcastInfoTask outcome for one AudioItem on behalf of Audio543871, passing results
 * with the item to showTrackInfo.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543871ShoutcastInfoCallback implements ShoutcastInfoTask.ResultCallback
{
	final Audio543871 owner;
	final AudioItem item;

	Audio543871ShoutcastInfoCallback(Audio543871 owner, AudioItem item)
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
	public final void onResult(ItemResult itemResult)
	{
		owner.showTrackInfo(item, itemResult);
	}
}
