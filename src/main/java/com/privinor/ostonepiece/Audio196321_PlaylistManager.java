/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. The latest status is kept both in a volatile field and in
 * a private SharedPreferences entry, so the static helpers such as readStatus and isExpanding can
 * query it from other components. A loaded or expanded playlist is published through the static
 * currentPlaylist, which EXPAND and SAVE then read, so those two actions work on whatever a LOAD,
 * an EXPAND or a client last stored there. CANCEL is intercepted in onStartCommand on the main
 * thread, where it flags the running loader or expander that the worker checks after each step.
 */
package com.privinor.ostonepiece;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.privinor.ostonepiece.Playlist.PlaylistBuilder;
import com.privinor.ostonepiece.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio196321_PlaylistManager extends IntentService {

    /**
     * Action strings matched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand,
     * before the intent is queued.
     */
    public static final String LOAD = "com.privinor.ostonepiece.Audio196321.PlaylistManager.action.LOAD";
    public static final String SAVE = "com.privinor.ostonepiece.Audio196321.PlaylistManager.action.SAVE";
    public static final String EXPAND = "com.privinor.ostonepiece.Audio196321.PlaylistManager.action.EXPAND";
    public static final String CANCEL = "com.privinor.ostonepiece.Audio196321.PlaylistManager.action.CANCEL";

    /**
     * Extra keys read from incoming intents; the *_RES_ID extras carry resource ids of string
     * arrays and default to 0 when absent.
     */
    public static final String EXTRA_ID = "com.privinor.ostonepiece.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.privinor.ostonepiece.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.privinor.ostonepiece.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.privinor.ostonepiece.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privinor.ostonepiece.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privinor.ostonepiece.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.privinor.ostonepiece.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privinor.ostonepiece.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.privinor.ostonepiece.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcast extras reuse the request keys, so receivers read status, filename and id under the
     * same names a sender uses.
     */
    public static final String BROADCAST_EXTRA_STATUS = EXTRA_STATUS;
    public static final String BROADCAST_EXTRA_FILENAME = EXTRA_FILENAME;
    public static final String BROADCAST_EXTRA_ID = EXTRA_ID;

    // Actions of the broadcasts sent by this service
    public static final String BROADCAST_PLAYLIST_LOADED_ACTION
            = "com.privinor.ostonepiece.Audio196321.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION
            = "com.privinor.ostonepiece.Audio196321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED_ACTION
            = "com.privinor.ostonepiece.Audio196321.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION
            = "com.privinor.ostonepiece.Audio196321.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR_ACTION
            = "com.privinor.ostonepiece.Audio196321.PlaylistManager.broadcast.ERROR";

    // The SharedPreferences file name used by this class
    public static final String PLAYLIST_MANAGER_PREF = "com.privinor.ostonepiece.Audio196321.PlaylistManager";
    // The key for the shared preference that identifies the playlist manager status
    public static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing here sets it back to false, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus and is what error and not-loaded broadcasts
     * report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so onDestroy and CANCEL act on whichever file operation
     * ran last.
     */
    private volatile PlaylistFile loader;
    /**
     * Assigned only when an EXPAND reaches the build step, and kept afterwards for later intents
     * on the same instance.
     */
    private volatile PlaylistBuilder expander;

    /**
     * Static, so it outlives each service instance and is visible to clients in the same process
     * through the two accessors below.
     */
    private static Playlist currentPlaylist; // playlist shared between this service and its clients

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    // Returns true if and only if an intent has been issued to expand a playlist.
    //
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // Returns true if and only if an intent has been issued to load or expand a playlist.
    //
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    // Returns true if and only if an intent has been issued to save or expand a playlist.
    //
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    // Reads the saved status of this IntentService from the application's SharedPreferences file.
    // Note: This method is safe to call from both inside and outside of the IntentService.
    //
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Returns UNKNOWN when the key has never been written; setStatus stores only enum name()
        // values, so valueOf gets a valid constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PLAYLIST_STATUS_PREF_KEY)) {
                String s = settings.getString(PLAYLIST_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio196321_PlaylistManager() {
        super("Audio196321_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // When the service is destroyed, cancel any loading or expanding that is still in progress.
    //
    @Override
    public void onDestroy() {
        // While status is SAVING the loader's state is left alone; otherwise a load or save still
        // in progress is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == PlaylistFile.FileState.LOADING || loader.state == PlaylistFile.FileState.SAVING) {
                    loader.state = PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            // Only an expander still RUNNING or PENDING is cancelled; a finished one is left
            // untouched.
            if (expander.state == PlaylistBuilder.ExpanderState.RUNNING || expander.state == PlaylistBuilder.ExpanderState.PENDING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The result counts as cancelled if CANCEL arrived, if the loader reports
                    // finished, or if an expander kept from an earlier EXPAND on this instance
                    // reports finished.
                    if (cancelled || (loader != null && loader.isFinished()) || (expander != null && expander.isFinished())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                // Builds a new playlist from four resource string arrays while keeping the id,
                // kind, source file, description, name and label of the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist initialPlaylist = getCurrentPlaylist();
                if (initialPlaylist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // the resID of the string array
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename passes this
                    // check and is rejected later by savePlaylist with ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder(initialPlaylist.id, initialPlaylist.kind);
                            // Resources.getStringArray throws Resources.NotFoundException for an
                            // unknown id, including the default 0, and that exception leaves
                            // onHandleIntent.
                            String[] itemFiles = resources.getStringArray(filesResId);
                            String[] itemTitles = resources.getStringArray(titlesResId);
                            String[] itemDescriptions = resources.getStringArray(descriptionsResId);
                            String[] itemTypes = resources.getStringArray(trackTypesResId);
                            expander.sourceFile = initialPlaylist.sourceFile;
                            expander.description = initialPlaylist.description;
                            expander.name = initialPlaylist.name;
                            expander.label = initialPlaylist.label;
                            // The four arrays go to the builder, and create() yields the finished
                            // playlist.
                            expandedPlaylist = expander.build(itemFiles, itemTitles, itemDescriptions, itemTypes).create();
                        }
                    }
                    // Checked after building: an expander reporting finished here makes the run
                    // count as cancelled even if a playlist was produced.
                    if (expander != null && expander.isFinished()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(BROADCAST_EXTRA_ID, expandedPlaylist.id);
                        sendBroadcast(expandedIntent);
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // Saves the shared current playlist; a null playlist or a missing filename becomes
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while an
        // earlier intent is still being handled; the CANCEL intent is still passed to super and
        // later reaches the empty branch in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the state checks on
                // loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistFile();
        try {
            // The clock is read before loading, so the age is measured from when the load began.
            long time = System.currentTimeMillis();
            loader.load(this, filename);
            // A loader that reports finished or ended in ERROR yields no playlist without changing
            // status here.
            if (loader.isFinished() || loader.state == PlaylistFile.FileState.ERROR) {
                playlist = null;
            } else {
                // Example: with the default maxAge of 86,400,000 ms, a file saved 30 hours earlier
                // gives age 108,000,000 and is STALE; a savedTime in the future gives a negative
                // age, also STALE; a maxAge of 0 or less turns the age check off.
                long age = (time - loader.savedTime);
                if (maxAge > 0 && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Save the specified playlist as the specified file
    //
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Invalid input skips straight to the error report at the end of the method.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by a file object built from the playlist, so a CANCEL or
            // onDestroy during the save targets this write.
            loader = new PlaylistFile(playlist);
            try {
                loader.state = PlaylistFile.FileState.SAVING;
                DataOutputStream out = null;
                try {
                    // openFileOutput with MODE_PRIVATE writes to the app's private storage and
                    // replaces any existing file of that name.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    loader.write(out);
                    loader.state = PlaylistFile.FileState.SAVED;
                } catch (IOException ex) {
                    // The state is marked ERROR before rethrowing, so the outer catch reports
                    // ERROR_SAVING.
                    loader.state = PlaylistFile.FileState.ERROR;
                    throw ex;
                } finally {
                    // Close runs in a nested finally so the stream is closed even if flush throws;
                    // an exception from flush or close after a good write also reaches the outer
                    // catch and reports ERROR_SAVING while the loader's state is SAVED.
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                // Report the successful save to listeners.
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(savedIntent);
                // Returning here keeps a successful save from falling through to the error report
                // below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on invalid arguments or on any IOException during the save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the value is stored with commit(), which writes
     * synchronously, so readStatus in another component sees it once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status current at the call, plus filename and id only when they are non-null, so
     * receivers must handle either extra being absent.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_ID, id);
        }
        sendBroadcast(errorIntent);
    }
}
