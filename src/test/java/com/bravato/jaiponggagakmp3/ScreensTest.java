/*
 * Launches each of the two player screens from its launcher intent and taps cells of its track
 * grid to check the track info dialog, the error toast and playlist loading. The screens do this
 * work off the main thread. The helpers therefore sleep briefly and run the main looper in a
 * polling loop until a screen field, a toast or the grid shows the result. Screen fields are read
 * and written by name through reflection. Tags are faked by registering them with
 * ShadowMediaMetadataRetriever under the file's path.
 */
package com.bravato.jaiponggagakmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Both screens, started from their launcher intent; the test taps the grid's cells. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row gives the screen, the name of its field that records a failed item's type, and
        // the detail text that screen shows for the first track.
        return Arrays.asList(new Object[][] {
                {Audioplayer_1583494160_b4bbc6d021.class, "failedItemType", "jaipong_01.mp3"},
                {Audioplayer_1583494591_e1afeddbc7.class, "failedItemType", "Jaipong, first track"}});
    }

    private final Class<? extends Activity> screenClass;
    private final String errorField;
    private final String firstTrackDetail;
    private Activity screen;

    public ScreensTest(Class<? extends Activity> screenClass, String errorField,
                       String firstTrackDetail) {
        this.screenClass = screenClass;
        this.errorField = errorField;
        this.firstTrackDetail = firstTrackDetail;
    }

    @Before
    public void setUp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() carries the activity through create, start and resume and makes it visible, so
        // the grid's cells exist for tap().
        screen = Robolectric.buildActivity(screenClass, launcher).setup().get();
    }

    @Test
    public void taggedFileShowsItsInfoThenAnUntaggedOneBlanksIt() throws Exception {
        // The empty file gives the first track a local path, and the metadata below is keyed by
        // that path.
        String path = createFile("jaipong_01.mp3");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1990");
        tap(0);
        // infoArtist is set only once the background work is done, so waiting on it keeps the
        // dialog from being read early.
        waitFor("infoArtist", "Artist");
        assertEquals(Arrays.asList("Jaipong 1", "Artist", "Album", "1990", "", firstTrackDetail),
                infoTexts());
        // Dialog 2 is the one infoTexts() reads; dialog 3 is never created on this path.
        assertTrue(shadowOf(screen).getDialogById(2).isShowing());
        assertNull(shadowOf(screen).getDialogById(3));

        // The third track gets a file but no tags, and its blank fields replace the first track's
        // values instead of keeping them.
        createFile("gagak_03.mp3");
        tap(2);
        waitFor("infoTitle", "Gagak 3");
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(field("infoArtist"),
                field("infoAlbum"), field("infoYear")));
    }

    @Test
    public void trackWithoutLocalFileShowsBlankTags() throws Exception {
        // The second track has no file at all, yet the dialog still opens with its title and empty
        // tags.
        tap(1);
        waitFor("infoTitle", "Jaipong 2");
        assertEquals(Arrays.asList("Jaipong 2", "", "", "", ""), infoTexts().subList(0, 5));
        assertTrue(shadowOf(screen).getDialogById(2).isShowing());
    }

    @Test
    public void unreadableTagsShowAToastOnly() throws Exception {
        String path = createFile("jaipong_01.mp3");
        // The retriever throws for this path, so the screen shows a toast instead of the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("unreadable"));
        tap(0);
        // Polls for the toast for at most 500 passes of about 10 ms each.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            idle();
        }
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        // The info fields are never set when the tags can't be read.
        assertNull(field("infoTitle"));
    }

    @Test
    public void playlistTrackShowsThePlaylistsTracks() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder("fav", "Favourites").addTracks(
                new String[] {"x.mp3", "y.mp3"}, new String[] {"X", "Y"},
                new String[] {"", ""}, new String[] {"audio", "audio"}).build();
        // favourites.playlist is the file the playlist cell at position 3 reads, which the error
        // test below also relies on.
        new Playlist.PlaylistLoader(playlist).save(screen, "favourites.playlist");
        tap(3);
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.track_grid);
        // Tapping a playlist cell swaps the grid's contents for the playlist's tracks; this waits
        // until the adapter holds the two.
        for (int i = 0; i < 500 && grid.getAdapter().getItemCount() != 2; i++) {
            idle();
        }
        assertEquals(Arrays.asList("X", "Y"), Arrays.asList(cellText(grid, 0), cellText(grid, 1)));
    }

    @Test
    public void playlistErrorsKeepTheItemTypeForMissingAndUnreadableFilesOnly() throws Exception {
        // With no favourites.playlist yet, the load fails and the screen records the item type
        // playlist.
        tap(3);
        waitFor(errorField, "playlist");

        // Cleared first, so the second wait proves that the malformed file sets the field again.
        setField(errorField, null);
        FileOutputStream out = screen.openFileOutput("favourites.playlist", 0);
        out.write("{".getBytes("UTF-8"));
        out.close();
        tap(3);
        waitFor(errorField, "playlist");

        setField(errorField, "earlier");
        // The screen's load listener is called directly; with code -2 it leaves the recorded type
        // alone, so the earlier value stays.
        AudioItem item = new AudioItem("p", "P", "", "playlist");
        PlaylistFetcher.PlaylistListener listener = screen instanceof Audioplayer_1583494160_b4bbc6d021
                ? new Audioplayer_1583494160_b4bbc6d021_PlaylistLoadListener(
                        (Audioplayer_1583494160_b4bbc6d021) screen, item)
                : new PlaylistLoadListener((Audioplayer_1583494591_e1afeddbc7) screen, item);
        listener.onLoadError("playlist", -2);
        assertEquals("earlier", field(errorField));
    }

    private void tap(int position) {
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.track_grid);
        // findViewHolderForAdapterPosition returns only cells that are laid out, so the tapped
        // position must be on screen.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String cellText(RecyclerView grid, int position) {
        // Grid cells are plain TextViews showing the track title.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    private List<String> infoTexts() {
        Dialog dialog = shadowOf(screen).getDialogById(2);
        List<String> texts = new ArrayList<String>();
        // The six info views, in the order the tests compare them.
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year,
                R.id.info_comment, R.id.info_detail}) {
            texts.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Runs the main looper until the background work has set the field. */
    private void waitFor(String name, String value) throws Exception {
        // Up to 500 passes of a 10 ms sleep plus a looper drain, roughly five seconds, before the
        // final assertion reports the value last seen.
        for (int i = 0; i < 500 && !value.equals(field(name)); i++) {
            idle();
        }
        assertEquals(value, field(name));
    }

    private static void idle() {
        try {
            // The sleep gives the background thread time to post its result before the looper
            // runs.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String createFile(String name) throws Exception {
        // An empty file in the app's files directory gives the track a local path, and that path
        // is the key under which metadata is registered.
        screen.openFileOutput(name, 0).close();
        return screen.getFileStreamPath(name).getPath();
    }

    private Object field(String name) throws Exception {
        // No setAccessible is called, so the field must not be private; the test shares the
        // screens' package.
        return screenClass.getDeclaredField(name).get(screen);
    }

    private void setField(String name, Object value) throws Exception {
        screenClass.getDeclaredField(name).set(screen, value);
    }
}
