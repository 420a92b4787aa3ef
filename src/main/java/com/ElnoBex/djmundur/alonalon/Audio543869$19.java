/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class AudioTrackInfoErrorTask implements Runnable
{
	final Audio543869 owner;

	AudioTrackInfoErrorTask(Audio543869 audio)
	{
		owner = audio;
	}

	@Override
    public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
