/*
 * Runs on the IntentService's worker thread, so deserializing the whole file stays off the main
 * thread. Each request gets exactly one broadcast, and it echoes FILENAME so a receiver can tell
 * which file the result is for.
 */
package com.privinor.ostonepiece;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Started by AudioCacheService: reads the app's file FILENAME, as AudioCacheSaver wrote it, and
 * replies LOADED with the map in AUDIO_CACHE, or ERROR, by broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.privinor.ostonepiece.extra.FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.privinor.ostonepiece.extra.FILENAME", fileName);
        // A missing file throws FileNotFoundException from openFileInput, and bytes without an
        // object-stream header throw StreamCorruptedException from the constructor; both are
        // IOExceptions and end in ERROR.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            // A fresh map, so the reply carries only the file's items and no listener.
            AudioCacheMap cache = new AudioCacheMap();
            cache.items.putAll((HashMap<String, CacheItem>) in.readObject());
            reply.putExtra("com.privinor.ostonepiece.extra.AUDIO_CACHE", cache);
            reply.setAction("com.privinor.ostonepiece.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | ClassNotFoundException ex) {
            reply.setAction("com.privinor.ostonepiece.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
