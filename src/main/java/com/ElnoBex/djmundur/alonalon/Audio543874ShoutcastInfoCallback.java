/*
 * Passes a Shoutcast info result for one item to the Audio543874 screen's showTrackInfo. On error
 * codes -3 or -1 it keeps the returned HTML in lastBadHtml.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543874ShoutcastInfoCallback implements ShoutcastInfoTask.ResultCallback {
   final Audio543874 audio;
   final AudioItem item;

   Audio543874ShoutcastInfoCallback(Audio543874 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(ItemResult result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Any other error code is ignored.
      switch(code) {
      case -3:
      case -1:
         this.audio.lastBadHtml = html;
      default:
      }
   }
}
