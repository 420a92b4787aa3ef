/*
 * Opens dialog 2 for an item with no track lookup, so artist, song, album and comment are always
 * blank.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543871DirectLoadTask implements Runnable
{
	final Audio543871 owner;
	final AudioItem item;

	Audio543871DirectLoadTask(Audio543871 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
    public final void run()
	{
		owner.removeDialog(3);
		Audio543871.clearTrackInfoLoading(owner);
		// access$5500 runs here before the fields are filled, unlike the callback path, where it
		// runs after access$5100.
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
