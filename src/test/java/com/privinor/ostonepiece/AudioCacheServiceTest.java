/*
 * Drives AudioCacheService under Robolectric against a local HTTP server and plays the host's part
 * by hand. start() sends an action to the service and idles the main looper, runStartedServices()
 * builds and runs each worker service the app asked for, and lastBroadcast() reads the newest
 * broadcast. Each test follows one path through the service (bound use, download, cancel, delete,
 * save and load, parcelling) and then checks the store's state and the broadcasts.
 */
package com.privinor.ostonepiece;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.privinor.ostonepiece.AudioCache.action.";
    private static final String BROADCAST = "com.privinor.ostonepiece.AudioCache.broadcast.";
    private static final String EXTRA = "com.privinor.ostonepiece.extra.";
    private static final byte[] SONG = "not really audio, but bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> accepted = new ArrayList<>();
    private HttpServer server;
    private String uri;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Mounted storage is set first; the failure test later switches it to removed so that
        // downloads are refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Records every request's Accept header, so a test can count the requests as well as
            // check the header.
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            // Content-Type follows the path: .mp3 gets audio/mpeg and anything else gets text/html
            // with a charset parameter. /missing.mp3 answers 404, and the body is written whatever
            // the status.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // create() runs onCreate only; start() calls onStartCommand by hand, and one test calls
        // destroy() to run onDestroy.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start(String action, String extra, String value) {
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
        // Idling runs what the service posted to the main looper and delivers its broadcasts
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the host's part: runs each service that the app started, then delivers the broadcasts. */
    private void runStartedServices() throws Exception {
        // Loops until no started service is left, so a worker started by a broadcast from an
        // earlier one, such as a load waiting on a save, runs in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The started intent must name its component, and that class must extend
            // IntentService, or forName or asSubclass throws.
            Class<? extends IntentService> worker = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(worker, intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void download(String uri) throws Exception {
        start("DOWNLOAD", "FROM_URI", uri);
        runStartedServices();
    }

    @Test
    public void startRunsTheService() {
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(ACTION + "START"), 0, 1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void boundClientUsesTheServiceAsAStore() throws Exception {
        // onBind gives a ServiceBinder whose service is the store itself, the way a client in the
        // same process reaches it.
        AudioCacheStore store = (AudioCacheStore) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        List<CacheItem.CacheItemState> heard = new ArrayList<>();
        store.setListener((key, status) -> heard.add(status));
        String path = store.createFilePath("http://host/a.mp3");
        assertEquals(new File(store.getCacheDirectory(), "a.mp3").getPath(), path);
        store.setItemPath("key", path);
        store.setDownloaded("key", true);
        store.setStatus("key", CacheItem.CacheItemState.READY);
        store.setItemValue("key", 7);
        // Index 1 on an empty list pads index 0 with NONE, as checked below.
        store.setStatusAt("key", 1, CacheItem.CacheItemState.ERROR);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(store.hasItem("key") && store.isCached("key"));
        assertEquals(CacheItem.CacheItemState.READY, store.getStatus("key"));
        assertEquals(path, store.getFilePath("key"));
        assertEquals("a.mp3", store.getFileName("key"));
        CacheItem item = store.getItem("key");
        assertEquals(7, item.value);
        assertEquals(List.of(CacheItem.CacheItemState.NONE, CacheItem.CacheItemState.ERROR), item.statuses);
        // Only setStatus reaches the listener, so READY is the single entry although four other
        // setters ran; the service also broadcasts the status name as STATUS.
        assertEquals(List.of(CacheItem.CacheItemState.READY), heard);
        assertEquals("READY", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertFalse(store.hasItem("other"));

        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        // With a.mp3 now on disk, the same URI must give a different path that no file holds.
        assertFalse(new File(store.createFilePath("http://host/a.mp3")).exists());
    }

    @Test
    public void downloadFetchesIntoTheCacheOnce() throws Exception {
        download(uri);
        assertEquals(BROADCAST + "DOWNLOADED", lastBroadcast().getAction());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getStatus(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(List.of("audio/*"), accepted);

        download(uri);
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", lastBroadcast().getAction());
        assertEquals(CacheItem.CacheItemState.READY, service.getStatus(uri));
        // A cached URI answers ALREADY_IN_CACHE and sets READY without a second request, so
        // accepted keeps a single entry.
        assertEquals(1, accepted.size());
    }

    @Test
    public void downloadFailsOnRefusedTypeHttpErrorAndMissingStorage() throws Exception {
        String page = uri.replace("song.mp3", "page");
        download(page);
        assertEquals(CacheItem.CacheItemState.ERROR, service.getStatus(page));
        // The error broadcast's FILE extra must name the refused type, and because the output file
        // opens only after the type check, no file exists at the planned path.
        assertTrue(lastBroadcast().getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(new File(service.getFilePath(page)).exists());

        String missing = uri.replace("song", "missing");
        download(missing);
        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
        assertEquals(CacheItem.CacheItemState.ERROR, service.getStatus(missing));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, download returns false before starting any worker.
        assertFalse(service.download(uri, false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloaderDestroyedBeforeItEndsIsCancelled() throws Exception {
        start("DOWNLOAD", "FROM_URI", uri);
        Intent intent = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        // A context on the exact path wins over "/", so this handler serves the song. It destroys
        // the downloader before answering, so the copy loop sees the flag on its first test and
        // the result is CANCELLED.
        server.createContext("/song.mp3", exchange -> {
            downloader.onDestroy();
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        // Called directly on the test thread, so the HTTP handler runs while this call waits for
        // the response.
        downloader.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getStatus(uri));
        assertFalse(service.isCached(uri));
    }

    private void deleteAndWait() throws Exception {
        start("DELETE", "FROM_URI", uri);
        CountDownLatch deleted = new CountDownLatch(1);
        // The serial executor runs one task at a time in order, so the latch opens only after the
        // delete queued before it has run; idling then delivers onPostExecute and the broadcast.
        AsyncTask.SERIAL_EXECUTOR.execute(deleted::countDown);
        deleted.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteRemovesTheCachedFileAndKeepsTheItem() throws Exception {
        download(uri);
        String path = service.getFilePath(uri);
        deleteAndWait();
        assertEquals(BROADCAST + "DELETED", lastBroadcast().getAction());
        assertFalse(new File(path).exists());
        assertTrue(service.hasItem(uri));
        assertFalse(service.isCached(uri));
        // Deleting keeps the item and leaves it READY; only downloaded turns false.
        assertEquals(CacheItem.CacheItemState.READY, service.getStatus(uri));
    }

    @Test
    public void deleteReportsAFileItCannotDelete() throws Exception {
        File folder = new File(service.getCacheDirectory(), "folder");
        // File.delete cannot remove a folder that still holds a file, so the delete fails and the
        // item must stay cached.
        new File(folder, "inside").mkdirs();
        service.setItemPath(uri, folder.getPath());
        service.setDownloaded(uri, true);
        deleteAndWait();
        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                lastBroadcast().getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void saveThenLoadRestoresTheCache() throws Exception {
        download(uri);
        // A null name on save and an empty name on load both reach the default file, the same one
        // onDestroy uses below.
        start("SAVE_CACHE", "FILENAME", null);
        runStartedServices();
        assertEquals(BROADCAST + "SAVED", lastBroadcast().getAction());
        // Cleared so that the load can be seen restoring the saved true.
        service.setDownloaded(uri, false);

        start("LOAD_CACHE", "FILENAME", "");
        runStartedServices();
        assertEquals(BROADCAST + "LOADED", lastBroadcast().getAction());
        assertTrue(service.isCached(uri));
        service.setStatus(uri, CacheItem.CacheItemState.READY);
        // A status change after the load must still be broadcast.
        assertEquals(BROADCAST + "STATUS_CHANGE", lastBroadcast().getAction());

        // onDestroy saves the cache back to the file it was loaded from.
        controller.destroy();
        assertEquals("com.privinor.ostonepiece_cache.dat",
                shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadAskedForDuringASaveWaitsForIt() throws Exception {
        service.setItemPath(uri, "/saved");
        start("SAVE_CACHE", "FILENAME", "cache.dat");
        start("LOAD_CACHE", "FILENAME", "cache.dat");
        // Only the saver is started; the load is held back until SAVED is delivered.
        Intent save = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        // Changed after the save ran, so finding /saved below shows the load read the file rather
        // than keeping the live map.
        service.setItemPath(uri, "/changed");
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        assertEquals(BROADCAST + "LOADED", lastBroadcast().getAction());
        assertEquals("/saved", service.getFilePath(uri));
    }

    @Test
    public void loadOfAMissingOrBrokenFileIsAnError() throws Exception {
        start("LOAD_CACHE", "FILENAME", "missing.dat");
        runStartedServices();
        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
        // Raw bytes without an object-stream header make ObjectInputStream's constructor throw,
        // which AudioCacheLoader reports as ERROR.
        try (FileOutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            out.write(SONG);
        }
        start("LOAD_CACHE", "FILENAME", "broken.dat");
        runStartedServices();
        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
    }

    @Test
    public void mapTravelsThroughAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemPath(uri, "/path");
        map.setStatusAt(uri, 0, CacheItem.CacheItemState.QUEUED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals("/path", copy.getFilePath(uri));
        assertEquals(List.of(CacheItem.CacheItemState.QUEUED), copy.getItem(uri).statuses);
    }
}
