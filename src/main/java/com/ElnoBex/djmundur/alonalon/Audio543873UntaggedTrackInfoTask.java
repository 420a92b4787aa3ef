/*
 * Fills an Audio543873's track info fields from an AudioItem alone, leaving artist, album, year
 * and stream text blank. It then removes dialog 3, marks the info as showing and shows dialog 2.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543873UntaggedTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audio543873 activity;

	Audio543873UntaggedTrackInfoTask(Audio543873 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio543873.clearTrackInfoLoading(activity);
		Audio543873.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio543873.refreshTrackInfo(activity);
		// Set only after every field has been filled.
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
