/*
 * Exercises the two audio screens against the AudioService that AppHost supplies. `open` builds a
 * screen and waits until its list has rows. The tests then tap rows and controls, and each tap is
 * followed by a short `play` so the looper and started services catch up. Timing checks rely on
 * every track lasting `AppHost.TRACK_MILLIS`, and each test runs on both screens where the
 * behaviour is shared.
 */
package com.mivorio.dev711926.app761212;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Both audio screens list their playlists and play them through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private static final Class<?>[] SCREENS = {Audio276761.class, Audio276776.class};

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The feed is served at any path ending in `/feed.xml`.
        host.serve("/feed.xml", "application/rss+xml", StartApp.FEED.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The list may fill from work on other threads, so this waits until the adapter has at least
     * one row. The controller is returned so callers can drive the lifecycle.
     */
    private ActivityController<? extends Activity> open(Class<?> screen) throws Exception {
        final ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.Adapter adapter = recycler(controller.get()).getAdapter();
                return adapter != null && adapter.getItemCount() > 0;
            }
        });
        return controller;
    }

    private static RecyclerView recycler(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tapRow(Activity activity, int position) {
        RecyclerView list = recycler(activity);
        // Rows only get view holders after a measure and layout, done here at 480 × 800, which the
        // test does not otherwise run.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The 10 ms of playback time delivers what the click posted.
        host.play(10);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.play(10);
    }

    @Test
    public void audio276761ListsItsTracksAtOnce() {
        // No waiting on this screen: its five rows are present straight after setup, and the fifth
        // is a live stream.
        Activity activity = Robolectric.buildActivity(Audio276761.class).setup().get();
        TrackListAdapter adapter = (TrackListAdapter) recycler(activity).getAdapter();
        assertEquals(5, adapter.getItemCount());
        assertEquals("Low tone", adapter.getItemAt(0).title);
        assertTrue(adapter.getItemAt(4).streamSource.isLive());
    }

    @Test
    public void controlsPlayPauseStopAndMoveOnBothScreens() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen).get();
            AudioService service = host.audioService;
            tapRow(activity, 0);
            assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
            assertEquals(((TrackListAdapter) recycler(activity).getAdapter()).getItemAt(0).title,
                    text(activity, R.id.track_title));
            // 3000 ms is shown as whole minutes and seconds, giving "0:03".
            assertEquals("0:03", text(activity, R.id.time_total));
            assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

            host.play(1000);
            assertEquals("0:01", text(activity, R.id.time_current));
            SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            // The listener is called directly with fromUser true, as a drag would. `play(0)` then
            // runs the seek without moving the clock.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
            host.play(0);
            assertEquals(2000, service.getPosition());

            click(activity, R.id.pause);
            assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            click(activity, R.id.play);
            assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
            assertEquals(0, service.getPlaylist().getCurrentIndex());

            click(activity, R.id.next);
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            click(activity, R.id.prev);
            assertEquals(0, service.getPlaylist().getCurrentIndex());
            assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

            // Stop is an options-menu item, not a view.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            host.play(10);
            assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        }
    }

    @Test
    public void aTrackThatEndsMovesOnByTheRepeatMode() throws Exception {
        Activity activity = open(Audio276761.class).get();
        AudioService service = host.audioService;
        // If the service has no playlist yet, the last index is taken as 4, the five-row list's
        // end.
        int last = service.getPlaylist() == null ? 4 : service.getPlaylist().size() - 1;

        tapRow(activity, last);
        // Playing 100 ms past the end with the default repeat mode stops playback.
        host.play(AppHost.TRACK_MILLIS + 100);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

        // With repeat-single, the same index starts again after the end.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        tapRow(activity, last);
        host.play(AppHost.TRACK_MILLIS + 100);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(last, service.getPlaylist().getCurrentIndex());

        // With repeat-all, the end of the last track wraps to index 0.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        host.play(AppHost.TRACK_MILLIS + 100);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatAreSwitchedKeptAndShownOnBothScreens() throws Exception {
        for (Class<?> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            Activity activity = controller.get();
            ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
            // The tint before the first click is kept, to compare after toggling.
            Object sequentialTint = shuffle.getColorFilter();
            click(activity, R.id.indicator_shuffle);
            assertEquals("SHUFFLE", activity.getSharedPreferences("com.mivorio.dev711926.app761212.AudioActivity", 0)
                    .getString("PLAYLIST_MODE", null));
            assertNotEquals(sequentialTint, shuffle.getColorFilter());
            click(activity, R.id.indicator_repeat);
            assertEquals(R.drawable.ic_repeat_one_black_24dp,
                    shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
            assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));

            // The screen is torn down and opened again, so the modes must come back from the
            // preferences.
            controller.pause().stop().destroy();
            Activity again = open(screen).get();
            ImageView repeat = (ImageView) again.findViewById(R.id.indicator_repeat);
            assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(shuffle.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
            click(again, R.id.indicator_shuffle);
            click(again, R.id.indicator_repeat);
            assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(sequentialTint, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        }
    }

    @Test
    public void shareSendsTheTrackTextOnBothScreens() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen).get();
            String title = ((TrackListAdapter) recycler(activity).getAdapter()).getItemAt(0).title;
            // A context item with group 4 and id 0 is the share action for the first row.
            RoboMenuItem share = new RoboMenuItem(0);
            share.setGroupId(4);
            activity.onContextItemSelected(share);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + title));

            tapRow(activity, 0);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
            sent = shadowOf(activity).getNextStartedActivity();
            // Only the text before " http" is compared. Any link after it is ignored.
            assertEquals("Listening to " + title, sent.getStringExtra(Intent.EXTRA_TEXT).split(" http")[0]);
        }
    }

    @Test
    public void aTrackThePlayerCannotPlayShowsItsError() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen).get();
            TrackListAdapter adapter = (TrackListAdapter) recycler(activity).getAdapter();
            int remote = 0;
            // Finds the first remote row, and assumes one exists.
            while (!adapter.getItemAt(remote).isRemote()) {
                remote++;
            }
            // The shadow player fails with this exception when that URI is set as the data source.
            ShadowMediaPlayer.addException(DataSource.toDataSource(adapter.getItemAt(remote).uri),
                    new IOException("unreachable"));
            tapRow(activity, remote);
            assertEquals(AudioService.PlayerState.Stopped, host.audioService.getPlayerState());
            // The error message takes the place of the track title.
            assertTrue(text(activity, R.id.track_title).contains("unreachable"));
            assertFalse(host.audioService.isPlaying());
        }
    }

    @Test
    public void thePositionGoesOutOnceEachSecondBeforeAndAfterAPause() throws Exception {
        // Counts every POSITION_CHANGED broadcast the app sends.
        final AtomicInteger positions = new AtomicInteger();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                positions.incrementAndGet();
            }
        }, new IntentFilter("com.mivorio.dev711926.app761212.broadcast.POSITION_CHANGED"));
        Activity activity = open(Audio276761.class).get();
        tapRow(activity, 0);
        host.play(1000);
        // One second of playback must give exactly one position broadcast.
        assertEquals(1, positions.getAndSet(0));

        // Pausing and resuming must not add an extra update or restart the count, so the next
        // second again gives exactly one.
        click(activity, R.id.pause);
        click(activity, R.id.play);
        host.play(1000);
        assertEquals(1, positions.get());
    }
}
