package com.ElnoBex.djmundur.alonalon;

/** A track's tags as the $17 fragments take them. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
