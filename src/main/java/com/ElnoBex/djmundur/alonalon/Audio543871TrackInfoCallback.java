/*
 * Fills Audio543871's info fields for one AudioItem from an optional TrackInfo and replaces dialog
 * 3 with dialog 2.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543871TrackInfoCallback implements DialogCallback
{
	final Audio543871 owner;
	final AudioItem item;

	Audio543871TrackInfoCallback(Audio543871 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void onInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		Audio543871.clearTrackInfoLoading(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo gives blank artist, year and album, never nulls.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoYear = info.year;
			owner.trackInfoAlbum = info.album;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoYear = "";
			owner.trackInfoAlbum = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio543871.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio543871.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
