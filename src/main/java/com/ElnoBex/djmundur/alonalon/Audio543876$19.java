package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be got.
 */
final class Audio543876$19 implements Runnable {
    final Audio543876 audio;

    Audio543876$19(Audio543876 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
