/*
 * Opens dialog 2 for an item with no track lookup, so artist, year, album and stream info are
 * always blank.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543871UntaggedTrackInfoTask implements Runnable
{
	final Audio543871 owner;
	final AudioItem item;

	Audio543871UntaggedTrackInfoTask(Audio543871 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void run()
	{
		owner.removeDialog(3);
		Audio543871.clearTrackInfoLoading(owner);
		// prepareTrackInfoDialog runs here before the fields are filled, unlike the callback path,
		// where it runs after refreshTrackInfo.
		Audio543871.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoYear = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio543871.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
