/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: loading a
 * playlist file (rejected when older than a maximum age), expanding the current playlist with
 * tracks from string-array resources, and saving a playlist to a file. Results travel two ways.
 * One is the static currentPlaylist field, which load and expand replace before announcing
 * success. The other is local broadcasts (loaded, not loaded, expanded, saved, error) whose extras
 * carry the file name, playlist id and status. Every status change is also written to private
 * shared preferences, so the static helpers can report progress to any component holding a
 * context. A cancel intent is acted on in onStartCommand on the main thread, which sets a flag and
 * cancels whichever loader or builder the worker is using.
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
 * An {@link IntentService} subclass for handling asynchronous loading / expanding
 * of playlists on a background thread, as well as saving an expanded playlist to a file.
 */

public class Audioplayer_1583494591_e1afeddbc7_PlaylistManager extends IntentService
{

    /// static action strings
    private static final String ACTION_PLAYLIST_LOAD =
            "com.bravato.jaiponggagakmp3.Audioplayer_1583494591_e1afeddbc7.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND =
            "com.bravato.jaiponggagakmp3.Audioplayer_1583494591_e1afeddbc7.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE =
            "com.bravato.jaiponggagakmp3.Audioplayer_1583494591_e1afeddbc7.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand rather than by the worker, so it takes effect while an earlier
     * intent is still being handled.
     */
    private static final String ACTION_CANCEL =
            "com.bravato.jaiponggagakmp3.Audioplayer_1583494591_e1afeddbc7.PlaylistManager.action.CANCEL";


    /** the current playlist */
    private static Playlist  currentPlaylist = null;

