/*
 * Fills the owner's info fields for one AudioItem from an optional TrackInfo, then replaces dialog
 * 3 with dialog 2 once infoPending is set.
 */
package com.ElnoBex.djmundur.alonalon;

// Referenced classes of package com.ElnoBex.djmundur.alonalon:
//            DialogCallback, Audio543869, TrackInfo, AudioItem

final class AudioInfoCallback implements DialogCallback
{
    final Audio543869 owner;
    final AudioItem item;

    AudioInfoCallback(Audio543869 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio543869.clearTrackInfoLoading(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with blank artist, song and album rather than
        // nulls.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoYear = trackinfo.year;
            owner.trackInfoAlbum = trackinfo.album;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio543869.refreshTrackInfo(owner);
        // infoPending is set after access$5100 and before showDialog(2), so the flag is already
        // true when showDialog runs.
        owner.showingTrackInfo = true;
        Audio543869.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
