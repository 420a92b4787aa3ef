/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be had,
 * leaving all track fields untouched.
 */
package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class Audio543875TrackInfoErrorTask
implements Runnable {
    final Audio543875 activity;
    
    Audio543875TrackInfoErrorTask(Audio543875 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
