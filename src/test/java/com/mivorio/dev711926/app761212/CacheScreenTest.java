package com.mivorio.dev711926.app761212;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The audio screens bind the cache, load their cache file, run their cache task on it, and act
 * on it from a row's context menu, playing what "Download and play" fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
    private static final String CHIME = "http://audio.example.com/sounds/chime.wav";
    private static final String EPISODE = "http://podcast.example.org/episode1.mp3";
    private static final Class<?>[] SCREENS = {Audio276761.class, Audio276776.class};

    private AppHost host;
    private final List<String> loaded = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.serve("/chime.wav", "audio/wav", new byte[4000]);
        host.serve("/episode1.mp3", "audio/mpeg", new byte[4000]);
        host.serve("/feed.xml", "application/rss+xml", StartApp.FEED.getBytes(StandardCharsets.UTF_8));
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FILENAME"));
            }
        }, new IntentFilter("com.mivorio.dev711926.app761212.AudioCache.broadcast.LOADED"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Opens the screen and waits for its list and its cache file's LOADED.
     */
    private ActivityController<? extends Activity> open(Class<?> screen) throws Exception {
        final ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
        final String cacheFile = screen.getSimpleName() + "_cache.dat";
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.Adapter adapter = adapter(controller.get());
                return adapter != null && adapter.getItemCount() > 0 && loaded.contains(cacheFile);
            }
        });
        return controller;
    }

    private static TrackListAdapter adapter(Activity activity) {
        return (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * A cache file that lists the uri as downloaded to a file that is gone.
     */
    private void writeCache(String name, String uri) throws IOException {
        String gone = new File(host.app.getFilesDir(), "gone.wav").getPath();
        FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), name));
        out.write(("{\"" + uri + "\":{\"status\":\"STOPPED\",\"downloaded\":true,\"path\":\"" + gone
                + "\",\"progress\":0}}").getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private void select(Activity activity, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
    }

    @Test
    public void contextMenuDownloadsDeletesAndRewinds() throws Exception {
        Activity activity = open(Audio276761.class).get();
        final AudioCacheService cache = host.cacheService;

        select(activity, 12, 3);
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getCacheItem(CHIME).downloaded;
            }
        });
        final File file = new File(cache.getItemPath(CHIME));
        assertEquals(4000, file.length());

        cache.setItemProgress(CHIME, 1500);
        select(activity, 18, 3);
        assertEquals(0, cache.getCacheItem(CHIME).progress);

        select(activity, 19, 3);
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !file.exists() && !cache.getCacheItem(CHIME).downloaded;
            }
        });
    }

    @Test
    public void boundScreenLoadsItsCacheAndItsTaskMarksTracks() throws Exception {
        ActivityController<? extends Activity> controller = open(Audio276761.class);
        final AudioCacheService cache = host.cacheService;

        ((Audio276761) controller.get()).onTrackSelected(3);
        host.play(10);
        cache.setItemPath("http://radio.example.net:8000/live", new File(host.app.getFilesDir(), "gone.wav").getPath());
        cache.setItemDownloaded("http://radio.example.net:8000/live", true);

        controller.stop().start();
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getItemStatus(CHIME) == CacheItem.CacheItemStatus.STREAMING
                        && !cache.getCacheItem("http://radio.example.net:8000/live").downloaded;
            }
        });
    }

    @Test
    public void downloadAndPlayPlaysTheFetchedTrackOnBothScreens() throws Exception {
        for (Class<?> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            Activity activity = controller.get();
            int row = 0;
            while (!adapter(activity).getItemAt(row).isDownloadable() || adapter(activity).getItemAt(row).streamSource.isLive()) {
                row++;
            }
            final String uri = adapter(activity).getItemAt(row).uri;
            final AudioService player = host.audioService;

            select(activity, 11, row);
            host.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return player.isPlaying() && uri.equals(player.getCurrentItem().uri);
                }
            });
            assertTrue(new File(host.cacheService.getItemPath(uri)).exists());

            activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            select(activity, 12, row);
            host.play(10);
            assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());

            select(activity, 11, row);
            host.play(10);
            assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
            controller.pause().stop().destroy();
            host.play(10);
        }
    }

    @Test
    public void aLoadedCacheFileLosesGoneFilesAndMarksThePlayingTrackOnBothScreens() throws Exception {
        writeCache("Audio276761_cache.dat", CHIME);
        ActivityController<? extends Activity> controller = open(Audio276761.class);
        final AudioCacheService cache = host.cacheService;
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.getCacheItem(CHIME).downloaded;
            }
        });
        controller.pause().stop().destroy();

        writeCache("Audio276776_cache.dat", EPISODE);
        controller = open(Audio276776.class);
        int row = 0;
        while (adapter(controller.get()).getItemAt(row).isRemote()) {
            row++;
        }
        final String tone = adapter(controller.get()).getItemAt(row).uri;
        ((Audio276776) controller.get()).onTrackSelected(row);
        host.play(10);
        controller.stop().start();
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(loaded, "Audio276776_cache.dat") == 2
                        && !cache.getCacheItem(EPISODE).downloaded
                        && cache.getItemStatus(tone) == CacheItem.CacheItemStatus.PLAYING;
            }
        });
    }
}
