/*
 * Reports a failed track info lookup by closing dialog 3 and then showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class Audio543872TrackInfoErrorTask implements Runnable
{
	final Audio543872 activity;
	
	Audio543872TrackInfoErrorTask( Audio543872 activity )
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
    	activity.removeDialog( 3 );
    	
    	Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
