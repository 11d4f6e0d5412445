/*
 * Keeps one CacheItem per source URI string in a HashMap. Setters create the item on first write
 * through item(), while getters read through getItem() and never add a key, so hasItem reports
 * only keys that were written. Only setStatus tells the listener; the other setters change fields
 * silently.
 */
package com.privinor.ostonepiece;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.HashMap;

/**
 * The AudioCacheStore behind AudioCacheService: cache items by the URI they come from. The items
 * travel in intents inside this Parcelable, and to the cache file, in their Serializable form; the
 * listener goes with neither.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so AudioCacheLoader, AudioCacheSaver and the parcel creator can fill or
     * write it directly.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();
    @Nullable
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates an empty item on first use, so every setter works on an unseen key and leaves that
     * key present for hasItem.
     */
    private CacheItem item(String keyFrom) {
        return items.computeIfAbsent(keyFrom, key -> new CacheItem());
    }

    @NonNull
    @Override
    public CacheItem getItem(@NonNull String from) {
        // A missing key gives a new empty item that is not stored, so the getters below return
        // false, NONE and an empty path for it, and changes made to that item are lost.
        CacheItem item = items.get(from);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's cache folder on external storage.
     */
    @NonNull
    @Override
    public String getCacheDirectory() {
        // Only builds the path and creates no folder, so a caller writing into it must create the
        // folder first.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.privinor.ostonepiece/cache").getPath();
    }

    @Override
    public void setListener(@Nullable CacheListener listener) {
        this.listener = listener;
    }

    // setItemValue sets the item's value; setStatusAt sets the entry at index of the item's list of
    // statuses, filling any gap before it with NONE. Neither is the item's status.
    @Override
    public void setItemValue(@NonNull String keyFrom, int value) {
        item(keyFrom).value = value;
    }

    @Override
    public void setStatusAt(@NonNull String keyFrom, int index, @NonNull CacheItem.CacheItemState value) {
        CacheItem item = item(keyFrom);
        // Pads with NONE up to the index so set() stays in range: on an empty list, index 2 adds
        // three NONE entries and then replaces the last one with the value.
        while (item.statuses.size() <= index) {
            item.statuses.add(CacheItem.CacheItemState.NONE);
        }
        item.statuses.set(index, value);
    }

    @Override
    public void setStatus(@NonNull String keyFrom, @NonNull CacheItem.CacheItemState value) {
        item(keyFrom).status = value;
        // The listener runs on the caller's thread before this returns; with no listener set, the
        // status still changes.
        if (listener != null) listener.onStatusChanged(keyFrom, value);
    }

    @Override
    public void setItemPath(@NonNull String keyFrom, @NonNull String value) {
        item(keyFrom).path = value;
    }

    @Override
    public void setDownloaded(@NonNull String keyFrom, boolean value) {
        item(keyFrom).downloaded = value;
    }

    @Override
    public boolean hasItem(@NonNull String keyFrom) {
        return items.containsKey(keyFrom);
    }

    @Override
    public boolean isCached(@NonNull String keyFrom) {
        return getItem(keyFrom).downloaded;
    }

    @Override
    public CacheItem.CacheItemState getStatus(@NonNull String keyFrom) {
        return getItem(keyFrom).status;
    }

    @Override
    public String getFilePath(@NonNull String keyFrom) {
        return getItem(keyFrom).path;
    }

    @Override
    public String getFileName(@NonNull String keyFrom) {
        // For a key with no path this is the name of new File(""), which is empty.
        return new File(getFilePath(keyFrom)).getName();
    }

    /**
     * A path in the cache folder, named after the URI's last segment, that no file holds yet.
     */
    @Override
    public String createFilePath(@NonNull String keyFrom) {
        String name = Uri.parse(keyFrom).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        File folder = new File(getCacheDirectory());
        File file = new File(folder, name);
        // Tries a.mp3, then 1_a.mp3, 2_a.mp3 and so on until a name is free; nothing is created,
        // so two calls made before either file is written return the same path.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, i + "_" + name);
        }
        return file.getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Only the items map is written, as one Serializable, which is why CREATOR reads back a
        // single readSerializable.
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            map.items.putAll((HashMap<String, CacheItem>) in.readSerializable());
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
