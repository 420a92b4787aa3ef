/*
 * Removes dialog 3 from the activity and shows a long toast saying that track info couldn't be
 * obtained.
 */
package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class Audio543876TrackInfoErrorTask implements Runnable {
    final Audio543876 audio;

    Audio543876TrackInfoErrorTask(Audio543876 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
