/*
 * Fills Audio543871's info fields for one AudioItem from an optional TrackInfo and replaces dialog
 * 3 with dialog 2.
 */
package com.ElnoBex.djmundur.alonalon;

// Referenced classes of package com.ElnoBex.djmundur.alonalon:
//            DialogCallback, Audio543871, TrackInfo, AudioItem

final class Audio543871InfoCallback implements DialogCallback
{
	final Audio543871 owner;
	final AudioItem item;

	Audio543871InfoCallback(Audio543871 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
    public final void onInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio543871.clearTrackInfoLoading(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo gives blank artist, song and album, never nulls.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoYear = trackinfo.year;
			owner.trackInfoAlbum = trackinfo.album;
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
		// infoPending is already true when showDialog(2) runs.
		owner.showingTrackInfo = true;
		Audio543871.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
