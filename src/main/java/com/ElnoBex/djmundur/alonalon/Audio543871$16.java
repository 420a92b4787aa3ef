/*
 * Handles a ShoutcastInfoTask outcome for one AudioItem on behalf of Audio543871, passing results
 * with the item to access$3300.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543871LoadCallback implements ShoutcastInfoTask.ResultCallback
{
	final Audio543871 owner;
	final AudioItem item;

	Audio543871LoadCallback(Audio543871 audio, AudioItem audioitem)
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
	public final void onResult(ItemResult itemResult)
	{
		owner.showTrackInfo(item, itemResult);
	}
}
