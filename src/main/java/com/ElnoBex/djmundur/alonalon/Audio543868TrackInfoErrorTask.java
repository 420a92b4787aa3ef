/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class Audio543868TrackInfoErrorTask implements Runnable {
    final Audio543868 activity;

    Audio543868TrackInfoErrorTask(Audio543868 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
