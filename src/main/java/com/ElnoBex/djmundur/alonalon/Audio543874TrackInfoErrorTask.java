/*
 * Removes dialog 3 from the given screen and shows a long toast saying track info could not be
 * fetched; no track-info fields change.
 */
package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class Audio543874TrackInfoErrorTask implements Runnable {
   final Audio543874 audio;

   Audio543874TrackInfoErrorTask(Audio543874 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
