/*
 * Runs three IntentService playlist managers through the same save, load, expand and cancel jobs.
 * A test builds an intent from the manager's own action prefix and hands it to handle(). handle()
 * calls onHandleIntent and then drains the main looper so the local broadcasts reach the receiver.
 * The test then checks the broadcast names, their extras and the status the manager stored. The
 * current playlist and the stored status are reached through the manager's static methods by name
 * via call(), so setUp clears the playlist before every test.
 */
package com.bravato.jaiponggagakmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three PlaylistManagers, each run as Android runs it, through the same jobs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this fixed prefix for every manager, unlike action and broadcast names,
     * which use the per-manager prefix.
     */
    private static final String EXTRA = "com.bravato.jaiponggagakmp3.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, used to set file ages.
     */
    private static final long HOUR = 3600000L;

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1583493159_0331384c25_PlaylistManager.class},
                {Audioplayer_1583494160_b4bbc6d021_PlaylistManager.class},
                {Audioplayer_1583494591_e1afeddbc7_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order by the receiver; tests clear it between steps so each
     * assertBroadcasts sees only the last job's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private String prefix;
    private IntentService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(Class<? extends IntentService> manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        // Every action and broadcast name is this prefix followed by a suffix such as action.LOAD
        // or broadcast.ERROR.
        prefix = (String) call("getActionPrefix");
        // The cast makes null a single argument; without it the varargs call would take null as
        // the whole argument array.
        call("setCurrentPlaylist", (Playlist) null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches a filter only if all its categories are in the filter, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created but never started; handle() feeds it intents directly.
        service = Robolectric.buildIntentService(manager).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void savedPlaylistLoadsAgainFresh() throws Exception {
        call("setCurrentPlaylist", samplePlaylist());
        handle(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
        assertBroadcasts("PLAYLIST_SAVED");
        assertEquals("p.json", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the in-memory playlist makes the next load come from p.json, and a successful
        // load stores FRESH in place of SAVED.
        call("setCurrentPlaylist", (Playlist) null);
        broadcasts.clear();
        handle(load("p.json"));
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals("id1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        // Every saved field comes back; info was never set on the sample, so it is still null
        // after the round trip.
        assertEquals(Arrays.asList("id1", "Title", "Creator", "image.png", "Notes", null),
                Arrays.asList(loaded.id, loaded.title, loaded.creator, loaded.image,
                        loaded.annotation, loaded.info));
        assertEquals(1, loaded.tracks.size());
        AudioItem track = loaded.tracks.get(0);
        assertEquals(Arrays.asList("a.mp3", "A", "first", "audio"),
                Arrays.asList(track.path, track.title, track.description, track.type));
    }

    @Test
    public void ageCheckTakesTheTimeTheFileWasSaved() throws Exception {
        call("setCurrentPlaylist", samplePlaylist());
        handle(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
        // The saved file sits in the app's files directory, where openFileOutput and
        // getFileStreamPath both point.
        File file = app.getFileStreamPath("p.json");
        long now = System.currentTimeMillis();

        // A file 23 hours old is still young enough to load.
        file.setLastModified(now - 23 * HOUR);
        broadcasts.clear();
        handle(load("p.json"));
        assertBroadcasts("PLAYLIST_LOADED");

        // A file 25 hours old and one stamped an hour in the future are both refused as STALE.
        for (long age : new long[] {25 * HOUR, -HOUR}) {
            file.setLastModified(now - age);
            broadcasts.clear();
            handle(load("p.json"));
            assertBroadcasts("PLAYLIST_NOT_LOADED");
            assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }

        // createLoadIntent takes a file of any age
        broadcasts.clear();
        // This intent comes from the manager's own helper rather than load(), and it loads the
        // file even though its time is still an hour ahead from the loop's last pass.
        handle((Intent) call("createLoadIntent", (Context) app, "p.json"));
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadFailuresSayWhy() throws Exception {
        // Each failure has its own outcome: a missing file or an unparsable one gives
        // PLAYLIST_NOT_LOADED with NOT_FOUND or ERROR_LOADING, while an empty name gives the
        // general ERROR broadcast.
        handle(load("missing.json"));
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        broadcasts.clear();
        handle(load("broken.json"));
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        broadcasts.clear();
        handle(load(""));
        assertBroadcasts("ERROR");
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A failed load leaves no playlist behind.
        assertNull(call("getCurrentPlaylist"));
    }

    @Test
    public void expandAddsTheArrayTracksThenSaves() throws Exception {
        call("setCurrentPlaylist", samplePlaylist());
        // The four resource ids name the arrays the expansion reads; with SAVE_AFTER_EXPANDING the
        // same job also writes the file, hence two broadcasts in this order.
        handle(expand().putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("id1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertEquals("Creator", expanded.creator);
        // The single sample track plus the tracks from the arrays make four; the last has type
        // playlist, and fields such as creator survive expansion.
        assertEquals(4, expanded.tracks.size());
        assertEquals("Favourites", expanded.tracks.get(3).title);
        assertEquals("playlist", expanded.tracks.get(3).type);

        call("setCurrentPlaylist", (Playlist) null);
        broadcasts.clear();
        // Reloading shows the saved file holds the expanded track list, not the sample's single
        // track.
        handle(load("expanded.json"));
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals(4, ((Playlist) call("getCurrentPlaylist")).tracks.size());
    }

    @Test
    public void expandWithoutSaveFlagOrPlaylist() throws Exception {
        call("setCurrentPlaylist", samplePlaylist());
        // Without SAVE_AFTER_EXPANDING the filename is ignored: nothing is written and the status
        // stops at EXPANDED.
        handle(expand().putExtra(EXTRA + "FILENAME", "expanded.json"));
        assertBroadcasts("PLAYLIST_EXPANDED");
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertFalse(app.getFileStreamPath("expanded.json").exists());

        call("setCurrentPlaylist", (Playlist) null);
        broadcasts.clear();
        // Expanding with no current playlist gives an ERROR broadcast with ERROR_EXPANDING.
        handle(expand());
        assertBroadcasts("ERROR");
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveFailsWithoutPlaylistOrName() throws Exception {
        // There is no current playlist yet, so this save fails.
        handle(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
        assertBroadcasts("ERROR");
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        call("setCurrentPlaylist", samplePlaylist());
        broadcasts.clear();
        // With a playlist but no FILENAME extra the save also fails, and ERROR_SAVING is stored;
        // p.json never appears because neither save succeeded.
        handle(new Intent(prefix + "action.SAVE"));
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(app.getFileStreamPath("p.json").exists());
    }

    @Test
    public void cancelWinsOverLoadAndExpand() throws Exception {
        call("setCurrentPlaylist", samplePlaylist());
        handle(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
        // Cancel goes through onStartCommand, the entry Android uses for each start request, not
        // through handle(); the cancelled state it sets then holds for both later jobs.
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);

        broadcasts.clear();
        // Although p.json was just saved and is fresh, the load reports CANCELLED_LOADING.
        handle(load("p.json"));
        assertBroadcasts("ERROR");
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        broadcasts.clear();
        handle(expand());
        assertBroadcasts("ERROR");
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled expand still names the current playlist, which the cancelled load left in
        // place.
        assertEquals("id1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void busyChecksReadTheStoredStatus() throws Exception {
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // One row per stored status, with columns isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding. For example, LOADING counts only as loading-or-expanding, EXPANDING
        // counts for all three, and SAVED for none.
        boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true},
                {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // The status preferences file is named by the action prefix without its last
            // character, and the status is under the key STATUS. commit writes synchronously, so
            // the checks below read the new value.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", stored[i]).commit();
            assertEquals(stored[i], expected[i][0], call("isExpanding", (ContextWrapper) app));
            assertEquals(stored[i], expected[i][1], call("isLoadingOrExpanding", (ContextWrapper) app));
            assertEquals(stored[i], expected[i][2], call("isSavingOrExpanding", (ContextWrapper) app));
        }
    }

    /**
     * One track, with info left unset, so a loaded playlist can be compared field by field.
     */
    private static Playlist samplePlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id1", "Title");
        builder.creator = "Creator";
        builder.image = "image.png";
        builder.annotation = "Notes";
        return builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"},
                new String[] {"first"}, new String[] {"audio"}).build();
    }

    private Intent load(String filename) {
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The expand job reads its new tracks from these four parallel string arrays in the app
     * resources.
     */
    private Intent expand() {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /** Hands the intent to the service's worker as IntentService does. */
    private void handle(Intent intent) throws Exception {
        // Reflection reaches onHandleIntent, which is protected, and runs it on the test thread,
        // so the job has finished on return.
        manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        // Local broadcasts are posted to the main looper, so it must be drained before the
        // receiver has seen them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("readStatus", (ContextWrapper) app);
    }

    /**
     * Compares the broadcast names, stripped of prefix plus "broadcast.", with the expected list
     * in order; an extra or missing broadcast fails.
     */
    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        assertEquals(Arrays.asList(names), actions);
    }

    /** Calls one of the manager's static methods; each manager has its own. */
    private Object call(String name, Object... args) throws Exception {
        // The first declared method with the name is used whatever its parameters, and it is
        // invoked on null. The method must therefore be static, and args must fit its parameter
        // types.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                // Lets non-public static methods be called too.
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
