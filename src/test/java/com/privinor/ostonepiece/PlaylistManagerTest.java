/*
 * Exercises the playlist manager service under Robolectric by sending it SAVE, LOAD, EXPAND and
 * CANCEL intents, then checking the broadcast it sends last, the status read back through
 * readStatus, and the static current playlist. setUp builds a two-track playlist and installs it
 * as current before each test, so SAVE always has something to write. Tests that need no playlist
 * clear it with setCurrentPlaylist(null). Files go to the app's private storage, so a name saved
 * in one step can be loaded in the next within the same test.
 */
package com.privinor.ostonepiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.privinor.ostonepiece.Playlist.PlaylistBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The application context is shared by the service, its broadcasts, its files and its
     * preferences, so the test reads all results through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the load tests can compare what comes back against what was saved.
     */
    private Playlist saved;

    @Before
    public void setUp() {
        PlaylistBuilder builder = new PlaylistBuilder("id-1", "album");
        builder.name = "Name";
        builder.label = "Label";
        builder.description = "Description";
        builder.sourceFile = "source.dat";
        // build takes four parallel arrays with one entry per track (file, title, description,
        // type), so index 0 gives a.mp3 titled "A" with description "First" and type "music";
        // create then turns the builder into the Playlist.
        saved = builder.build(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
                new String[]{"First", "Second"}, new String[]{"music", "speech"}).create();
        // The current playlist is static in the service class, so it outlives each test; setUp
        // overwrites whatever the previous test left.
        Audio196321_PlaylistManager.setCurrentPlaylist(saved);
    }

    /**
     * Every request names its file through the same extra; a null filename is passed through
     * unchanged so the error cases can use it.
     */
    private static Intent intent(String action, String filename) {
        return new Intent(action).putExtra(Audio196321_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /** Runs the intent through the service's worker as Android does, and returns the last broadcast. */
    private Intent handle(Intent intent) {
        // Each call builds a fresh service instance, so only the static current playlist, the
        // stored status and the written files carry over between requests.
        Robolectric.buildIntentService(Audio196321_PlaylistManager.class, intent).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts accumulate over the whole test, so the reply is the newest one; every request
        // here must broadcast at least once or this index would be -1.
        return sent.get(sent.size() - 1);
    }

    private PlaylistStatus status() {
        return Audio196321_PlaylistManager.readStatus(app);
    }

    /**
     * The playlist fields are compared as one joined string so a mismatch shows them all at once,
     * then the tracks are compared pairwise in order once their counts agree.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.id + expected.kind + expected.name + expected.label + expected.description + expected.sourceFile,
                actual.id + actual.kind + actual.name + actual.label + actual.description + actual.sourceFile);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            Playlist.Track a = expected.tracks.get(i), b = actual.tracks.get(i);
            assertEquals(a.file + a.title + a.description + a.type, b.file + b.title + b.description + b.type);
        }
    }

    @Test
    public void saveThenLoadGivesTheSavedPlaylist() {
        Intent reply = handle(intent(Audio196321_PlaylistManager.SAVE, "list.dat"));
        assertEquals(Audio196321_PlaylistManager.BROADCAST_PLAYLIST_SAVED_ACTION, reply.getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        // Clearing the current playlist proves that the following LOAD fills it from the file
        // rather than leaving the old object in place.
        Audio196321_PlaylistManager.setCurrentPlaylist(null);

        reply = handle(intent(Audio196321_PlaylistManager.LOAD, "list.dat"));
        assertEquals(Audio196321_PlaylistManager.BROADCAST_PLAYLIST_LOADED_ACTION, reply.getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        assertSamePlaylist(saved, Audio196321_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
        handle(intent(Audio196321_PlaylistManager.SAVE, "list.dat"));
        // The sleep makes the file at least 20 ms old, so a maximum age of 10 ms in the next LOAD
        // must judge it stale.
        Thread.sleep(20);
        Intent reply = handle(intent(Audio196321_PlaylistManager.LOAD, "list.dat")
                .putExtra(Audio196321_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(Audio196321_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED_ACTION, reply.getAction());
        // The reason is carried as the status name string in the not-loaded broadcast.
        assertEquals("STALE", reply.getStringExtra(Audio196321_PlaylistManager.BROADCAST_EXTRA_STATUS));

        reply = handle(intent(Audio196321_PlaylistManager.LOAD, "missing.dat"));
        assertEquals(Audio196321_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED_ACTION, reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(Audio196321_PlaylistManager.BROADCAST_EXTRA_STATUS));

        // Bytes that are not a playlist, so LOAD finds the file but fails while reading it.
        try (FileOutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        reply = handle(intent(Audio196321_PlaylistManager.LOAD, "broken.dat"));
        assertEquals("ERROR_LOADING", reply.getStringExtra(Audio196321_PlaylistManager.BROADCAST_EXTRA_STATUS));

        // An empty filename gets the general error action instead of not-loaded, yet the stored
        // status still records ERROR_LOADING.
        reply = handle(intent(Audio196321_PlaylistManager.LOAD, ""));
        assertEquals(Audio196321_PlaylistManager.BROADCAST_ERROR_ACTION, reply.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandMakesOneTrackPerIndexAndSaves() {
        // A playlist with no tracks, so every track after expansion comes from the resource
        // arrays.
        Audio196321_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder("id-2", "album").create());
        Intent expand = intent(Audio196321_PlaylistManager.EXPAND, "expanded.dat")
                .putExtra(Audio196321_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audio196321_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audio196321_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audio196321_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audio196321_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        assertEquals(Audio196321_PlaylistManager.BROADCAST_PLAYLIST_SAVED_ACTION, handle(expand).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The second-to-last broadcast carries the expanded playlist's id, so expansion reports
        // its result before the save reply that follows it.
        assertEquals("id-2", sent.get(sent.size() - 2).getStringExtra(Audio196321_PlaylistManager.BROADCAST_EXTRA_ID));

        Playlist expanded = Audio196321_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // Expansion makes one track per index, and index 1 checks that titles line up by position.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        // Reloading the written file must give back exactly the tracks that expansion built.
        handle(intent(Audio196321_PlaylistManager.LOAD, "expanded.dat"));
        assertSamePlaylist(expanded, Audio196321_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrNameAreErrors() {
        // SAVE with a null filename fails even though setUp left a current playlist; this reply
        // carries its status under EXTRA_STATUS rather than BROADCAST_EXTRA_STATUS.
        assertEquals("ERROR_SAVING", handle(intent(Audio196321_PlaylistManager.SAVE, null))
                .getStringExtra(Audio196321_PlaylistManager.EXTRA_STATUS));
        Audio196321_PlaylistManager.setCurrentPlaylist(null);
        // With a filename but no current playlist, SAVE also fails.
        assertEquals("ERROR_SAVING", handle(intent(Audio196321_PlaylistManager.SAVE, "list.dat"))
                .getStringExtra(Audio196321_PlaylistManager.EXTRA_STATUS));
        // EXPAND with no current playlist fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", handle(intent(Audio196321_PlaylistManager.EXPAND, "list.dat"))
                .getStringExtra(Audio196321_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        handle(intent(Audio196321_PlaylistManager.SAVE, "list.dat"));
        // A plain service controller lets the test call onStartCommand and onHandleIntent
        // separately, in an order the worker queue would never show.
        Audio196321_PlaylistManager service = Robolectric.buildService(Audio196321_PlaylistManager.class).create().get();
        // CANCEL reaches onStartCommand at once, while the work it stops is still queued.
        service.onStartCommand(new Intent(Audio196321_PlaylistManager.CANCEL), 0, 1);
        int before = shadowOf(app).getBroadcastIntents().size();
        // Called directly, so the work runs on this thread and its status is readable on the next
        // line.
        service.onHandleIntent(intent(Audio196321_PlaylistManager.LOAD, "list.dat"));
        // The one earlier CANCEL still applies to this LOAD and to the EXPAND after it.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        service.onHandleIntent(new Intent(Audio196321_PlaylistManager.EXPAND));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Each cancelled request sends exactly one broadcast, and the one for EXPAND is the
        // general error action.
        assertEquals(before + 2, sent.size());
        assertEquals(Audio196321_PlaylistManager.BROADCAST_ERROR_ACTION, sent.get(before + 1).getAction());

        PlaylistBuilder builder = new PlaylistBuilder("id-3", "album");
        // Cancelling before build makes build stop at once: the result reports finished while the
        // builder holds no tracks, though one track was given.
        builder.cancel();
        assertTrue(builder.build(new String[]{"a"}, new String[]{"A"}, new String[]{""}, new String[]{""}).isFinished());
        assertTrue(builder.tracks.isEmpty());
    }

    @Test
    public void statusHelpersReadTheKeptStatus() {
        handle(intent(Audio196321_PlaylistManager.LOAD, "missing.dat"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertFalse(Audio196321_PlaylistManager.isLoadingOrExpanding(app));
        // Writes the status straight into the preferences the service keeps it in, to test the
        // helpers on EXPANDING without running an expansion.
        app.getSharedPreferences(Audio196321_PlaylistManager.PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE).edit()
                .putString(Audio196321_PlaylistManager.PLAYLIST_STATUS_PREF_KEY, "EXPANDING").commit();
        // EXPANDING satisfies all three helpers, while NOT_FOUND above satisfies neither loading
        // nor expanding.
        assertTrue(Audio196321_PlaylistManager.isExpanding(app));
        assertTrue(Audio196321_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio196321_PlaylistManager.isSavingOrExpanding(app));
    }
}
