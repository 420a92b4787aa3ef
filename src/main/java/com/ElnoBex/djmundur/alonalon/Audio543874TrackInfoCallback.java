/*
 * Called when a track-info lookup finishes. It closes dialog 3, clears the loading state and fills
 * the screen's track-info fields from the item and the result. It then refreshes and prepares the
 * info and shows dialog 2.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543874TrackInfoCallback implements DialogCallback {
   final Audio543874 audio;
   final AudioItem item;

   Audio543874TrackInfoCallback(Audio543874 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio543874.clearTrackInfoLoading(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio543874.refreshTrackInfo(this.audio);
      this.audio.showingTrackInfo = true;
      Audio543874.prepareTrackInfoDialog(this.audio);
      this.audio.showDialog(2);
   }
}
