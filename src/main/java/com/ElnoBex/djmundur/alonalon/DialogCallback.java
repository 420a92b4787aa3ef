package com.ElnoBex.djmundur.alonalon;

/** Receives a track's tags for the info dialog, as the sections' TrackInfoCallback classes do. */
interface DialogCallback {
    void onInfo(TrackInfo info);
}
