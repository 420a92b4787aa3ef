/*
 * Shows track info for an item that has no lookup result. It removes dialog 3, clears the pending
 * lookup, copies only the item's title and description into the screen's shared fields, and then
 * shows dialog 2.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543874UntaggedTrackInfoTask implements Runnable {
   final Audio543874 audio;
   final AudioItem item;

   Audio543874UntaggedTrackInfoTask(Audio543874 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio543874.clearTrackInfoLoading(this.audio);
      Audio543874.prepareTrackInfoDialog(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // Blanked so artist, album, year and shoutcast values from an earlier item do not remain.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio543874.refreshTrackInfo(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
