/*
 * Runs on the IntentService's worker thread and serializes only the items map, replacing the
 * file's earlier content. A destroy during the write does not stop it: the whole map is still
 * written, and the destroyed flag only decides whether the reply says CANCELLED or SAVED.
 */
package com.privinor.ostonepiece;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Started by AudioCacheService: writes the AUDIO_CACHE map to the app's file FILENAME and replies
 * SAVED, ERROR or CANCELLED by broadcast.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.privinor.ostonepiece.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.privinor.ostonepiece.extra.AUDIO_CACHE");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.privinor.ostonepiece.extra.FILENAME", fileName);
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeObject(cache.items);
            reply.setAction(destroyed ? "com.privinor.ostonepiece.AudioCacheSaver.broadcast.CANCELLED"
                    : "com.privinor.ostonepiece.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException ex) {
            reply.setAction("com.privinor.ostonepiece.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
