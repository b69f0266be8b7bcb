/*
 * Drives the track-info menu choice of both audio screens and checks what the info dialog shows,
 * or how a toast, a cancel or a restore is handled. The status page is served by AppHost, and
 * metadata comes from the retriever shadow. open builds a screen and loads it with a three-track
 * playlist. askTrackInfo starts the lookup, and awaitInfoDialog polls the main looper until the
 * info dialog, not the progress dialog, is showing. holdAsyncTasks lets a test keep AsyncTask work
 * from running until it chooses. The static helpers are also used by RingtoneTest.
 */
package com.mivorio.dev711926.app761212;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * The track-info dialog of both audio screens, for a live stream (its host's status
 * page), an asset and a remote file (their metadata), and its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The stream's status page is what the tests serve at the path /7.html.
     */
    static final String STREAM = "http://radio.example.net:8000/live";
    static final String FILE = "http://audio.example.com/sounds/chime.wav";
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio276761.class, Audio276776.class);
    private static final int ASSET_ROW = 0;
    private static final int FILE_ROW = 1;
    private static final int STREAM_ROW = 2;

    private AppHost host;

    @Before
    public void setUp() {
        // A fresh host for every test. Its hits count is read to prove whether a fetch happened.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
        Audio276761_PlaylistManager.setCurrentPlaylist(null);
        Audio276776_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Opens the screen and hands it, as its playlist manager does, a list of the screen's asset
     * tone (in the given assets folder), the remote file and the live stream.
     */
    static Activity open(Class<? extends Activity> screen, String folder) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        tracks.add(new AudioItem(screen == Audio276761.class ? "low_tone.wav" : "welcome_tone.wav",
                "Tone", "A short tone", AudioItem.Source.ASSET));
        tracks.add(new AudioItem(FILE, "Chime", "A chime fetched from the web", AudioItem.Source.REMOTE));
        tracks.add(new AudioItem(STREAM, "Example Radio", "A live radio stream", AudioItem.Source.LIVE));
        // The id's folder part names the assets folder in which the asset row is looked up.
        // "Missing" gives a folder without the tone.
        Playlist playlist = new Playlist(folder + "/playlist_test", tracks);
        if (screen == Audio276761.class) {
            Audio276761_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio276776_PlaylistManager.setCurrentPlaylist(playlist);
        }
        // The screen learns of the playlist set above through this broadcast. Idling runs the
        // receiver before the screen is returned.
        Intent loaded = new Intent("com.mivorio.dev711926.app761212." + screen.getSimpleName()
                + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        activity.sendBroadcast(loaded);
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task now due on the main looper, including receivers and posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work on other threads.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds. Between checks the thread sleeps 10 ms and idles the main
        // looper, so results posted from worker threads are delivered.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Holds back each AsyncTask started from now on in the returned list, for the test to run;
     * ShadowPausedAsyncTask.reset() ends this.
     */
    static List<Runnable> holdAsyncTasks() {
        final List<Runnable> held = new ArrayList<Runnable>();
        // Each task's work is stored instead of run. The list stays live, so tasks started later
        // also land in it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable work) {
                held.add(work);
            }
        });
        return held;
    }

    /**
     * Picks "Track info" in the row's context menu.
     */
    private static void askTrackInfo(Activity activity, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        // Group 6 is the track-info action, and the item id is the row.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /**
     * Waits for the track-info dialog, which holds the title view.
     */
    private static Dialog awaitInfoDialog() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The progress dialog is a dialog too, so the title view is what tells the info
                // dialog apart.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the track-info dialog. Robolectric prepares a managed dialog only when it creates
     * it, so the dialog is also removed, to be prepared afresh next time as Android does.
     */
    private static void close(Activity activity, Dialog dialog) {
        dialog.dismiss();
        activity.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static TrackInfoTask runningTask(Activity activity) {
        // Reads the screen's trackInfoTask field, which the tests expect to be null once a lookup
        // has failed or been cancelled.
        return activity instanceof Audio276761 ? ((Audio276761) activity).trackInfoTask
                : ((Audio276776) activity).trackInfoTask;
    }

    @Test
    public void aLiveStreamShowsItsHostsStatusOnBothScreens() throws Exception {
        // The page's fields are listeners, status, peak, maximum, unique, bitrate, then the title,
        // which may hold commas. Here that gives 7 listeners, status 1, peak 12, maximum 100, 5
        // unique, 128 kbps and the title "Band - Song, live".
        host.serve("/7.html", "text/html", ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>7,1,12,100,5,128,Band - Song, live</body></html>").getBytes(StandardCharsets.UTF_8));
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, screen.getSimpleName());
            askTrackInfo(activity, STREAM_ROW);
            Dialog dialog = awaitInfoDialog();
            // Line breaks follow the platform separator, so the expected texts are built with it.
            String nl = System.getProperty("line.separator");
            // The title joins the track name and the song from the page with a blank line, and
            // status 1 reads as Online.
            assertEquals("Example Radio" + nl + nl + "Band - Song, live", text(dialog, R.id.title_text));
            assertEquals("Online" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 12" + nl
                    + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals("A live radio stream", text(dialog, R.id.description_text));
            // A stream has no artist, so the artist row is hidden.
            assertFalse(shown(dialog, R.id.artist_text));
            close(activity, dialog);
        }
    }

    @Test
    public void aHostWithoutStatusPageIsNotAskedAgainOnBothScreens() throws Exception {
        // A page without the comma-separated numbers must be treated as no status page at all.
        host.serve("/7.html", "text/html", "<html><body>No status here</body></html>".getBytes(StandardCharsets.UTF_8));
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, screen.getSimpleName());
            // Hits are read after open, so only the info request is counted.
            int hits = host.hits.get();
            askTrackInfo(activity, STREAM_ROW);
            Dialog dialog = awaitInfoDialog();
            assertEquals("Example Radio", text(dialog, R.id.title_text));
            assertEquals("A live radio stream", text(dialog, R.id.description_text));
            assertFalse(shown(dialog, R.id.shoutcast_text));
            // Exactly one fetch was made, and the status row stays hidden.
            assertEquals(hits + 1, host.hits.get());
            close(activity, dialog);

            askTrackInfo(activity, STREAM_ROW);
            // The second request needs no fetch, so idling alone shows the dialog and the hit
            // count does not change.
            idle();
            Dialog again = ShadowDialog.getLatestDialog();
            assertTrue(again.isShowing());
            assertEquals("Example Radio", text(again, R.id.title_text));
            assertEquals(hits + 1, host.hits.get());
        }
    }

    @Test
    public void anAssetAndARemoteFileShowTheirMetadataOnBothScreens() throws Exception {
        // Robolectric keys a descriptor data source by the descriptor and offset; the offset of
        // an asset in the resource APK tells the assets apart.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // The remote file's metadata is keyed by its URL with no headers, and it includes a year.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, screen.getSimpleName());
            AssetFileDescriptor asset = activity.getAssets().openFd(screen.getSimpleName() + "/"
                    + (screen == Audio276761.class ? "low_tone.wav" : "welcome_tone.wav"));
            // The asset's key uses its own descriptor offset and length, so it matches the
            // descriptor the screen opens for the same asset.
            DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
            asset.close();
            ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

            askTrackInfo(activity, ASSET_ROW);
            Dialog dialog = awaitInfoDialog();
            assertEquals("Tone", text(dialog, R.id.title_text));
            assertEquals("Tone Maker", text(dialog, R.id.artist_text));
            assertEquals("Tones", text(dialog, R.id.album_text));
            // The asset has no year, so both the year text and its heading are hidden.
            assertFalse(shown(dialog, R.id.year_text));
            assertFalse(shown(dialog, R.id.year_heading));
            assertFalse(shown(dialog, R.id.shoutcast_text));
            assertEquals("A short tone", text(dialog, R.id.description_text));
            close(activity, dialog);

            askTrackInfo(activity, FILE_ROW);
            dialog = awaitInfoDialog();
            assertEquals("Chime", text(dialog, R.id.title_text));
            assertEquals("Bell Ringers", text(dialog, R.id.artist_text));
            assertEquals("Chimes", text(dialog, R.id.album_text));
            assertEquals("1999", text(dialog, R.id.year_text));
            // The remote file has a year, so its heading shows.
            assertTrue(shown(dialog, R.id.year_heading));
            close(activity, dialog);
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionOnBothScreens() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            // The folder "Missing" holds no tone, so opening the asset fails and only the title
            // and description remain.
            Activity activity = open(screen, "Missing");
            askTrackInfo(activity, ASSET_ROW);
            Dialog dialog = awaitInfoDialog();
            assertEquals("Tone", text(dialog, R.id.title_text));
            assertEquals("A short tone", text(dialog, R.id.description_text));
            assertFalse(shown(dialog, R.id.artist_text));
            // No task is left behind after the failure.
            assertNull(runningTask(activity));
            close(activity, dialog);
        }
    }

    @Test
    public void aRestoredAssetRequestBeforeThePlaylistIsBackShowsTitleAndDescription() throws Exception {
        // The metadata fetch is held back, so the request is still pending when the screen turns.
        holdAsyncTasks();
        try {
            Activity activity = open(Audio276776.class, "Audio276776");
            askTrackInfo(activity, ASSET_ROW);
            Bundle state = new Bundle();
            // State is saved while the request is still pending, so the new screen receives the
            // track that was asked for.
            new Instrumentation().callActivityOnSaveInstanceState(activity, state);

            // The new screen asks its manager for the playlist, which is not back yet. Android
            // shows the saved progress dialog again; Robolectric leaves that to the test.
            Robolectric.buildActivity(Audio276776.class).setup(state).get().showDialog(3);
            Dialog dialog = awaitInfoDialog();
            assertEquals("Tone", text(dialog, R.id.title_text));
            assertEquals("A short tone", text(dialog, R.id.description_text));
        } finally {
            // Puts the normal executor back so later tests run their tasks.
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void withoutAPendingTrackAToastSaysSoOnBothScreens() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, screen.getSimpleName());
            // Cleared so that the toast checked is the one this dialog causes.
            ShadowToast.reset();
            // The progress dialog opened with no track asked for, as after a restore that lost it.
            activity.showDialog(3);
            // Dialog 3 is the progress dialog. With no pending track it must give up at once with
            // a toast.
            idle();
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Robolectric's removeDialog forgets the dialog without dismissing it.
            assertNull(shadowOf(activity).getDialogById(3));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetchOnBothScreens() throws Exception {
        // A valid status page is served, yet the test expects it never to be fetched.
        host.serve("/7.html", "text/html", "<body>1,1,1,1,1,1,Song</body>".getBytes(StandardCharsets.UTF_8));
        // The fetch is held back until the dialog has been cancelled.
        List<Runnable> held = holdAsyncTasks();
        try {
            for (Class<? extends Activity> screen : SCREENS) {
                Activity activity = open(screen, screen.getSimpleName());
                askTrackInfo(activity, STREAM_ROW);
                // Right after the pick the task exists, but its work sits unrun in held.
                TrackInfoTask task = runningTask(activity);
                assertNotNull(task);
                Dialog progress = ShadowDialog.getLatestDialog();
                // Cancelling the progress dialog must cancel the task, clear the field and forget
                // dialog 3.
                progress.cancel();
                idle();
                assertTrue(task.isCancelled());
                assertNull(runningTask(activity));
                assertNull(shadowOf(activity).getDialogById(3));
                // The held work runs only after the cancel. The cancelled task must then show no
                // dialog, so the latest dialog is still the progress one.
                for (Runnable work : held) {
                    work.run();
                }
                held.clear();
                idle();
                assertSame(progress, ShadowDialog.getLatestDialog());
            }
            // Zero hits across both screens show that the cancelled fetches never reached the
            // host.
            assertEquals(0, host.hits.get());
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    /**
     * The status page's rules: -2 for a failed fetch (nothing is served at 7.html yet), -1 for a
     * page that is not one, -3 for a bad number; each failure ends with onResult(null).
     */
    @Test
    public void theStatusPageIsReadOrItsFaultIsNamed() throws Exception {
        // Each call serves a page and then runs StreamInfoTask on STREAM. An error is recorded as
        // "code url", and a result as its fields or "null".
        assertEquals("[-2 " + STREAM + ", null]", fetchStatus("/other.html", "1,1,1,1,1,1,Song"));
        assertEquals("[-1 " + STREAM + ", null]", fetchStatus("/7.html", "<html><body>1,1,1</body></html>"));
        assertEquals("[-3 " + STREAM + ", null]", fetchStatus("/7.html", "<body>1,one,1,1,1,1,Song</body>"));
        // Worked example: 2,0,3,4,5,6 gives current 2, status 0, peak 3, maximum 4, unique 5 and
        // bitrate 6, and the title keeps its comma.
        assertEquals("[0 2 3 4 5 6 Song, title]", fetchStatus("/7.html", "2,0,3,4,5,6,Song, title"));
    }

    private String fetchStatus(String path, String page) throws Exception {
        host.serve(path, "text/html", page.getBytes(StandardCharsets.UTF_8));
        final List<String> told = new ArrayList<String>();
        new StreamInfoTask(new StreamInfoTask.ResultListener() {
            @Override
            public void onResult(PlaylistResponse r) {
                // A result is written as status, current, peak, maximum, unique, bitrate and
                // title, an order that differs from the page's.
                told.add(r == null ? "null" : r.streamStatus + " " + r.currentListeners + " " + r.peakListeners + " "
                        + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate + " " + r.getTitle());
            }

            @Override
            public void onError(String result, int errorCode) {
                told.add(errorCode + " " + result);
            }
        }).execute(STREAM);
        // An error entry starts with its minus code and is followed by onResult(null). The wait
        // therefore ends only at that final entry, not at the error alone.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return told.size() > 0 && !told.get(told.size() - 1).startsWith("-");
            }
        });
        return told.toString();
    }
}
