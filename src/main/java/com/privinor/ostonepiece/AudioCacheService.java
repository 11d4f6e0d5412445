/*
 * Runs an Android service that keeps a store of audio cache entries keyed by source URI and
 * delegates every store call to the AudioCacheStore in cache. Downloads, file saves and file loads
 * are handed to other services through startService, and their results come back as broadcasts to
 * three inner receivers. The receivers update item statuses, rebroadcast results under this
 * service's own actions, and chain a waiting load after a save finishes. The
 * saving/savingFileName, loading/loadingFileName and pendingFileName fields are shared between
 * loadCache, saveCache and the receivers, so a load asked for during a save waits and stale
 * results for other file names are ignored.
 */
package com.privinor.ostonepiece;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler handler = new Handler();
    /**
     * Outside listener that gets every status change after it has been broadcast; it may be null,
     * and both listeners installed on the cache check for that.
     */
    @Nullable
    private AudioCacheStore.CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean saving;
    /**
     * Name of the file the current cache was last loaded from, set only when a LOADED broadcast
     * matches; onDestroy saves back to this name, and while it stays empty nothing is saved.
     */
    String loadedFileName = "";
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean loading;
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Holds a load that was asked for while a save was running; a saver result or a matching load
     * clears it.
     */
    String pendingFileName = "";
    /**
     * Delegate store that every interface method forwards to. It is null after onDestroy, so those
     * methods return an empty item, empty strings, false or NONE instead of failing.
     */
    AudioCacheStore cache = new AudioCacheMap();

    public AudioCacheService() {
    }

    @NonNull
    @Override
    public final CacheItem getItem(@NonNull String from) {
        return cache != null ? cache.getItem(from) : CacheItem.empty();
    }

    @NonNull
    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(@Nullable AudioCacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemValue(@NonNull String keyFrom, int value) {
        if (cache != null) cache.setItemValue(keyFrom, value);
    }

    @Override
    public final void setStatusAt(@NonNull String keyFrom, int index, @NonNull CacheItem.CacheItemState value) {
        if (cache != null) cache.setStatusAt(keyFrom, index, value);
    }

    @Override
    public final void setStatus(@NonNull String keyFrom, @NonNull CacheItem.CacheItemState value) {
        if (cache != null) cache.setStatus(keyFrom, value);
    }

    @Override
    public final void setItemPath(@NonNull String keyFrom, @NonNull String value) {
        if (cache != null) cache.setItemPath(keyFrom, value);
    }

    @Override
    public final void setDownloaded(@NonNull String keyFrom, boolean value) {
        if (cache != null) cache.setDownloaded(keyFrom, value);
    }

    /**
     * Returns true when the item is already usable or a download was started, and false when the
     * cache is gone, the URI is null or empty, or storage is unavailable. For example, with
     * overwrite false and a cached entry whose file exists, the status is set to READY,
     * ALREADY_IN_CACHE is broadcast and no download runs. If the entry is cached but its file is
     * missing, or overwrite is true, the code falls through to a new download.
     */
    public final boolean download(@NonNull String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.privinor.ostonepiece.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.privinor.ostonepiece.extra.FROM_URI", fromUri);
                    intent.putExtra("com.privinor.ostonepiece.extra.TO_PATH", toPath);
                    intent.putExtra("com.privinor.ostonepiece.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // A download is queued only when storage can be written; otherwise the item's status
            // is left as it was and false is returned.
            if (StorageUtils.isStorageAvailable()) {
                cache.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);
                // noinspection ResultOfMethodCallIgnored
                new File(cache.getCacheDirectory()).mkdirs();
                // The new path is stored on the item first, and the TO_PATH extra below reads it
                // back from the cache after that setItemPath call.
                String toPath = cache.createFilePath(fromUri);
                cache.setItemPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.privinor.ostonepiece.extra.FROM_URI", fromUri);
                intent.putExtra("com.privinor.ostonepiece.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.privinor.ostonepiece.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.privinor.ostonepiece.extra.AUTOPLAY", autoPlay);
                // The downloader always gets false here; the overwrite argument only decides
                // whether the already-cached shortcut above is skipped.
                intent.putExtra("com.privinor.ostonepiece.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.privinor.ostonepiece.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives bound clients a ServiceBinder built around this service, so they can call the
        // store methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A null cache or the shared AudioCacheMap.EMPTY is swapped for a fresh map, so that the
        // writes below go to a private instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change in the store is turned into a STATUS_CHANGE broadcast and then
        // passed on to the outside listener. The LOADED handler installs the same listener again
        // on each replaced cache.
        cache.setListener(new AudioCacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(@NonNull String keyFrom, @NonNull CacheItem.CacheItemState status) {
                broadcastStatusChange(keyFrom, status);
                if (listener != null) listener.onStatusChanged(keyFrom, status);
            }
        });
        // Each receiver is registered only if its field is null, so a second onCreate cannot
        // register it twice; onDestroy nulls the fields after unregistering them.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privinor.ostonepiece.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.privinor.ostonepiece.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.privinor.ostonepiece.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.privinor.ostonepiece.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privinor.ostonepiece.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.privinor.ostonepiece.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.privinor.ostonepiece.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, intentFilter);
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privinor.ostonepiece.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.privinor.ostonepiece.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.privinor.ostonepiece.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, intentFilter);
            loading = false;
            loadingFileName = "";
        }
    }

    /**
     * From API 33 a dynamically registered receiver must state whether it is exported.
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it, and older versions
     * use the plain two-argument form.
     */
    private void registerAppReceiver(@NonNull BroadcastReceiver receiver, @NonNull IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result can touch the cache while it is
        // being saved and dropped.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // saveCache must run before cache is set to null, because it returns early when cache is
        // null. savingFileName was just reset above, so any save still in flight does not block
        // this final one.
        saveCache(loadedFileName);
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        String action = workIntent.getAction();
        if (action.equals("com.privinor.ostonepiece.AudioCache.action.START")) {
        } else if (action.equals("com.privinor.ostonepiece.AudioCache.action.SAVE_CACHE")) {
            String filename = workIntent.getStringExtra("com.privinor.ostonepiece.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file name, the
                // same for saves and loads.
                filename = "com.privinor.ostonepiece_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.privinor.ostonepiece.AudioCache.action.LOAD_CACHE")) {
            String filename = workIntent.getStringExtra("com.privinor.ostonepiece.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.privinor.ostonepiece_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.privinor.ostonepiece.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.privinor.ostonepiece.AudioCache.action.DOWNLOAD")) {
            download(
                    workIntent.getStringExtra("com.privinor.ostonepiece.extra.FROM_URI"),
                    workIntent.getBooleanExtra("com.privinor.ostonepiece.extra.OVERWRITE", false),
                    workIntent.getBooleanExtra("com.privinor.ostonepiece.extra.AUTOPLAY", false)
            );
        } else if (action.equals("com.privinor.ostonepiece.AudioCache.action.DELETE")) {
            deleteCachedFile(workIntent.getStringExtra("com.privinor.ostonepiece.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    /**
     * Sends a generic ERROR broadcast whose FILE extra is empty; the saver and loader receivers
     * use it when their reported file name matches.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostonepiece.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostonepiece.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Status goes out as the enum constant's name, so receivers compare strings such as the name
     * of DOWNLOADING, not ordinals.
     */
    final void broadcastStatusChange(@NonNull String keyFrom, @NonNull CacheItem.CacheItemState state) {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostonepiece.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostonepiece.extra.STATUS", state.name());
        intent.putExtra("com.privinor.ostonepiece.extra.FILE", keyFrom);
        sendBroadcast(intent);
    }

    // noinspection BooleanMethodIsAlwaysInverted
    @Override
    public final boolean hasItem(@NonNull String keyFrom) {
        return cache != null && cache.hasItem(keyFrom);
    }

    @Override
    public final boolean isCached(@NonNull String keyFrom) {
        return cache != null && cache.isCached(keyFrom);
    }
    @Override
    public final CacheItem.CacheItemState getStatus(@NonNull String keyFrom) {
        return cache != null ? cache.getStatus(keyFrom) : CacheItem.CacheItemState.NONE;
    }
    @Override
    public final String getFilePath(@NonNull String keyFrom) {
        return cache != null ? cache.getFilePath(keyFrom) : "";
    }

    @Override
    public final String getFileName(@NonNull String keyFrom) {
        return cache != null ? cache.getFileName(keyFrom) : "";
    }

    @Override
    public final String createFilePath(@NonNull String keyFrom) {
        return cache != null ? cache.createFilePath(keyFrom): "";
    }

    @SuppressWarnings("WeakerAccess")
    final void saveCache(@NonNull String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.privinor.ostonepiece.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.privinor.ostonepiece.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    final void loadCache(@NonNull String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // A load asked for while a save runs waits in pendingFileName until the save ends. A load
            // of a file that is already loading is dropped. A different name starts another loader.
            if (saving) {
                pendingFileName = fileName;
            } else if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.privinor.ostonepiece.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(intent);
                // Clears the waiting name when this call is itself the pending load, so it is not
                // started a second time.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Returns true as soon as the entry is known to be cached, before any asynchronous delete has
     * finished. The outcome arrives later as a DELETED or ERROR broadcast, and false means nothing
     * was attempted.
     */
    public final boolean deleteCachedFile(@NonNull final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isStorageAvailable()) {
            if (cache.isCached(fromUri)) {
                final String filePath = cache.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The callback runs after the delete and reads this.cache at that moment.
                        // On success the item is marked not downloaded and set back to READY
                        // before DELETED is broadcast; on failure only an error with a localized
                        // message goes out.
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastDeleteError(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        fileDeleter.execute(filePath);
                    } else {
                        // The file is already gone, so only the bookkeeping is reset, and no
                        // DELETED broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a finished delete with both the source URI and the local path that was removed.
     */
    void broadcastDeleted(String fileFrom, String fileTo) {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostonepiece.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostonepiece.extra.FROM_URI", fileFrom);
        intent.putExtra("com.privinor.ostonepiece.extra.TO_PATH", fileTo);
        sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as other failures but adds ERROR_MESSAGE, and FILE carries the
     * source URI.
     */
    void broadcastDeleteError(String fileFrom, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostonepiece.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostonepiece.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.privinor.ostonepiece.extra.FILE", fileFrom);
        sendBroadcast(intent);
    }

    /**
     * Sent when a save or load is cancelled; the extra holds the cache file name, not an item URI.
     */
    final void broadcastCancelled(@NonNull String fileFrom) {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostonepiece.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostonepiece.extra.FILENAME", fileFrom);
        sendBroadcast(intent);
    }

    /**
     * Turns the downloader's broadcasts into status changes and AudioCache broadcasts. Results for
     * URIs that have no cache entry are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent workIntent) {
            String action = workIntent.getAction();
            if ("com.privinor.ostonepiece.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileFrom = workIntent.getStringExtra("com.privinor.ostonepiece.extra.FROM_URI");
                if (fileFrom != null && fileFrom.length() > 0) {
                    // Only known items move to DOWNLOADING; the status change also goes out as
                    // STATUS_CHANGE through the cache listener, before this DOWNLOADING broadcast.
                    if (cache.hasItem(fileFrom)) {
                        String fileTo = workIntent.getStringExtra("com.privinor.ostonepiece.extra.TO_PATH");
                        cache.setStatus(fileFrom, CacheItem.CacheItemState.DOWNLOADING);
                        broadcastDownloading(fileFrom, fileTo);
                    }
                }
            }
            if ("com.privinor.ostonepiece.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileFrom = workIntent.getStringExtra("com.privinor.ostonepiece.extra.FROM_URI");
                if (fileFrom != null && fileFrom.length() > 0) {
                    if (cache.hasItem(fileFrom)) {
                        String fileTo = workIntent.getStringExtra("com.privinor.ostonepiece.extra.TO_PATH");
                        // The downloaded flag is set before the status, so anything reacting to
                        // the DOWNLOADED status already sees the item as downloaded.
                        cache.setDownloaded(fileFrom, true);
                        cache.setStatus(fileFrom, CacheItem.CacheItemState.DOWNLOADED);
                        // The autoplay choice made in download() comes back through the downloader
                        // and is passed on unchanged.
                        boolean autoPlay = workIntent.getBooleanExtra("com.privinor.ostonepiece.extra.AUTOPLAY", false);
                        broadcastDownloaded(fileFrom, fileTo, autoPlay);
                    }
                }
            } else if ("com.privinor.ostonepiece.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileFrom = workIntent.getStringExtra("com.privinor.ostonepiece.extra.FROM_URI");
                if (fileFrom != null && fileFrom.length() > 0 && cache.hasItem(fileFrom)) {
                    cache.setStatus(fileFrom, CacheItem.CacheItemState.CANCELLED);
                }
            } else if ("com.privinor.ostonepiece.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileFrom = workIntent.getStringExtra("com.privinor.ostonepiece.extra.FROM_URI");
                if (fileFrom != null && fileFrom.length() > 0 && cache.hasItem(fileFrom)) {
                    cache.setStatus(fileFrom, CacheItem.CacheItemState.ERROR);
                    String errorMessage = workIntent.getStringExtra("com.privinor.ostonepiece.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The inner broadcastError(String) hides the outer no-argument one by
                        // name, so the fallback must be called through AudioCacheService.this.
                        broadcastError(errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }

        void broadcastDownloaded(@NonNull String fileFrom, @NonNull String fileTo, boolean autoPlay) {
            Intent intent = new Intent();
            intent.setAction("com.privinor.ostonepiece.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.privinor.ostonepiece.extra.FROM_URI", fileFrom);
            intent.putExtra("com.privinor.ostonepiece.extra.TO_PATH", fileTo);
            intent.putExtra("com.privinor.ostonepiece.extra.AUTOPLAY", autoPlay);
            sendBroadcast(intent);
        }

        void broadcastDownloading(@NonNull String fileFrom, @NonNull String fileTo) {
            Intent intent = new Intent();
            intent.setAction("com.privinor.ostonepiece.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.privinor.ostonepiece.extra.FROM_URI", fileFrom);
            intent.putExtra("com.privinor.ostonepiece.extra.TO_PATH", fileTo);
            sendBroadcast(intent);
        }

        /**
         * Puts the downloader's error message into the FILE extra of the ERROR broadcast.
         */
        void broadcastError(@NonNull String message) {
            Intent intent = new Intent();
            intent.setAction("com.privinor.ostonepiece.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.privinor.ostonepiece.extra.FILE", message);
            sendBroadcast(intent);
        }
    }

    /**
     * Handles the saver's results. Only a result whose file name equals savingFileName ends the
     * save and starts any waiting load; results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @SuppressWarnings("WeakerAccess")
        @Override
        public void onReceive(Context context, Intent workIntent) {
            String action = workIntent.getAction();
            if ("com.privinor.ostonepiece.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = workIntent.getStringExtra("com.privinor.ostonepiece.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    // Whether the save succeeds, is cancelled or fails, the flags are reset before
                    // loadCache runs. loadCache sends the pending load back to pendingFileName
                    // while saving is still true.
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privinor.ostonepiece.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = workIntent.getStringExtra("com.privinor.ostonepiece.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privinor.ostonepiece.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = workIntent.getStringExtra("com.privinor.ostonepiece.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

        void broadcastSaved(@NonNull String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.privinor.ostonepiece.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.privinor.ostonepiece.extra.FILENAME", fileName);
            sendBroadcast(intent);
        }

    }
    /**
     * Handles the loader's results. Only a result whose name equals loadingFileName is used, so a
     * late result from an earlier load cannot replace the cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @SuppressWarnings("WeakerAccess")
        @Override
        public void onReceive(Context context, Intent workIntent) {
            String action = workIntent.getAction();
            if ("com.privinor.ostonepiece.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = workIntent.getStringExtra("com.privinor.ostonepiece.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The whole store is replaced by the Parcelable carried in the broadcast, and
                    // later calls read from this new object.
                    cache = workIntent.getParcelableExtra("com.privinor.ostonepiece.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new cache object needs the status listener attached here, or status
                    // changes would stop reaching STATUS_CHANGE broadcasts and the outside
                    // listener.
                    cache.setListener(new AudioCacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(@NonNull String keyFrom, @NonNull CacheItem.CacheItemState status) {
                            broadcastStatusChange(keyFrom, status);
                            if (listener != null) listener.onStatusChanged(keyFrom, status);
                        }
                    });
                    // LOADED is broadcast after the new cache and its listener are in place, so a
                    // receiver that reacts to it reads the loaded data.
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.ostonepiece.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = workIntent.getStringExtra("com.privinor.ostonepiece.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // A cancelled or failed load keeps the previous cache and loadedFileName and
                    // only clears the in-flight name, so the same file can be asked for again.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.ostonepiece.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = workIntent.getStringExtra("com.privinor.ostonepiece.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }

        /**
         * Announces the cache file name that was just loaded and installed.
         */
        void broadcastLoaded(@NonNull String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.privinor.ostonepiece.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.privinor.ostonepiece.extra.FILENAME", fileName);
            sendBroadcast(intent);
        }

    }
}
