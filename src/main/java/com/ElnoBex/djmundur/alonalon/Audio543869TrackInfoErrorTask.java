/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class Audio543869TrackInfoErrorTask implements Runnable
{
	final Audio543869 owner;

	Audio543869TrackInfoErrorTask(Audio543869 owner)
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
