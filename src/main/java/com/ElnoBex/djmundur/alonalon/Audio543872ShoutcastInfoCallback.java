/*
 * Passes the Shoutcast info lookup for one item back to the activity: a result is shown as track
 * info for that item, and some errors record the URL.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543872ShoutcastInfoCallback implements ShoutcastInfoTask.ResultCallback
{
	final Audio543872 activity;
	final AudioItem item;

	Audio543872ShoutcastInfoCallback( Audio543872 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	  
    @Override
    public final void onResult( ItemResult result )
    {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError( String url, int error )
	{
  		// Only codes -3 and -1 set lastBadUrl; every other code is ignored.
  		if( error == -3 || error == -1 )
  		{
  			// The URL may be bad
  			  	  			
  			activity.lastBadUrl = url;
  		}
	}
}
