/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class Audio543871TrackInfoErrorTask implements Runnable
{
	final Audio543871 owner;

	Audio543871TrackInfoErrorTask(Audio543871 owner)
	{
		this.owner = owner;
	}

	@Override
    public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
