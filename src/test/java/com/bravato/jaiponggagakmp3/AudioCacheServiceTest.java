/*
 * Drives AudioCacheService under Robolectric with the test acting as host. Started services are
 * recorded, and runHost hands each one to the service class it names, calling onHandleIntent on
 * the test thread. A local HttpServer on a free port serves a 100000-byte payload as audio or as
 * HTML; one path stalls after 64 KiB until the slowRest latch opens. Broadcasts are captured
 * through LocalBroadcastManager, and the helpers at the end reduce them to action names and
 * per-uri status sequences for comparison.
 */
package com.bravato.jaiponggagakmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bravato.jaiponggagakmp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * AudioCacheService run as Android runs it: the test acts as the host, handing each started intent
 * to the service it names, and serves the audio from its own HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String X = "com.example.jaiponggagakmp3.extra.";
    /**
     * setUp fills each byte with its index truncated to a byte, so comparing bytes catches missing
     * or reordered chunks.
     */
    private static final byte[] SONG = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every captured broadcast in arrival order; tests clear it to look at a single step.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * One instance per service class, created on first use, so a helper service keeps its state
     * across the intents it handles within a test.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Holds back the rest of /slow.mp3. JUnit makes a new instance for each test, so each test
     * gets a fresh latch.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the OS pick a free port, which is read back into base; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", respond("audio/mpeg", false));
        server.createContext("/song2.mp3", respond("audio/mpeg", false));
        server.createContext("/slow.mp3", respond("audio/mpeg", true));
        // Serves the same bytes with an HTML content type, which the service should reject.
        server.createContext("/page.mp3", respond("text/html; charset=utf-8", false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Registers every action the tests inspect. CATEGORY_DEFAULT is added because every
        // category on an incoming intent must be in the filter for it to match.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction("com.example.jaiponggagakmp3.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only onCreate runs here; the tests call the service's methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // stop(0) closes the server at once without waiting for exchanges in progress.
        server.stop(0);
    }

    @Test
    public void downloadKeepsTheServedBytesAndSavesTheCacheFile() throws Exception {
        String uri = base + "/song.mp3";
        // Setting the file first and running the host finishes its load, and the load's broadcasts
        // are cleared before the download is checked.
        service.setCurrentFile("downloads");
        runHost();
        broadcasts.clear();
        // requestDownload only queues work; runHost then carries it out on the test thread.
        assertTrue(service.requestDownload(uri));
        runHost();

        // The expected sequence is queued on request, downloading while bytes arrive, then
        // downloaded. The actions end with SAVED because the cache file is written after the
        // download.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statusChanges(uri).toString());
        assertEquals("[DOWNLOADING, DOWNLOADED, SAVED]", actions().toString());
        assertEquals(service.getFilePath(uri), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(service.isCached(uri));
        // The foreground state taken for the download must be dropped once no download is left.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Reads the cache file back from storage, which shows the entry was saved and not only
        // kept in memory.
        assertTrue(AudioCacheMap.load(app, "downloads").isCached(uri));

        // the same uri again is already in the cache, and nothing is downloaded
        broadcasts.clear();
        assertTrue(service.requestDownload(uri));
        // A cached uri starts no service, and its broadcast is seen only after the main looper is
        // idled.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ALREADY_IN_CACHE]", actions().toString());
        assertEquals(CacheStatus.READY, service.getCacheItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeAndMissingUriAreErrors() throws Exception {
        // /page.mp3 answers with HTML, which the message must name. /none.mp3 has no context on
        // the server, so HttpServer answers 404.
        for (String path : new String[] {"/page.mp3", "/none.mp3"}) {
            broadcasts.clear();
            assertTrue(service.requestDownload(base + path));
            runHost();
            assertEquals(CacheStatus.ERROR, service.getCacheItem(base + path).status);
            assertFalse(service.isCached(base + path));
            String message = last("ERROR").getStringExtra(X + "ERROR_MESSAGE");
            assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "404"));
        }
    }

    @Test
    public void cancelStopsARunningDownloadAfterItsProgressIsShown() throws Exception {
        final String uri = base + "/slow.mp3";
        service.requestDownload(uri);
        // The download is taken by hand and run on its own thread, because the /slow.mp3 handler
        // blocks in the middle of the body and would otherwise stall the test thread.
        final Intent download = shadowOf(app).getNextStartedService();
        final Service downloader = serviceFor(download);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                handle(downloader, download);
            }
        });
        worker.start();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence shown = "";
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time, until
        // the download notification has text. That text must be the file name, which shows
        // progress was displayed before the cancel.
        for (int i = 0; i < 500 && shown.length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            shown = shadowOf(notifications).getNotification(R.id.audio_download_notification)
                    .extras.getCharSequence(Notification.EXTRA_TEXT);
        }
        assertEquals(service.getFileName(uri), shown.toString());
        assertEquals(CacheStatus.DOWNLOADING, service.getCacheItem(uri).status);

        // The cancel is issued while the worker is still blocked. handle passes the cancel intent
        // to onStartCommand, so it takes effect during the download.
        service.cancelDownload(uri);
        runHost();
        // Only now does the server send the remaining bytes, which lets the worker see the cancel
        // and finish; join waits for it before the final checks.
        slowRest.countDown();
        worker.join();
        runHost();
        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void foregroundEndsWithTheLastOfTwoDownloads() throws Exception {
        // Both downloads are queued before either one runs, so the end of the first must not drop
        // the foreground while the second is still pending.
        service.requestDownload(base + "/song.mp3");
        service.requestDownload(base + "/song2.mp3");
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        handle(serviceFor(first), first);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isCached(base + "/song.mp3"));
        assertFalse(shadowOf(service).isForegroundStopped());
        handle(serviceFor(second), second);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        String uri = base + "/song.mp3";
        service.requestDownload(uri);
        runHost();
        File file = new File(service.getFilePath(uri));

        broadcasts.clear();
        assertTrue(service.deleteCache(uri));
        // The deletion finishes asynchronously, so the test polls for the DELETED action.
        awaitBroadcast("DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));

        // a folder that holds a file can't be deleted as a file
        service.requestDownload(uri);
        runHost();
        file.delete();
        // A non-empty directory now sits at the cached path, so deleting it as a file fails and
        // the ERROR message names the path.
        new File(file, "inside").mkdirs();
        broadcasts.clear();
        assertTrue(service.deleteCache(uri));
        awaitBroadcast("ERROR");
        assertEquals("Unable to delete file " + file.getPath(), last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        // Child first, because a non-empty directory can't be deleted.
        new File(file, "inside").delete();
        file.delete();

        // the deletion ends after the service is gone
        service.requestDownload(uri);
        runHost();
        broadcasts.clear();
        assertTrue(service.deleteCache(uri));
        // The service is destroyed straight after the request, yet the file must still be removed
        // and DELETED broadcast.
        controller.destroy();
        awaitBroadcast("DELETED");
        assertFalse(file.exists());
    }

    @Test
    public void switchingFilesSavesTheOldOneAndLoadsTheNewOne() throws Exception {
        String uri = base + "/song.mp3";
        service.setCurrentFile("first");
        runHost();
        service.requestDownload(uri);
        runHost();
        // Switching files starts a save of the old file and then a load of the new one, in that
        // order, and drops the old file's entries from memory at once.
        service.setCurrentFile("second");
        assertEquals(AudioCacheSaver.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(AudioCacheLoader.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(service.hasItem(uri));

        // back to a file that only its cache file holds
        AudioCacheService.registerCache("first", null);
        broadcasts.clear();
        service.setCurrentFile("first");
        runHost();
        // LOADED shows that the entries came back from the cache file.
        assertTrue(actions().contains("LOADED"));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void saveCacheOnlyIfChangedAndLoadWaitsForTheSave() throws Exception {
        service.setCurrentFile("saved");
        runHost();
        Intent save = new Intent("com.example.jaiponggagakmp3.AudioCache.action.SAVE_CACHE")
                .putExtra(X + "ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED set and no change since the load, no saver is started.
        service.onStartCommand(save, 0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        service.setStatus("a", CacheStatus.READY);
        // After a change, the save starts a saver. The LOAD_CACHE command that follows starts
        // nothing yet, because it waits for the save to finish.
        service.onStartCommand(save, 0, 1);
        service.onStartCommand(new Intent("com.example.jaiponggagakmp3.AudioCache.action.LOAD_CACHE"), 0, 2);
        Intent saver = nextStarted();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        service.setStatus("b", CacheStatus.READY);
        // Running the saver ends the save, and only then is the waiting loader started.
        handle(serviceFor(saver), saver);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioCacheLoader.class.getName(), nextStarted().getComponent().getClassName());
        // the change made while the save ran is still to be saved
        service.onStartCommand(save, 0, 3);
        assertEquals(AudioCacheSaver.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void mergeAndDeleteTakesAnotherCacheFilesEntriesOnce() throws Exception {
        // A separate map saved under "other" with one cached entry serves as the file to merge.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("old", "/tmp/old.mp3");
        other.setAvailable("old", true);
        other.save(app, "other");
        service.setCurrentFile("main");
        runHost();
        // The merged entry must appear in the current file, and the other file must then be
        // removed; its removal is awaited by polling.
        service.mergeAndDelete("other");
        runHost();
        assertTrue(service.isCached("old"));
        awaitFileGone(app.getFileStreamPath("other"));

        // A second merge of the now-missing file starts no service, so the entries are taken only
        // once.
        service.mergeAndDelete("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = base + "/song.mp3";
        service.setCurrentFile("elsewhere");
        runHost();
        service.requestDownload(uri);
        // The download is queued while "elsewhere" is current, and the current file changes before
        // it runs.
        Intent download = nextStarted();
        service.setCurrentFile("current");
        runHost();
        broadcasts.clear();
        handle(serviceFor(download), download);
        runHost();
        // The finished download must be recorded in the file it was queued for, not the current
        // one. No DOWNLOADING broadcast is sent for it, though DOWNLOADED still names the uri.
        assertFalse(service.hasItem(uri));
        assertFalse(actions().contains("DOWNLOADING"));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(AudioCacheMap.load(app, "elsewhere").isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundClientsGetTheServiceAndItsGetters() throws Exception {
        // START_NOT_STICKY means Android won't recreate the service with a null intent after
        // killing it.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(
                new Intent("com.example.jaiponggagakmp3.AudioCache.action.START"), 0, 1));
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        assertSame(service, binder.getService());
        // Values set on the service show up through the binder because getService returns the same
        // object.
        service.setProgressStatus("u", 40, CacheStatus.QUEUED);
        service.setAvailable("u", true);
        CacheItem item = binder.getService().getCacheItem("u");
        assertEquals(40, item.progress);
        assertEquals(CacheStatus.QUEUED, item.status);
        assertTrue(service.hasItem("u") && service.isCached("u"));
        assertFalse(service.hasItem("v"));
        // The test expects the cache folder to be audio_cache inside the JVM's temporary
        // directory.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath(), service.getCachePath());
    }

    /**
     * Each response declares the full SONG length. The slow variant writes the first 65536 bytes
     * and flushes them so the client can start reading, then blocks on slowRest before writing the
     * remaining 34464.
     */
    private HttpHandler respond(final String type, final boolean slow) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, SONG.length);
                OutputStream out = exchange.getResponseBody();
                out.write(SONG, 0, slow ? 65536 : SONG.length);
                if (slow) {
                    out.flush();
                    try {
                        slowRest.await();
                    } catch (InterruptedException e) {
                        // An interrupt while waiting ends the exchange with an IOException.
                        throw new java.io.IOException(e);
                    }
                    out.write(SONG, 65536, SONG.length - 65536);
                }
                out.close();
            }
        };
    }

    /** The host: hands every started intent to the service it names until none is left. */
    private void runHost() throws Exception {
        // Idles first so work posted before runHost is finished. It idles again after each intent,
        // because handling one can post more work or start further services, which the loop then
        // picks up.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            handle(serviceFor(intent), intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    private Service serviceFor(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Created on first use and reused afterwards.
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create().get());
        }
        return services.get(type);
    }

    /** onStartCommand, then, as IntentService does on its worker, onHandleIntent. */
    private static void handle(Service target, Intent intent) {
        try {
            // Only actions ending in action.CANCEL go to onStartCommand, so they take effect at
            // once. Every other intent skips onStartCommand and goes straight to onHandleIntent by
            // reflection. getDeclaredMethod finds onHandleIntent only when the service class
            // itself declares it.
            if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL")) {
                target.onStartCommand(intent, 0, 1);
            } else {
                target.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(target, intent);
            }
        } catch (Exception e) {
            // Reflection failures, including an exception thrown inside onHandleIntent, surface as
            // a single unchecked failure.
            throw new RuntimeException(e);
        }
    }

    private void awaitBroadcast(String action) throws Exception {
        // Up to 500 polls at 10 ms, about 5 seconds, each idling the main looper so that posted
        // broadcasts are delivered. The assert message lists the actions seen.
        for (int i = 0; i < 500 && !actions().contains(action); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(actions() + " has no " + action, actions().contains(action));
    }

    private static void awaitFileGone(File file) throws Exception {
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
    }

    /**
     * Returns the latest broadcast whose action ends with the given name, or null if there is
     * none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + action)) {
                found = intent;
            }
        }
        return found;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (!intent.getAction().endsWith("STATUS_CHANGE")) {
                // Keeps only the part after the last dot. STATUS_CHANGE broadcasts are left out
                // here and read by statusChanges instead.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private List<String> statusChanges(String uri) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Keeps only STATUS_CHANGE broadcasts whose FILE extra equals the uri, in arrival
            // order.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(X + "FILE"))) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return statuses;
    }
}
