package com.ElnoBex.djmundur.alonalon;

/**
 * Receives the outcome of a {@link TrackInfoLoader} on the UI thread. A cancelled task calls
 * neither method.
 */
interface LoadCallback {

    /** The lookup finished; {@link ItemResult#empty()} means nothing was found. */
    void onLoaded(ItemResult result);

    /** The lookup failed, for example a page or file that could not be read. */
    default void onFailed(Exception e) {
    }
}
