package com.ElnoBex.djmundur.alonalon;

final class Audio543873$18 implements Runnable {

	final AudioItem val$item;
	final Audio543873 this$0;

	Audio543873$18(Audio543873 audio543873, AudioItem audioitem) {
		this$0 = audio543873;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Same as the track-info callback but with no lookup result, so artist, album, year and
		// shoutcast are always blank.
		this$0.removeDialog(3);
		Audio543873.clearTrackInfoLoading(this$0);
		Audio543873.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio543873.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}
