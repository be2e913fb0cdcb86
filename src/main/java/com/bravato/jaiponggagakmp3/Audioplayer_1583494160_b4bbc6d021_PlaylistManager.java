/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome to the app through local broadcasts. LOAD reads a file and applies a maximum-age check.
 * EXPAND builds a new playlist from the static current playlist plus four string-array resources,
 * and can then save the result. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and also in SharedPreferences, so other components can query progress
 * through the static read helpers. CANCEL is handled on the main thread in onStartCommand, so it
 * reaches the loader or builder while the worker thread is still busy.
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

/*------------------------------------------------------------------------ */
public class Audioplayer_1583494160_b4bbc6d021_PlaylistManager extends IntentService
{
  /**
   * Last status passed to setStatus. It is volatile because onHandleIntent writes it on the worker
   * thread, while onDestroy reads it on the main thread and broadcastError copies it into error
   * intents.
   */
  private volatile PlaylistStatus status =
                    PlaylistStatus.UNKNOWN;
  /**
   * Shared by every instance of the service. broadcastLoaded, broadcastExpanded and
   * setCurrentPlaylist replace it, and EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only by a CANCEL intent, on the main thread. Nothing in this class clears it.
   */
  private volatile boolean cancelRequested;
  private LocalBroadcastManager broadcaster;
  /**
   * The loader and builder for the work in progress are kept in fields so that CANCEL and
   * onDestroy can reach them from the main thread. loadPlaylist and savePlaylist each put a new
   * loader here.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;

  /*----------------------------------------------------------------------- */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /*----------------------------------------------------------------------- */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /*----------------------------------------------------------------------- */
  public Audioplayer_1583494160_b4bbc6d021_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1583494160_b4bbc6d021_PlaylistManager");
  }

  /*----------------------------------------------------------------------- */
  @Override public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper sends through this instance, so none of them can run before onCreate.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /*----------------------------------------------------------------------- */
  @Override public void onDestroy()
  {
    // The loader is skipped while SAVING, because savePlaylist reuses the loader field for the
    // write, and marking it cancelled could abort a save that is already running.
    if ((status != PlaylistStatus.SAVING) &&
      (loader != null) &&
      (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (builder != null)
    {
      if (builder.isPending() || builder.isRunning())
      {
        builder.cancel();
      }
    }
    super.onDestroy();
  }

  /*----------------------------------------------------------------------- */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before IntentService queues the intent. Handling
    // CANCEL here lets it take effect while onHandleIntent is still working on an earlier intent.
    if (intent != null)
    {
      String action = intent.getAction();
      String cancelAction = getActionPrefix() + "action.CANCEL";
      if (cancelAction.equals(action))
      {
        cancelRequested = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null)
        {
          builder.cancel();
        }

        this.stopSelf();
      }
    }

    // CANCEL intents are still handed to super and queued. When onHandleIntent receives one, it
    // matches no action and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /*----------------------------------------------------------------------- */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      final String LOAD_INTENT_ACTION = getActionPrefix() + "action.LOAD";

      if (LOAD_INTENT_ACTION.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename =
          intent.getStringExtra(
          "com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME");
        // If the extra is missing, the maximum age is 86400000 ms (24 hours). createLoadIntent
        // passes 0, which turns the age check off in loadPlaylist.
        final long maxAgeMillis =
          intent.getLongExtra(
          "com.bravato.jaiponggagakmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);

        // A null or empty filename skips loading and is reported as ERROR_LOADING.
        if ((filename != null) && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked before the result, so a playlist that finished loading just
          // before a CANCEL is reported as CANCELLED_LOADING and is never broadcast as loaded.
          if (cancelRequested ||
            (loader != null && loader.isCancelled()) ||
            (builder != null && builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            broadcastLoaded(playlist, filename);
          }
          else
          {
            // No playlist and no cancellation: the STATUS extra gives the reason set by
            // loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
            final String NOT_LOADED_BROADCAST_ACTION = getActionPrefix() +
              "broadcast.PLAYLIST_NOT_LOADED";
            Intent errorIntent = new Intent();
            errorIntent.setAction(NOT_LOADED_BROADCAST_ACTION);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra(
              "com.bravato.jaiponggagakmp3.PlaylistManager.extra.STATUS",
              status.name());
            errorIntent.putExtra(
              "com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME",
              filename);
            broadcaster.sendBroadcast(errorIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else
      {
        final String EXPAND_ACTION = getActionPrefix() +
          "action.EXPAND";
        if (EXPAND_ACTION.equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);

          // The static playlist is read once, so a later change to currentPlaylist does not affect
          // this expansion.
          final Playlist basePlaylist = currentPlaylist;
          if (basePlaylist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
          }
          String playlistId = basePlaylist.id;
          Playlist expandedPlaylist = null;
          // Callers must supply all four resource IDs. A missing extra leaves the ID at 0, and
          // Resources.getStringArray throws Resources.NotFoundException for an ID that does not
          // exist.
          final int filesResId =
            intent.getIntExtra(
            "com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILES_RES_ID",
            0);
          final int titlesResId =
            intent.getIntExtra(
            "com.bravato.jaiponggagakmp3.PlaylistManager.extra.TITLES_RES_ID",
            0);
          final int descriptionsResId =
            intent.getIntExtra(
            "com.bravato.jaiponggagakmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            0);
          final int trackTypesResId =
            intent.getIntExtra(
            "com.bravato.jaiponggagakmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            0);
          final String filename =
            intent.getStringExtra(
            "com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test. With the flag true, savePlaylist then
          // rejects the null name and broadcasts ERROR_SAVING.
          final boolean shouldSave = !"".equals(filename) &&
            intent.getBooleanExtra(
              "com.bravato.jaiponggagakmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              false);

          if (cancelRequested)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if (basePlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The builder goes into the field before the arrays are read, so a CANCEL can call
              // builder.cancel() while addTracks or build is running.
              builder = new Playlist.PlaylistBuilder(basePlaylist.id,
                basePlaylist.title);
              if (builder != null)
              {
                final String[] fileArray = res.getStringArray(filesResId);
                final String[] titleArray = res.getStringArray(titlesResId);
                final String[] descriptionArray =
                  res.getStringArray(descriptionsResId);
                final String[] trackTypeArray =
                  res.getStringArray(trackTypesResId);

                // copy the remaining properties of the base playlist
                builder.creator = basePlaylist.creator;
                builder.image = basePlaylist.image;
                builder.annotation = basePlaylist.annotation;
                builder.info = basePlaylist.info;

                //...and build...
                expandedPlaylist = builder.addTracks(fileArray,
                  titleArray,
                  descriptionArray,
                  trackTypeArray).build();
              }
            }
          }

          // A cancelled builder takes priority over any result it returned.
          if (builder != null && builder.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist; currentPlaylist becomes it inside
            // broadcastExpanded.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            // broadcastExpanded sets currentPlaylist before it sends, so receivers that call
            // getCurrentPlaylist see the expanded playlist.
            broadcastExpanded(expandedPlaylist);
            if (shouldSave)
            {
              // The save runs after the EXPANDED broadcast, so status goes from EXPANDED to SAVING
              // and ends at SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          final String SAVE_ACTION = getActionPrefix() +
            "action.SAVE";
          if (SAVE_ACTION.equals(action))
          {
            setStatus(PlaylistStatus.SAVING);

            // If no playlist is current, savePlaylist receives null and reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename =
              intent.getStringExtra(
              "com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
          }
        }
      }
    }
  }

  /*----------------------------------------------------------------------- */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The clock is read before the load starts, so the age is measured against the moment
        // loading began.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // If the loader was cancelled without failing, status stays LOADING and null is returned.
        // The caller then detects the cancellation itself.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // Example: with a maximum of 86400000 and a timestamp 90000000 ms before now, the age is
          // 90000000, which exceeds the limit, so the result is STALE and null is returned.
          final long ageMillis = now - loader.timestamp;
          // A maximum of 0 or less accepts any age. With the check on, a timestamp later than now
          // gives a negative age, which counts as stale.
          if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before the caller broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnf)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /*----------------------------------------------------------------------- */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null &&
      filename != null &&
      !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // Replacing the loader field here is why onDestroy leaves the loader alone while the status
      // is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          // The return skips the shared error path below. That path is reached on a null playlist,
          // a null or empty filename, or an IOException during the write.
          return;
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /*----------------------------------------------------------------------- */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // Every status change is written through to preferences, so the static helpers running in
    // other components can see it.
    persistStatus(sgStatusPropertyName, status);
  }

  /*----------------------------------------------------------------------- */
  private void persistStatus(String name, PlaylistStatus status)
  {
    SharedPreferences prefs =
      getSharedPreferences(
        "com.bravato.jaiponggagakmp3.Audioplayer_1583494160_b4bbc6d021.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(name, status.name());
        // commit() writes synchronously on the calling thread, so the new value is stored before
        // the next step of onHandleIntent runs.
        editor.commit();
      }
    }
  }

  /*----------------------------------------------------------------------- */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    // Returns UNKNOWN when the key has never been written. PlaylistStatus.valueOf throws
    // IllegalArgumentException if the stored name matches no constant.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
      context.getSharedPreferences(
        "com.bravato.jaiponggagakmp3.Audioplayer_1583494160_b4bbc6d021.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(sgStatusPropertyName))
    {
      String statusName = prefs.getString(sgStatusPropertyName,
        PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /*----------------------------------------------------------------------- */
  static boolean isExpanding(ContextWrapper context)
  {
    // For enum constants, compareTo returning 0 means the two are the same constant.
    return readStatus(context).compareTo(PlaylistStatus.EXPANDING) == 0;
  }

  /*----------------------------------------------------------------------- */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status.compareTo(PlaylistStatus.LOADING) == 0 ||
            status.compareTo(PlaylistStatus.EXPANDING) == 0);
  }

  /*----------------------------------------------------------------------- */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status.compareTo(PlaylistStatus.SAVING) == 0 ||
      status.compareTo(PlaylistStatus.EXPANDING) == 0);
  }

  /*----------------------------------------------------------------------- */
  static Intent createLoadIntent(Context ownerContext, String fileName)
  {
    // An explicit intent aimed at this service. A maximum age of 0 means the loaded file is never
    // rejected as stale.
    Intent loadIntent =
      new Intent(getActionPrefix() + "action.LOAD", null,
                ownerContext,
                Audioplayer_1583494160_b4bbc6d021_PlaylistManager.class);
        loadIntent.putExtra(
            "com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME",
            fileName);
        loadIntent.putExtra(
            "com.bravato.jaiponggagakmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);
    return loadIntent;
  }

  /*----------------------------------------------------------------------- */
  private void broadcastLoaded(Playlist playlist, String filename)
  {
    if (playlist != null)
    {
      final String BROADCAST_LOADED_ACTION = getActionPrefix() +
        "broadcast.PLAYLIST_LOADED";

      Intent loadedIntent = new Intent();
      loadedIntent.setAction(BROADCAST_LOADED_ACTION);
      loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The static playlist is updated before the broadcast goes out, so receivers that read
      // getCurrentPlaylist get this playlist.
      currentPlaylist = playlist;
      loadedIntent.putExtra(
        "com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME",
        filename);
      loadedIntent.putExtra(
        "com.bravato.jaiponggagakmp3.PlaylistManager.extra.PLAYLIST_ID",
        playlist.id);
      broadcaster.sendBroadcast(loadedIntent);
    }
  }

  /*----------------------------------------------------------------------- */
  private void broadcastExpanded(Playlist playlist)
  {
    if (playlist != null)
    {
      final String EXPANDED_BROADCAST_ACTION = getActionPrefix() +
        "broadcast.PLAYLIST_EXPANDED";
      Intent expandedIntent = new Intent();
      expandedIntent.setAction(EXPANDED_BROADCAST_ACTION);
      expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      expandedIntent.putExtra(
        "com.bravato.jaiponggagakmp3.PlaylistManager.extra.PLAYLIST_ID",
        playlist.id);
      broadcaster.sendBroadcast(expandedIntent);
    }
  }

  /*----------------------------------------------------------------------- */
  private void broadcastSaved(String filename)
  {
    final String SAVED_BROADCAST_ACTION = getActionPrefix() +
      "broadcast.PLAYLIST_SAVED";
    Intent savedIntent = new Intent();
    savedIntent.setAction(SAVED_BROADCAST_ACTION);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(
      "com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME",
      filename);
    broadcaster.sendBroadcast(savedIntent);
  }

  /*----------------------------------------------------------------------- */
  private void broadcastError(String filename, String playlistId)
  {
    final String ERROR_BROADCAST_ACTION = getActionPrefix() +
      "broadcast.ERROR";
    Intent errorIntent = new Intent();
    errorIntent.setAction(ERROR_BROADCAST_ACTION);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whatever setStatus stored last, so callers set the failure status before they call
    // this method.
    errorIntent.putExtra("com.bravato.jaiponggagakmp3.PlaylistManager.extra.STATUS",
                         status.name());
    if (filename != null)
    {
      errorIntent.putExtra(
        "com.bravato.jaiponggagakmp3.PlaylistManager.extra.FILENAME",
        filename);
    }
    if (playlistId != null)
    {
      errorIntent.putExtra(
        "com.bravato.jaiponggagakmp3.PlaylistManager.extra.PLAYLIST_ID",
        playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  }

  /*----------------------------------------------------------------------- */
  public static String getActionPrefix()
  {
    // All action and broadcast names start with this prefix. Extra keys use a separate, shorter
    // prefix.
    return "com.bravato.jaiponggagakmp3.Audioplayer_1583494160_b4bbc6d021.PlaylistManager.";
  }

  /*----------------------------------------------------------------------- */
  private static String sgStatusPropertyName = "STATUS";
}
