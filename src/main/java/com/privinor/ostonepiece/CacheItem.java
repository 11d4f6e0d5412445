/*
 * Serializable so a whole map of items can go through Java serialization into parcels and the
 * cache file; its fields define that stored form.
 */
package com.privinor.ostonepiece;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One entry of an AudioCacheStore: where its file is, whether it is downloaded, and its status.
 */
public class CacheItem implements Serializable {

    public enum CacheItemState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public String path = "";
    public boolean downloaded;
    public CacheItemState status = CacheItemState.NONE;
    public int value;
    public final ArrayList<CacheItemState> statuses = new ArrayList<>();

    @NonNull
    public static CacheItem empty() {
        return new CacheItem();
    }
}
