/*
 * Shows track info for an untagged item: after closing dialog 3 and clearing the loading state, it
 * fills only the title and description, blanks the other fields and opens dialog 2.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543872UntaggedTrackInfoTask implements Runnable
{
	final Audio543872 activity;
	final AudioItem item;

	Audio543872UntaggedTrackInfoTask( Audio543872 activity, AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		Audio543872.clearTrackInfoLoading(activity);
		// Unlike Audio543872TrackInfoCallback, the dialog is prepared here before the fields are
		// set and refreshed.
		Audio543872.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio543872.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}
}
