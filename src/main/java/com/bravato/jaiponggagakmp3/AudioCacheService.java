/*
 * Keeps an in-memory map of audio URIs and their cached files, drives helper services (downloader,
 * saver, loader, updater) with intents, and listens for their local broadcasts to update that map
 * and send its own AudioCache broadcasts. A download goes from downloadFile to the downloader, and
 * its broadcasts come back through FileDownloaderReceiver; downloads tagged with another cache
 * file are passed on to the updater. Shared state includes the current, saving, loading and
 * pending file names, the set of tracked URIs and the active-download counter. A static registry
 * keyed by cache file name holds maps across instances. The foreground notification stays up while
 * downloads are counted, and the cache is saved once the count reaches zero.
 */
package com.bravato.jaiponggagakmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.bravato.jaiponggagakmp3.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file that the in-memory map belongs to, or empty if none has been chosen.
     * Each download is tagged with this name, and the downloader receiver compares the tag with it
     * to tell its own downloads apart from those of other cache files.
     */
    private String currentFileName = "";
    /**
     * A load request held back because the same file was being saved. After any outcome of that
     * save (saved, cancelled or error), the saver receiver starts the load and clears this field.
     */
    private String pendingFileName = "";

    /**
     * Turns the map's file-delete results into a DELETED broadcast, or an ERROR broadcast with a
     * localized message that names the path. This listener is also attached to any map taken from
     * the registry, so deletions there are reported through this service too.
     */
    private AudioCacheMap.CacheListener mapDeleteListener = new AudioCacheMap.CacheListener() {
        @Override public final void onFileDelete(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.notifyDeleted(uri, path);
            } else {
                AudioCacheService.this.notifyErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created when the field is initialized, with defaultCacheSize() as its first argument.
     * onCreate replaces it only when it is null or the shared EMPTY_CACHE.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);

    /**
     * Optional second receiver of status changes. It is called after the local broadcast, and only
     * when it is non-null.
     */
    private StatusListener externalStatusListener;
    /**
     * Attached to every map this service uses, so each status change on the current map reaches
     * it.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override public final void onStatusChanged(String uri, CacheStatus status) {
            // This timestamp makes hasUnsavedChanges true. Every status change therefore marks the
            // cache as needing a save, even a change to a transient state such as QUEUED.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            // Broadcasts the status as the enum name, with the URI in the FILE extra. Receivers
            // have to parse the name back into a CacheStatus.
            Intent intent = new Intent();
            intent.setAction("com.example.jaiponggagakmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.jaiponggagakmp3.extra.STATUS", status.name());
            intent.putExtra("com.example.jaiponggagakmp3.extra.FILE", uri);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * All four receivers are created and registered in onCreate, then unregistered and set to null
     * in onDestroy. Between those calls, a non-null field means the receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock milliseconds. lastSavedTime takes the time a save started, not the time it
     * finished, so a change made while the save is running keeps the cache dirty.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private long savingStartTime;

    /**
     * URIs this service has started or seen downloading. The set is created lazily and set back to
     * null as soon as a removal leaves it empty, so every reader checks for null first.
     */
    private Set<String> downloadingUris;
    /**
     * The number of downloads that hold the foreground notification. showForegroundNotification
     * adds one. A terminal broadcast for a tracked URI takes one away, and the count is clamped at
     * zero. On reaching zero the service saves if needed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Empty when idle. Each one names the file whose save or load is running. It stops the same
     * file from being started twice, and the receivers accept only replies for this name.
     */
    private String savingFileName;
    private String loadingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles the downloader's five broadcasts. A broadcast counts as belonging to this service
     * when its cache-file tag equals currentFileName, or when the current map already has an entry
     * for the URI. All other broadcasts are dropped, except that DOWNLOADED still forwards them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromCacheFileName = intent.getStringExtra("com.example.jaiponggagakmp3.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;
            // A null tag, or a tag for a different file, leaves isCurrent false. An empty tag
            // matches only while currentFileName is still empty.
            if (fromCacheFileName != null && fromCacheFileName.equals(AudioCacheService.this.currentFileName)) {
                isCurrent = true;
            }
            if ("com.example.jaiponggagakmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // A download started for another cache file, for a URI unknown here, does not
                // touch this map.
                if (!isCurrent && !AudioCacheService.this.cache.hasEntry(uri)) {
                    return;
                }
                String filePath = intent.getStringExtra("com.example.jaiponggagakmp3.extra.TO_PATH");
                // Setting the status goes through internalStatusListener, which broadcasts
                // STATUS_CHANGE. The DOWNLOADING broadcast below is sent as well, and it also
                // carries the target path.
                AudioCacheService.this.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                // Tracking the URI here as well as in downloadFile means later CANCELLED, ERROR or
                // DOWNLOADED broadcasts for it count as tracked. Tracking is a set, so a second
                // add does nothing.
                AudioCacheService.this.addDownloading(uri);
                Intent broadcast = new Intent();
                broadcast.setAction("com.example.jaiponggagakmp3.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.jaiponggagakmp3.extra.FROM_URI", uri);
                broadcast.putExtra("com.example.jaiponggagakmp3.extra.TO_PATH", filePath);
                AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if ("com.example.jaiponggagakmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // The map is updated only for a download of the current file or a known URI. The
                // forwarding step below still runs for any download tagged with another file, so a
                // URI known here that belongs to another file's download updates both this map and
                // that file.
                if (isCurrent || AudioCacheService.this.cache.hasEntry(uri)) {
                    String filePath = intent.getStringExtra("com.example.jaiponggagakmp3.extra.TO_PATH");
                    AudioCacheService.this.cache.setAvailable(uri, true);
                    AudioCacheService.this.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                    // The autoplay intent is sent only when the download asked for it. If the
                    // intent was cancelled, it is skipped and the rest of the handling still goes
                    // ahead.
                    if (intent.getBooleanExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // wasTracked is computed before the URI is removed, because the removal
                    // changes what isDownloading returns.
                    boolean wasTracked = isCurrent || AudioCacheService.this.isDownloading(uri);
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(uri);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }
                    AudioCacheService.this.notifyDownloaded(uri, filePath);
                    // Only tracked downloads lower the counter. For example, with two downloads
                    // running the count is 2: the first DOWNLOADED brings it to 1 and the
                    // notification stays, and the second brings it to 0, which saves if needed and
                    // removes the notification.
                    if (wasTracked) {
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfNeeded();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                if (!isCurrent) {
                    // The download belongs to another cache file: let the updater record it there.
                    String saveFileName = intent.getStringExtra("com.example.jaiponggagakmp3.extra.TO_PATH");
                    // Forwarding needs a non-empty tag, URI and target path. The forwarded intent
                    // copies every original extra, including any autoplay settings, and then sets
                    // the cache file name, the key and the path explicitly.
                    if (fromCacheFileName != null && !fromCacheFileName.isEmpty() && uri != null && !uri.isEmpty() && saveFileName != null && !saveFileName.isEmpty()) {
                        Intent forward = new Intent("com.example.jaiponggagakmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            forward.putExtras(intent.getExtras());
                        }
                        forward.putExtra("com.example.jaiponggagakmp3.extra.AUDIO_CACHE_FILENAME", fromCacheFileName);
                        forward.putExtra("com.example.jaiponggagakmp3.extra.KEY", uri);
                        forward.putExtra("com.example.jaiponggagakmp3.extra.PATH", saveFileName);
                        ContextCompat.startForegroundService(AudioCacheService.this, forward);
                    }
                }
                return;
            }
            if ("com.example.jaiponggagakmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !AudioCacheService.this.cache.hasEntry(uri)) {
                    return;
                }
                // Missing extras default to zero. The byte counts are cast to int, so values above
                // Integer.MAX_VALUE wrap.
                long progressBytes = intent.getLongExtra("com.example.jaiponggagakmp3.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.example.jaiponggagakmp3.extra.TOTAL_BYTES", 0L);
                String toPath = intent.getStringExtra("com.example.jaiponggagakmp3.extra.TO_PATH");
                // Shows only the last path segment. For example, "/data/files/song.mp3" becomes
                // "song.mp3". The code looks for '/' first and then '\\'. A path with neither
                // separator is shown whole, and a null path gives empty text.
                String displayName = "";
                if (toPath != null) {
                    int slash = toPath.lastIndexOf('/');
                    if (slash < 0) {
                        slash = toPath.lastIndexOf('\\');
                    }
                    displayName = (slash >= 0) ? toPath.substring(slash + 1) : toPath;
                }
                // The shared builder and the same notification id as the foreground notification
                // are used, so each progress update replaces the notification that downloadFile
                // started.
                Notification notification = AudioCacheService.this.getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            // A cancellation reports no broadcast of its own apart from the STATUS_CHANGE sent by
            // the status listener. The counter is handled the same way as for a completed
            // download.
            if ("com.example.jaiponggagakmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !AudioCacheService.this.cache.hasEntry(uri)) {
                    return;
                }
                AudioCacheService.this.cache.setStatus(uri, CacheStatus.CANCELLED);
                boolean wasTracked = isCurrent || AudioCacheService.this.isDownloading(uri);
                if (AudioCacheService.this.downloadingUris != null) {
                    AudioCacheService.this.downloadingUris.remove(uri);
                    if (AudioCacheService.this.downloadingUris.isEmpty()) {
                        AudioCacheService.this.downloadingUris = null;
                    }
                }
                if (!wasTracked) {
                    return;
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfNeeded();
                    AudioCacheService.this.stopForeground(true);
                }
                return;
            }
            if ("com.example.jaiponggagakmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !AudioCacheService.this.cache.hasEntry(uri)) {
                    return;
                }
                // The ERROR status is set before the message goes out, so listeners see the status
                // change first. A download that is not tracked still gets its status and error
                // broadcast, but does not change the counter.
                AudioCacheService.this.cache.setStatus(uri, CacheStatus.ERROR);
                String message = intent.getStringExtra("com.example.jaiponggagakmp3.extra.ERROR_MESSAGE");
                // With no message in the extras, the generic ERROR broadcast carries an empty FILE
                // instead of the URI.
                if (message != null && message.length() > 0) {
                    AudioCacheService.this.notifyErrorMessage(uri, message);
                } else {
                    AudioCacheService.this.notifyError();
                }
                boolean wasTracked = isCurrent || AudioCacheService.this.isDownloading(uri);
                if (AudioCacheService.this.downloadingUris != null) {
                    AudioCacheService.this.downloadingUris.remove(uri);
                    if (AudioCacheService.this.downloadingUris.isEmpty()) {
                        AudioCacheService.this.downloadingUris = null;
                    }
                }
                if (!wasTracked) {
                    return;
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfNeeded();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Accepts replies only for the file in savingFileName. Every outcome clears that name and then
     * starts any load that was held back for this file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.jaiponggagakmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String toCacheFileName = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FILENAME");
                if (toCacheFileName == null || !toCacheFileName.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                // Taking the start time rather than the current time means a change made while the
                // save ran still counts as unsaved. For example, a save starts at 1000, a change
                // comes at 1200 and SAVED arrives at 1500: lastSavedTime becomes 1000, and 1200 >
                // 1000 keeps the cache dirty.
                AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingStartTime;
                Intent broadcast = new Intent();
                broadcast.setAction("com.example.jaiponggagakmp3.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.jaiponggagakmp3.extra.FILENAME", toCacheFileName);
                AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                AudioCacheService.this.savingFileName = "";
                // The pending load starts before pendingFileName is cleared. loadFile clears the
                // field itself when the names match, so the assignment after it only makes sure
                // the field ends up empty.
                if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                    AudioCacheService.this.pendingFileName = "";
                }
                return;
            }
            if ("com.example.jaiponggagakmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String toCacheFileName = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FILENAME");
                if (toCacheFileName == null || !toCacheFileName.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                AudioCacheService.this.notifyCancelled(toCacheFileName);
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                    AudioCacheService.this.pendingFileName = "";
                }
                return;
            }
            if ("com.example.jaiponggagakmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String toCacheFileName = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FILENAME");
                if (toCacheFileName == null || !toCacheFileName.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                AudioCacheService.this.notifyError();
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                    AudioCacheService.this.pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes. In merge-and-delete mode, another cache file is folded
     * into the current map. In normal mode, a load of the current file is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.jaiponggagakmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String toCacheFileName = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FILENAME");
                if (toCacheFileName == null || toCacheFileName.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.jaiponggagakmp3.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean deleteStale = false;
                    // A merge asks for a file other than the current one, and that file's map has
                    // to be in the registry. If it is not there, nothing changes and no LOADED
                    // broadcast is sent.
                    if (toCacheFileName.length() > 0 && !toCacheFileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheMap loaded = AudioCacheService.findCache(toCacheFileName);
                        if (loaded != null) {
                            if (loaded != null) {
                                // The loaded map takes over as the current map, so it needs this
                                // service's listeners for delete and status events.
                                loaded.deleteListener = AudioCacheService.this.mapDeleteListener;
                                loaded.statusListener = AudioCacheService.this.internalStatusListener;
                                if (loaded != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    // The current map's entries are merged into the loaded map,
                                    // not the other way round. The result then replaces the
                                    // current map.
                                    loaded.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = loaded;
                                // The merged map is registered under the current file name, so
                                // later findCache calls for that name return it. The old file's
                                // entry is removed below.
                                AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The merged file is deleted in the background, and the
                            // result of the deletion is not used.
                            File mergedFile = AudioCacheService.this.getFileStreamPath(toCacheFileName);
                            String mergedFilePath = mergedFile.getAbsolutePath();
                            if (mergedFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override public final void onDeleted(boolean success) {
                                        // the result of deleting the merged file is not used
                                    }
                                });
                                deleteTask.execute(mergedFilePath);
                            }
                            // Records that the file is gone, so mergeAndDelete will not ask the
                            // loader for it again.
                            AudioCacheService.markNotFound(AudioCacheService.this, toCacheFileName);
                            if (toCacheFileName.length() > 0 && AudioCacheService.cacheRegistry != null) {
                                AudioCacheService.cacheRegistry.remove(toCacheFileName);
                            }
                            deleteStale = true;
                        }
                    }
                    // deleteStale is set only when a merge actually happened, so LOADED for the
                    // merged file is broadcast only then.
                    if (deleteStale) {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.notifyLoaded(toCacheFileName);
                    }
                    return;
                }
                // In normal mode, only a load of the current file is applied. Loads of any other
                // file are dropped here.
                if (!toCacheFileName.equals(AudioCacheService.this.currentFileName)) {
                    return;
                }
                // Merging puts the entries already in the current map into the loaded one. If the
                // registry has no map for the file, switchCache creates one and calls loadFile.
                // Because loadingFileName still names this file at this point, that call returns
                // at its first check.
                AudioCacheService.this.switchCache(toCacheFileName, true);
                if (toCacheFileName.equals(AudioCacheService.this.pendingFileName)) {
                    AudioCacheService.this.pendingFileName = "";
                }
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.notifyLoaded(toCacheFileName);
                AudioCacheService.this.loadingFileName = "";
                return;
            }
            // Only the load that is running can be cancelled. Its name is cleared, so the same
            // file can be loaded again later.
            if ("com.example.jaiponggagakmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String toCacheFileName = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FILENAME");
                if (toCacheFileName != null && toCacheFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.notifyCancelled(toCacheFileName);
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.example.jaiponggagakmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String toCacheFileName = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.jaiponggagakmp3.extra.MERGE_AND_DELETE", false);
                // In merge mode the missing file is recorded in the preferences, so it is not
                // tried again. markNotFound ignores a null or empty name.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, toCacheFileName);
                    return;
                }
                if (toCacheFileName == null || !toCacheFileName.equals(AudioCacheService.this.loadingFileName)) {
                    return;
                }
                AudioCacheService.this.notifyError();
                AudioCacheService.this.loadingFileName = "";
                return;
            }
            if ("com.example.jaiponggagakmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.jaiponggagakmp3.extra.MERGE_AND_DELETE", false);
                // In merge mode a failed load is ignored. No error is broadcast, and the file is
                // not marked as missing, so a later mergeAndDelete may try it again.
                if (mergeAndDelete) {
                    return;
                }
                if (filename == null || !filename.equals(AudioCacheService.this.loadingFileName)) {
                    return;
                }
                AudioCacheService.this.notifyError();
                AudioCacheService.this.loadingFileName = "";
            }
        }
    }

    /**
     * Handles replies from the updater about downloads that were forwarded to another cache file.
     * SAVED always broadcasts DOWNLOADED. The tracking and the counter are adjusted only when this
     * service tracks the URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.jaiponggagakmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.example.jaiponggagakmp3.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                String saveFileName = intent.getStringExtra("com.example.jaiponggagakmp3.extra.PATH");
                // Autoplay extras come from the forwarded downloader intent, whose extras were
                // copied into the forwarding request.
                if (intent.getBooleanExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY", false)) {
                    PendingIntent autoplay = intent.getParcelableExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY_INTENT");
                    if (autoplay != null) {
                        try {
                            autoplay.send();
                        } catch (PendingIntent.CanceledException ignored) {}
                    }
                }
                if (AudioCacheService.this.isDownloading(uri)) {
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(uri);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }
                    AudioCacheService.this.notifyDownloaded(uri, saveFileName);
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfNeeded();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    AudioCacheService.this.notifyDownloaded(uri, saveFileName);
                }
                return;
            }
            if ("com.example.jaiponggagakmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.jaiponggagakmp3.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // CANCELLED and ERROR from the updater are ignored for untracked URIs. No
                // broadcast is sent for them here.
                if (!AudioCacheService.this.isDownloading(uri)) {
                    return;
                }
                if (AudioCacheService.this.downloadingUris != null) {
                    AudioCacheService.this.downloadingUris.remove(uri);
                    if (AudioCacheService.this.downloadingUris.isEmpty()) {
                        AudioCacheService.this.downloadingUris = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfNeeded();
                    AudioCacheService.this.stopForeground(true);
                }
                return;
            }
            if ("com.example.jaiponggagakmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.jaiponggagakmp3.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!AudioCacheService.this.isDownloading(uri)) {
                    return;
                }
                if (AudioCacheService.this.downloadingUris != null) {
                    AudioCacheService.this.downloadingUris.remove(uri);
                    if (AudioCacheService.this.downloadingUris.isEmpty()) {
                        AudioCacheService.this.downloadingUris = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfNeeded();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Set in onCreate. Every receiver registration and every outgoing broadcast of this service
     * uses it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances in the process and created lazily as a ConcurrentHashMap. It maps a
     * cache file name to its map, and entries stay after onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This low-importance channel is hidden
        // on the lock screen and has no badge, lights or vibration. Its id "audio_cache" matches
        // the one the notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has usually made a map already. This check only replaces a missing
        // map or the shared empty placeholder.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
            this.cache = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        }
        this.cache.statusListener = internalStatusListener;
        // Each receiver is registered once. Its field doubles as the marker that it is registered,
        // and onDestroy clears it.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.jaiponggagakmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.jaiponggagakmp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.jaiponggagakmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.jaiponggagakmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.jaiponggagakmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.jaiponggagakmp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.jaiponggagakmp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.jaiponggagakmp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starts with no save in progress, so the first save reply cannot match a name
                // left over from earlier.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.jaiponggagakmp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.jaiponggagakmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.jaiponggagakmp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.jaiponggagakmp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.jaiponggagakmp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.jaiponggagakmp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.jaiponggagakmp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. START_NOT_STICKY means the system does not recreate
        // the service with these intents after killing it.
        String action = intent.getAction();
        if (action.equals("com.example.jaiponggagakmp3.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        } else if (action.equals("com.example.jaiponggagakmp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FILENAME");
            // A missing or empty file name falls back to the current file. If both are empty,
            // startSave returns without doing anything.
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no status change has happened
            // since the last save started.
            boolean ifChanged = intent.getBooleanExtra("com.example.jaiponggagakmp3.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.example.jaiponggagakmp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.example.jaiponggagakmp3.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.example.jaiponggagakmp3.AudioCache.action.DOWNLOAD")) {
            // The download is handled as if requestDownload were called, plus the overwrite and
            // autoplay settings taken from the intent.
            String fromUri = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.jaiponggagakmp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.example.jaiponggagakmp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no more helper replies arrive while the service
        // shuts down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Any pending save starts before the map is detached. startSave puts the map in the static
        // registry, so it stays there after this instance is gone.
        saveIfNeeded();
        if (this.cache != null) {
            // Detaching the listeners means the map in the registry keeps no references to this
            // destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    private void showForegroundNotification(Notification notification) {
        // Every call counts as one outstanding download that downloadFile hands to the downloader.
        // The matching decrement comes only from a terminal broadcast for a tracked uri.
        this.activeDownloads++;
        // The progress updates use the same id, so they replace this notification rather than
        // adding a second one. stopForeground(true) in the receivers removes it.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only the current file is saved. The check compares the last change time with the start time
     * of the last successful save.
     */
    private void saveIfNeeded() {
        if (hasUnsavedChanges()) {
            startSave(this.currentFileName, this.cache);
        }
    }

    private void saveFile(String filename) {
        startSave(filename, this.cache);
    }

    private void startSave(String filename, AudioCacheMap cache) {
        // A file that is already being saved is not started again. Starting a save for a different
        // name replaces savingFileName, so replies for the earlier save are then ignored by the
        // saver receiver.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name. The map is placed in the static registry under
        // that name before the saver starts.
        registerCache(filename, cache);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FILENAME", filename);
        this.savingFileName = filename;
        this.savingStartTime = System.currentTimeMillis();
        // Started as a foreground service, so the start is allowed even when the app is in the
        // background on newer Android versions.
        ContextCompat.startForegroundService(this, intent);
    }

    final void loadFile(String filename) {
        // A null or empty name, or a file that is already loading, is ignored. A second request
        // therefore starts no second loader.
        if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFileName)) {
            return;
        }
        // A load of the file that is being saved waits for the saver, whose answer starts it.
        if (filename.equals(this.savingFileName)) {
            this.pendingFileName = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FILENAME", filename);
        this.loadingFileName = filename;
        startService(intent);
        // Clears a pending request for this file once its load has really started.
        if (filename.equals(this.pendingFileName)) {
            this.pendingFileName = "";
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Stores the flag under "notfound_" plus the file name in this service's private
        // preferences. mergeAndDelete reads it back with the same key.
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        } else {
            String key = "notfound_" + filename;
            editor.putBoolean(key, true);
            editor.apply();
        }
    }

    /**
     * Passing a null map removes the file's entry. An empty or null name is ignored and does not
     * create the registry.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (AudioCacheService.cacheRegistry == null) {
            AudioCacheService.cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (AudioCacheService.cacheRegistry != null) {
            if (cache != null) {
                AudioCacheService.cacheRegistry.put(filename, cache);
            } else {
                AudioCacheService.cacheRegistry.remove(filename);
            }
        }
    }

    public static AudioCacheMap findCache(String filename) {
        // Returns null for an empty name, when no registry exists yet, or when the name has never
        // been registered.
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheRegistry != null) {
            return AudioCacheService.cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * filename must not be null. The reply comes back as LOADED, FILE_NOT_FOUND or ERROR with
     * MERGE_AND_DELETE set, and the loader receiver's merge branch handles it.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            notFound = preferences.getBoolean("notfound_" + filename, false);
        }
        // Files already known to be missing are skipped, and so is the current file, since it
        // would merge into itself.
        if (notFound || filename.equals(this.currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FILENAME", filename);
        intent.putExtra("com.example.jaiponggagakmp3.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Makes the named file current. A map from the registry is reused with this service's
     * listeners; otherwise a fresh map is registered and a load is requested. With merge set, the
     * entries of the map being left are merged into the reused one. currentFileName is updated in
     * both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.findCache(filename);
        if (newCache == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            this.cache.statusListener = internalStatusListener;
            AudioCacheService.registerCache(filename, cache);
            loadFile(filename);
        } else {
            newCache.deleteListener = mapDeleteListener;
            newCache.statusListener = internalStatusListener;
            if (merge && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }
            this.cache = newCache;
        }
        this.currentFileName = filename;
    }

    /**
     * Switching from "a" to "b" registers and saves a's map, then switches to "b" without merging,
     * so a's entries stay only in a's map. When no file was current yet, the entries collected so
     * far are merged into b's map. A null map skips these steps, even when the name equals the
     * current one. filename must not be null.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            registerCache(currentFileName, cache);
            saveFile(currentFileName);
        }
        switchCache(filename, false);
    }

    /**
     * Both values are wall-clock milliseconds, and a save counts from when it started. For example,
     * a change at 1000 followed by a save at 1500 gives false, and a further change at 2000 gives
     * true again, even while that save is still running. Every status change counts as a change.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSavedTime;
    }

    private void addDownloading(String uri) {
        // Created lazily and set back to null whenever it becomes empty, so a null set means no
        // downloads are tracked.
        if (this.downloadingUris == null) {
            this.downloadingUris = new android.support.v4.util.ArraySet<>();
        }
        this.downloadingUris.add(uri);
    }

    final boolean isDownloading(String uri) {
        // A null URI or a missing set both give false, without throwing.
        return this.downloadingUris != null && uri != null && this.downloadingUris.contains(uri);
    }

    /**
     * Starts a download without overwriting, autoplay or an autoplay intent. It returns the same
     * result as downloadFile.
     */
    public final boolean requestDownload(String uri) {
        return downloadFile(uri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared and changed in place. Each call to setContentText or setProgress
        // carries over into later notifications built from it.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already tracked (no second download starts), when a cached file
     * already exists (READY and ALREADY_IN_CACHE are sent), or when a download has been started.
     * Returns false with no map, an empty URI or no network.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // This check runs before the null checks. That is fine, because isDownloading already
        // returns false for a null URI.
        if (isDownloading(uri)) {
            return true;
        }
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // With overwrite false, a cached entry counts only if its file still exists on disk.
        // Otherwise the code goes on to download it again.
        if (!overwrite && cache.isCached(uri)) {
            String fileName = cache.getPath(uri);
            if (new File(fileName).exists()) {
                cache.setStatus(uri, CacheStatus.READY);
                notifyAlreadyInCache(uri, fileName);
                return true;
            }
        }
        if (!NetworkUtil.isAvailable()) {
            return false;
        }
        // Counts the download and enters the foreground before the status changes, so the later
        // terminal broadcast has something to decrement.
        showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
        cache.setStatus(uri, CacheStatus.QUEUED);
        // Makes sure the cache directory exists. The result of mkdirs is not checked.
        new File(cache.getCacheDir()).mkdirs();
        String tmpDownloadFileName = cache.createFileName(uri);
        // The target path is stored in the map before the downloader starts, so getPath and the
        // downloader's broadcasts refer to the same file.
        cache.setPath(uri, tmpDownloadFileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FROM_URI", uri);
        intent.putExtra("com.example.jaiponggagakmp3.extra.TO_PATH", cache.getPath(uri));
        intent.putExtra("com.example.jaiponggagakmp3.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY", autoplay);
        // The tag lets FileDownloaderReceiver tell whether the reply belongs to the current cache
        // file, or should be forwarded to the updater.
        intent.putExtra("com.example.jaiponggagakmp3.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("com.example.jaiponggagakmp3.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        intent.putExtra("com.example.jaiponggagakmp3.extra.OVERWRITE", false);
        // Tells the downloader to refuse HTML responses, along with the audio Accept header set
        // above.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");

        intent.putStringArrayListExtra("com.example.jaiponggagakmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The URI is tracked only after the service start has been requested. Until then,
        // isDownloading returns false for it.
        addDownloading(uri);
        return true;
    }

    /**
     * A cancel request is sent only while the URI is QUEUED or DOWNLOADING. The outcome comes back
     * as a CANCELLED broadcast from the downloader.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) return;
        CacheStatus curStatus = cache.getStatus(uri);
        if (curStatus != CacheStatus.QUEUED && curStatus != CacheStatus.DOWNLOADING) return;
        Intent intent = new Intent("com.example.jaiponggagakmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FROM_URI", uri);
        intent.putExtra("com.example.jaiponggagakmp3.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.example.jaiponggagakmp3.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        startService(intent);
    }

    /**
     * Returns false when there is no map or the URI is not cached. Returns true when the entry has
     * no path (nothing changes), when the file is already gone (marked unavailable and READY, with
     * no DELETED broadcast), or when a background delete has started whose result comes later.
     */
    public final boolean deleteCache(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!cache.isCached(uri)) {
            return false;
        }
        String fileName = cache.getPath(uri);
        if (fileName == null || fileName.length() <= 0) {
            return true;
        }
        // The map is captured now, so the callback updates the map that held the entry even if the
        // current map changes before the delete finishes.
        final AudioCacheMap map = cache;
        File file = new File(fileName);
        if (!file.exists()) {
            cache.setAvailable(uri, false);
            cache.setStatus(uri, CacheStatus.READY);
            return true;
        }

        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override public final void onDeleted(boolean success) {
                if (success) {
                    map.setAvailable(uri, false);
                    map.setStatus(uri, CacheStatus.READY);
                    AudioCacheService.this.notifyDeleted(uri, fileName);
                } else {
                    AudioCacheService.this.notifyErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, fileName));
                }
            }
        });
        deleteTask.execute(fileName);
        return true;
    }

    /**
     * Sent for downloads of the current file and for forwarded ones that the updater reports as
     * saved.
     */
    final void notifyDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.jaiponggagakmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FROM_URI", uri);
        intent.putExtra("com.example.jaiponggagakmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that no download was needed and gives the existing file path.
     */
    private void notifyAlreadyInCache(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.jaiponggagakmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FROM_URI", uri);
        intent.putExtra("com.example.jaiponggagakmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(String toCacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.jaiponggagakmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FILENAME", toCacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String toCacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.jaiponggagakmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FILENAME", toCacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.jaiponggagakmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FROM_URI", uri);
        intent.putExtra("com.example.jaiponggagakmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when there is no URI or message to report.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.example.jaiponggagakmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as notifyError, but carries the message and the URI in FILE.
     */
    final void notifyErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.jaiponggagakmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.jaiponggagakmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.jaiponggagakmp3.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These accessors return neutral defaults when the map is null, which is the case after
     * onDestroy.
     */
    public final String getCachePath() {
        if (cache == null) {
            return "";
        }
        return cache.getCacheDir();
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cache == null) {
            return CacheItem.empty();
        }
        return cache.getItem(uri);
    }

    public final boolean hasItem(String uri) {
        if (cache == null) {
            return false;
        }
        return cache.hasEntry(uri);
    }

    public final boolean isCached(String uri) {
        if (cache == null) {
            return false;
        }
        return cache.isCached(uri);
    }

    public final void setAvailable(String uri, boolean available) {
        if (cache == null) {
            return;
        }
        cache.setAvailable(uri, available);
    }

    public final void setProgress(String uri, int progress) {
        if (cache == null) {
            return;
        }
        cache.setProgress(uri, progress);
    }

    public final void setStatus(String uri, CacheStatus status) {
        if (cache == null) {
            return;
        }
        cache.setStatus(uri, status);
    }

    public final void setProgressStatus(String uri, int progress, CacheStatus status) {
        if (cache == null) {
            return;
        }
        // Sets the progress and the status together in one call on the map.
        cache.setProgressStatus(uri, progress, status);
    }

    public final String getFilePath(String uri) {
        if (cache == null) {
            return "";
        }
        return cache.getPath(uri);
    }

    /**
     * Returns an empty string when there is no map, as getFilePath does. Otherwise the map gives
     * the answer.
     */
    public final String getFileName(String uri) {
        if (cache == null) {
            return "";
        }
        return cache.getFileName(uri);
    }

    /**
     * Passed as the first argument every time this service builds a new AudioCacheMap.
     */
    static int defaultCacheSize() {
        return 1024;
    }
}
