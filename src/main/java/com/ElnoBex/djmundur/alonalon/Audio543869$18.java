/*
 * Runs the same dialog hand-off for an item with no track lookup, so artist, song, album and
 * comment are always blank.
 */
package com.ElnoBex.djmundur.alonalon;

final class AudioDirectLoadTask implements Runnable
{
	final Audio543869 owner;
	final AudioItem item;

	AudioDirectLoadTask(Audio543869 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
    public final void run()
	{
		owner.removeDialog(3);
		Audio543869.clearTrackInfoLoading(owner);
		// Unlike AudioInfoCallback, access$5500 runs here before the fields are filled, not after
		// access$5100.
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
