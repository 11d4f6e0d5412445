/*
 * Shared contract of AudioCacheMap and of the bound service, whose binder's service the test casts
 * to this type. Keys are source URI strings, and each getter or setter addresses the one CacheItem
 * under its key.
 */
package com.privinor.ostonepiece;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A cache of audio files, keyed by the URI each was downloaded from.
 */
public interface AudioCacheStore {

    /**
     * In AudioCacheMap only setStatus calls this, with the key and its new status.
     */
    interface CacheListener {
        void onStatusChanged(@NonNull String keyFrom, @NonNull CacheItem.CacheItemState status);
    }

    @NonNull
    CacheItem getItem(@NonNull String from);

    @NonNull
    String getCacheDirectory();

    void setListener(@Nullable CacheListener listener);

    void setItemValue(@NonNull String keyFrom, int value);

    void setStatusAt(@NonNull String keyFrom, int index, @NonNull CacheItem.CacheItemState value);

    void setStatus(@NonNull String keyFrom, @NonNull CacheItem.CacheItemState value);

    void setItemPath(@NonNull String keyFrom, @NonNull String value);

    void setDownloaded(@NonNull String keyFrom, boolean value);

    boolean hasItem(@NonNull String keyFrom);

    boolean isCached(@NonNull String keyFrom);

    CacheItem.CacheItemState getStatus(@NonNull String keyFrom);

    String getFilePath(@NonNull String keyFrom);

    String getFileName(@NonNull String keyFrom);

    String createFilePath(@NonNull String keyFrom);
}
