package com.ElnoBex.djmundur.alonalon;

/** A track's tags as the sections' TrackInfoCallback classes take them. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
