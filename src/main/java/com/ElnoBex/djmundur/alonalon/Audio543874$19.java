package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class Audio543874$19 implements Runnable {
   final Audio543874 audio;

   Audio543874$19(Audio543874 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
