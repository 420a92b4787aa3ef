/*
 * Removes dialog 3 of an Audio543873 and shows a long toast with the unable-to-get-track-info
 * string.
 */
package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class Audio543873TrackInfoErrorTask implements Runnable {

    final Audio543873 activity;

    Audio543873TrackInfoErrorTask(Audio543873 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
