package com.mivorio.dev711926.app761212;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Issue 7: the audio screens bind the cache, load their cache file, run their cache task, and
 * act on it from a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
    private static final String CHIME = "http://audio.example.com/sounds/chime.wav";

    private AppHost host;
    private final List<String> loaded = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.serve("/chime.wav", "audio/wav", new byte[4000]);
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

    private void openedAndLoaded() throws Exception {
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded.contains("Audio276761_cache.dat");
            }
        });
    }

    private void select(Activity activity, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
    }

    @Test
    public void contextMenuDownloadsDeletesAndRewinds() throws Exception {
        Activity activity = Robolectric.buildActivity(Audio276761.class).setup().get();
        openedAndLoaded();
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
        ActivityController<Audio276761> controller = Robolectric.buildActivity(Audio276761.class).setup();
        openedAndLoaded();
        final AudioCacheService cache = host.cacheService;

        controller.get().onTrackSelected(3);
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
}
