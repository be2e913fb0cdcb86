/*
 * Runs playlist work on one background worker thread in response to start intents: loading a
 * playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving a playlist to a file. Each outcome goes to in-process listeners through
 * LocalBroadcastManager. It is also recorded as a status name in a private SharedPreferences file,
 * which the static helpers read back from any context. The latest loaded or expanded playlist is
 * kept in a static field that expand and save work on, so a load or setCurrentPlaylist call must
 * come before them. A cancel intent is caught in onStartCommand on the main thread, ahead of the
 * queue, and sets flags that the worker checks.
 */
package com.bravato.jaiponggagakmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService used to load and/or expand playlists.
 */
public class Audioplayer_1583493159_0331384c25_PlaylistManager extends IntentService {

    /**
     * Broadcast and request actions all start with this prefix; getActionPrefix exposes it so
     * receivers can match actions. Extras use the separate EXTRA_PREFIX below.
     */
    private static final String ACTION_PREFIX =
            "com.bravato.jaiponggagakmp3.Audioplayer_1583493159_0331384c25.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.bravato.jaiponggagakmp3.PlaylistManager.extra.";
    /**
     * Name of the preferences file holding the single "STATUS" key, which setStatus writes and
     * readStatus reads.
     */
    private static final String PREFS_NAME =
            "com.bravato.jaiponggagakmp3.Audioplayer_1583493159_0331384c25.PlaylistManager";

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is also acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result actions sent only through localMgr, so only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. Used only when a load intent lacks the max-age
     * extra; createLoadIntent always passes 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it survives after this IntentService stops itself once its queue is empty, and
     * later instances and other classes can still read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so after one cancel every later request queued to this same instance
     * is also treated as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localMgr;

    /** (Re)sets the current Playlist. (Does NOT attempt to store the Playlist to a file!) */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Returns the current Playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1583493159_0331384c25_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1583493159_0331384c25_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast path goes through
        // localMgr.
        localMgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any pending load or expand work
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            // Skipped while saving because playlistFile is also the loader used by savePlaylist,
            // so an in-progress save is left to finish.
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Ensure we call super.onDestroy() last.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is how a cancel can reach
        // work already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // End the IntentService immediately upon receiving a Cancel intent.
                stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Example: an intent from createLoadIntent carries 0, so staleness is not checked;
                // an intent without this extra allows files up to 24 hours old.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name fails at once; with a null name the error broadcast carries
                // no filename extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load the playlist file from the provided filename.
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Checked after loading returns, so cancellation wins even over a playlist
                    // that loaded successfully and overwrites the FRESH status it set. A cancelled
                    // expander from an earlier expand also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Set the current playlist to point to the newly loaded
                        // playlist and broadcast a message indicating that a
                        // playlist has been loaded.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sending, so receivers calling
                            // getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(
                                    EXTRA_FILENAME,
                                    fileName);
                            broadcast.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            localMgr.sendBroadcast(broadcast);
                        }
                    } else {
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                                EXTRA_STATUS,
                                status.name());
                        broadcast.putExtra(
                                EXTRA_FILENAME,
                                fileName);
                        localMgr.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on the current playlist, so a load or setCurrentPlaylist must
                // have happened first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                Playlist expanded = null;
                // The four resource IDs default to 0 when absent; the caller is expected to supply
                // all of them.
                final int filesResId =
                        intent.getIntExtra(
                                EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(
                                EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A save also needs the flag; a null name passes this check, but savePlaylist then
                // rejects it with ERROR_SAVING.
                final boolean saveToDisk = (!"".equals(fileName)
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));
                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it while
                        // tracks are being added.
                        expander =
                                new Playlist.PlaylistBuilder(
                                        playlist.id,
                                        playlist.title);
                        if (expander != null) {
                            // The expanded playlist keeps the current id and title and copies
                            // creator, image, annotation and info, then gets tracks from the four
                            // arrays.
                            String[] files =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(
                                            descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(
                                            trackTypesResId);
                            expander.creator = playlist.creator;
                            expander.image = playlist.image;
                            expander.annotation = playlist.annotation;
                            expander.info = playlist.info;
                            expanded =
                                    expander.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during building is reported with the id captured before expansion, not
                // with the partial result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before listeners are notified.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before sending, as in the load branch.
                        setCurrentPlaylist(expanded);
                        broadcast.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expanded.id);
                        localMgr.sendBroadcast(broadcast);
                    }
                    // Saving happens after the broadcast on the same thread; status moves from
                    // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveToDisk) {
                        savePlaylist(expanded, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; a null current playlist ends as ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // No specific implementation needed here, because the cancelled flag will already
                // have been set when the Cancel Intent was received in onStartCommand().
            }
        }
    }

    /** Loads the current playlist file into a Playlist object. */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the shared field so a cancel from the main thread can mark it while load()
        // runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Captured before loading, so time spent reading the file is not counted toward
                // the file's age.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Loading was cancelled or failed; nothing to return
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a max age of 86,400,000 and a file stamped 90,000,000 ms
                    // earlier, age exceeds the limit, status becomes STALE and null is returned. A
                    // negative age, from a stamp in the future, is stale too. A max age of 0 or
                    // less skips the check.
                    long age = currentTime - playlistFile.timestamp;
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        // Playlist file cannot be loaded because it's stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches AudioService; every other path returns
                        // null and leaves the reason in status.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, which keeps NOT_FOUND apart
                // from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Saves a Playlist object to a playlist file. */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Null playlist, null name and empty name each fail with ERROR_SAVING and an error
        // broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field, so onDestroy sees SAVING and leaves this save running.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    // Sets the current playlist status and stores it in a global preference
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcast extras, and the preference makes the same status visible to
        // readStatus without a running service.
        this.status = status;
        putStatusPref("STATUS", status);
    }

    // Stores the requested status in a global preference variable
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }

    // Returns the requested status from the a global preference variable
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            // Stored values come only from status.name() in putStatusPref, so valueOf maps them
            // back to the same constant.
            status = PlaylistStatus.valueOf(
                    sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Returns true if the status indicates that an expand operation is in progress;
    // returns false otherwise.
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so callers can check it from any component with a context.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Returns true if the status indicates that a load or an expand operation is in progress;
    // returns false otherwise.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Returns true if the status indicates that a save or an expand operation is in progress;
    // returns false otherwise.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** Creates an Intent that can be supplied to the startService(Intent) method in order to load
      * a Playlist from a playlist file with the specified filename. */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; the LOAD action selects the load branch in
        // onHandleIntent.
        Intent intent = new Intent(
                ACTION_LOAD, null, context,
                Audioplayer_1583493159_0331384c25_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Broadcasts a message indicating that a playlist has been saved to the specified file.
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners learn which file was written; the playlist id is not included.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localMgr.sendBroadcast(broadcast);
    }

    // Broadcasts an error message including the filename and/or playlist ID, if available.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Always carries the current status name, so receivers can tell ERROR_LOADING,
        // CANCELLED_LOADING, ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING apart.
        broadcast.putExtra(
                EXTRA_STATUS,
                status.name());
        // Filename and playlist id are added only when known, so receivers must allow for either
        // being missing.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localMgr.sendBroadcast(broadcast);
    }
}
