package com.ElnoBex.djmundur.alonalon;

/**
 * The offline cache, as AudioCacheService runs it. Its ItemListener hears of every change of an
 * entry's state.
 */
public interface AudioCacheControl {

    interface ItemListener {
        void setItemStatus(String key, CacheItem.CacheState state);
    }
}