    /** current playlist status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** used to load and save playlists on the filesystem */
    private volatile Playlist.PlaylistLoader fileAccessor;
    /** used to asynchronously expand playlists in internal memory */
    private volatile Playlist.PlaylistBuilder expander;
    /** flag indicating cancel was requested */
    private volatile boolean cancelled;
    /** used to send local broadcasts from this service */
    private LocalBroadcastManager broadcaster;



    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1583494591_e1afeddbc7_PlaylistManager() {
        super("Audioplayer_1583494591_e1afeddbc7_PlaylistManager");
    }


    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; load and expand overwrite it from the worker thread.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any intent is handled, since every result path in onHandleIntent
        // sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Runs on the main thread when the service stops; a loader still pending or running is
        // marked CANCELLED unless status is SAVING, while an unfinished builder is cancelled in
        // every case.
        if(status != PlaylistStatus.SAVING &&
                fileAccessor != null &&
                (fileAccessor.isPending() || fileAccessor.isRunning())){
            fileAccessor.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach the loader and builder while an earlier intent is still running on the worker
        // thread; the flag is also kept for the checks in onHandleIntent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())){

            cancelled = true;

            // If there is an attempt to load or expand the currentPlaylist, cancel it.
            if(fileAccessor != null) fileAccessor.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null) expander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancellation for anything
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Note that the service immediately destroys itself after processing its intent.
     *
     * {@inheritDoc}
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_PLAYLIST_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME");
            // The maximum age in milliseconds defaults to 86400000 (24 hours) when the extra is
            // absent; createLoadIntent always sends 0, which turns the age check off.
            final long maxFileAgeMillisecs = intent.getLongExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty name ends with ERROR_LOADING; with a null name the error broadcast
            // carries no FILENAME extra.
            if(fileName == null || "".equals(fileName)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist pl = loadPlaylist(fileName, maxFileAgeMillisecs);
            // The cancel flag and the loader's and builder's states are all checked, because a
            // cancelled load makes loadPlaylist return null without changing the status, which
            // would otherwise still read LOADING.
            if(cancelled || (fileAccessor != null && fileAccessor.isCancelled())
                    || (expander != null && expander.isCancelled()))
            {
                // cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Covers NOT_FOUND, STALE and ERROR_LOADING; the STATUS extra tells receivers which.
            if(pl == null)
            {
                // loading didn't work; notify the listeners.
                final Intent bcastIntent = new Intent();
                bcastIntent.setAction("com.bravato.jaiponggagakmp3.Audioplayer_1583494591_e1afeddbc7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.STATUS", status.name());
                bcastIntent.putExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(bcastIntent);
                return;
            }

            final Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.bravato.jaiponggagakmp3.Audioplayer_1583494591_e1afeddbc7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast so receivers calling getCurrentPlaylist see the loaded
            // playlist; AudioService was already told inside loadPlaylist.
            currentPlaylist = pl;
            loadedIntent.putExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.PLAYLIST_ID", pl.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
        else if (ACTION_PLAYLIST_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always works on currentPlaylist, whatever the intent carries; with none
            // set, ERROR_EXPANDING is broadcast with neither file name nor playlist id.
            final Playlist basePlaylist = currentPlaylist;
            String srcPlaylistId = null;
            Playlist expandedPlaylist = null;
            if(basePlaylist != null){
                srcPlaylistId = basePlaylist.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Each id must name a string-array resource; 0 is not a valid resource id, so
            // getStringArray throws Resources.NotFoundException if one of these extras is missing.
            final int filesResId = intent.getIntExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveFileName = intent.getStringExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME");
            // Saving needs both the flag and a non-empty name; a null name passes this test and
            // then ends in ERROR_SAVING inside savePlaylist.
            final boolean saveAfterExpanding = !"".equals(saveFileName)
                    && intent.getBooleanExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // A cancel that arrived before this point stops the expansion before any resource is
            // read, and the error carries the base playlist id.
            if(cancelled) {

                // cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;

            } else if(basePlaylist != null) {
                final Resources res = this.getResources();
                if(res == null) {

                    expandedPlaylist = null;

                } else {

                    // Stored in the field so onStartCommand and onDestroy can cancel it from the
                    // main thread while addTracks or build runs; it keeps the base id and title
                    // and copies four metadata fields below.
                    expander = new Playlist.PlaylistBuilder(
                            basePlaylist.id, basePlaylist.title);
                    if(expander != null)
                    {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descr = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.creator = basePlaylist.creator;
                        expander.image = basePlaylist.image;
                        expander.annotation = basePlaylist.annotation;
                        expander.info = basePlaylist.info;

                        expandedPlaylist = expander.addTracks(files, titles, descr, trackTypes)
                                .build();
                    }
                }
            }

            // A cancel during addTracks or build is caught here; any result is dropped and
            // currentPlaylist keeps the base playlist.
            if(expander != null && expander.isCancelled())
            {
                // cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylistId);
                return;
            }

            if(expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is notified first, then currentPlaylist is replaced and
                // PLAYLIST_EXPANDED sent, and only then the optional save runs, so a save failure
                // produces its error broadcast after the expanded one.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if(expandedPlaylist != null){
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.bravato.jaiponggagakmp3.Audioplayer_1583494591_e1afeddbc7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }

                if(saveAfterExpanding){
                    savePlaylist(expandedPlaylist, saveFileName);
                }
            }
            else
            {
                // unable to create the playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, srcPlaylistId);
            }
        }
        else if(ACTION_PLAYLIST_SAVE.equals(action))
        {
            // Writes whichever playlist load or expand last stored in currentPlaylist; a null
            // playlist or name yields ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String saveFileName = intent.getStringExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, saveFileName);
        }
        else if(ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }


    /**
     * Returns a playlist only when the file loaded, was not cancelled and is recent enough;
     * otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING, or with the status
     * unchanged on cancellation. The loader goes into the field so a cancel from the main thread
     * can reach it.
     */
    private Playlist loadPlaylist(String inputFileName, long maxFileAgeMillisecs)
    {
        Playlist newPlaylist = null;
        fileAccessor = new Playlist.PlaylistLoader();
        if(fileAccessor != null)
        {
            try
            {
                // The time is taken before loading, so time spent in load does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                fileAccessor.load(this, inputFileName);
                if(!fileAccessor.isCancelled() && !fileAccessor.hasFailed())
                {
                    final long fileAge = now - fileAccessor.timestamp;
                    // Example: now 10000 and timestamp 4000 give an age of 6000, so a maximum of
                    // 5000 gives STALE and 8000 gives FRESH, while 0 or below skips the check. A
                    // timestamp later than now gives a negative age, which is STALE unless the
                    // check is off.
                    if(maxFileAgeMillisecs <= 0 ||
                            (fileAge >= 0 && fileAge <= maxFileAgeMillisecs)){
                        newPlaylist = fileAccessor.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(fileAccessor.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught before
                // the general handler to map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Only the success path returns early, after SAVED and PLAYLIST_SAVED; a null playlist, a null
     * or empty name, or an IOException all fall through to ERROR_SAVING and an error broadcast
     * carrying the name.
     */
    private void savePlaylist(Playlist pl, String outputFileName)
    {
        if(pl != null && outputFileName != null && !"".equals(outputFileName)){
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field makes this loader the one a cancel intent reaches; onDestroy
            // leaves it alone while status is SAVING.
            fileAccessor = new Playlist.PlaylistLoader(pl);
            if(fileAccessor != null){
                try {
                    fileAccessor.save(this, outputFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(outputFileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFileName, null);
    }


    /**
     * Every status change goes through here, so the in-memory value used in broadcast extras and
     * the persisted copy read by readStatus stay equal.
     */
    private void setStatus(PlaylistStatus theStatus)
    {
        status = theStatus;
        saveStatus("STATUS", theStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus theStatus)
    {
        final SharedPreferences prefs = getSharedPreferences(
                "com.bravato.jaiponggagakmp3.Audioplayer_1583494591_e1afeddbc7.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, theStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status saved by any service instance; shared preferences persist, so a value
     * such as EXPANDING stays stored until the next setStatus even after the service is gone. A
     * missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.bravato.jaiponggagakmp3.Audioplayer_1583494591_e1afeddbc7.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS")){
                // setStatus stores name(), which valueOf reverses; a string that is not a constant
                // name would make valueOf throw IllegalArgumentException.
                return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return defaultStatus;
    }


    /**
     * Each of these helpers returns a snapshot of the persisted status that can change as soon as
     * the worker calls setStatus again.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



    /**
     * Builds an explicit intent for this service; the maximum age of 0 disables the staleness
     * check, so such a load never ends STALE.
     */
    static Intent createLoadIntent(Context context, final String fileName){

        final Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
                Audioplayer_1583494591_e1afeddbc7_PlaylistManager.class);
        intent.putExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    private void broadcastSaved(final String fileName)
    {
        final Intent updateIntent = new Intent();
        updateIntent.setAction("com.bravato.jaiponggagakmp3.Audioplayer_1583494591_e1afeddbc7.PlaylistManager.broadcast.PLAYLIST_SAVED");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(updateIntent);
    }

    /**
     * The status name is always included so one ERROR action covers loading, expanding, saving and
     * cancellation; the file name and id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.bravato.jaiponggagakmp3.Audioplayer_1583494591_e1afeddbc7.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null){
            intent.putExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null){
            intent.putExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Every action and broadcast string above starts with this prefix, so receivers can match on
     * it; the extra keys use a different prefix and do not start with it.
     */
    public static String getActionPrefix(){
        return "com.bravato.jaiponggagakmp3.Audioplayer_1583494591_e1afeddbc7.PlaylistManager.";
    }
}
