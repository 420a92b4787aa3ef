/*
 * Fills the owner's info fields for one AudioItem from an optional TrackInfo, then replaces dialog
 * 3 with dialog 2.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543869TrackInfoCallback implements DialogCallback
{
    final Audio543869 owner;
    final AudioItem item;

    Audio543869TrackInfoCallback(Audio543869 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        Audio543869.clearTrackInfoLoading(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with blank artist, year and album rather than
        // nulls.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoYear = info.year;
            owner.trackInfoAlbum = info.album;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio543869.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio543869.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
