/*
 * Handles a finished track info lookup for one item by closing dialog 3, filling the activity's
 * track info fields and opening dialog 2.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543872TrackInfoCallback implements DialogCallback
{
	final Audio543872 activity;
	final AudioItem item;

	Audio543872TrackInfoCallback( Audio543872 activity, AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfo( TrackInfo trackInfo )
	{
		activity.removeDialog( 3 );
		Audio543872.clearTrackInfoLoading(activity);
		
		activity.trackInfoTitle = item.title;
		
		// With no TrackInfo the artist, album and year become empty strings rather than keeping
		// values from an earlier item.
		if( trackInfo != null )
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// The Shoutcast field is always cleared on this path, whether or not tags were found.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio543872.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audio543872.prepareTrackInfoDialog(activity);
		activity.showDialog( 2 );	
	}
}
