package com.ElnoBex.djmundur.alonalon;

/** Receives a track's tags for the info dialog, as the $17 fragments do. */
interface DialogCallback {
    void onInfo(TrackInfo info);
}
