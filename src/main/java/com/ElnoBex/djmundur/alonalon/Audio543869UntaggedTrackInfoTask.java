/*
 * Runs the same dialog hand-off for an item with no track lookup, so artist, year, album and
 * stream info are always blank.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543869UntaggedTrackInfoTask implements Runnable
{
	final Audio543869 owner;
	final AudioItem item;

	Audio543869UntaggedTrackInfoTask(Audio543869 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void run()
	{
		owner.removeDialog(3);
		Audio543869.clearTrackInfoLoading(owner);
		// Unlike Audio543869TrackInfoCallback, prepareTrackInfoDialog runs here before the fields are
		// filled, not after refreshTrackInfo.
		Audio543869.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoYear = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio543869.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
