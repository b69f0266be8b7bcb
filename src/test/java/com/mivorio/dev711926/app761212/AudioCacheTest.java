/*
 * Drives AudioCacheService through its action intents and its public setters. Every check runs off
 * the broadcasts it sends, which are recorded in arrival order, and off its item map. Each test
 * follows the same cycle: `command` starts the cache service with an action, then `awaitBroadcast`
 * repeatedly hands the intents it queued to the helper services they name and idles the main
 * looper until the wanted event shows up. The local server serves a normal track, an HTML page,
 * and a track that stalls mid-body until the test releases it.
 */
package com.mivorio.dev711926.app761212;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import com.mivorio.dev711926.app761212.CacheItem.CacheItemStatus;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService's download, delete, save and load, driven by its own intents, with the
 * services it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader) run from what
 * ShadowApplication records, and judged by its broadcasts. Remote tracks come from a local HTTP
 * server reached through the http.proxyHost setting.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the cache's actions, extras and broadcast names.
     */
    private static final String P = "com.mivorio.dev711926.app761212.";
    private static final String BROADCAST = P + "AudioCache.broadcast.";
    /**
     * The host is never resolved: the proxy setting sends the request to the local server, which
     * routes on the path alone.
     */
    private static final String TRACK = "http://audio.example.com/sounds/chime.wav";

    private Application context;
    private HttpServer server;
    /**
     * 20000 zero bytes. The downloaded file's length is compared with this.
     */
    private final byte[] audio = new byte[20000];
    /**
     * Written on the server thread and read on the test thread.
     */
    private volatile String acceptHeader;
    private final AtomicInteger trackHits = new AtomicInteger();
    /**
     * Holds back the rest of `slow.wav`. It is also released in tearDown so the handler thread
     * does not wait out its 10 seconds.
     */
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cacheService;
    /**
     * Controllers for services started by the cache, keyed by class name, created on first start
     * and destroyed in tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Shared by `command` and `runStartedServices` so start ids only ever grow.
     */
    private int startId;
    /**
     * `indexOf` relies on this order to compare when events happened.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/chime.wav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
                trackHits.incrementAndGet();
                answer(exchange, "audio/wav", audio);
            }
        });
        server.createContext("/sounds/missing.wav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Status 200 with an HTML body, so the download can only fail on the content type.
                answer(exchange, "text/html; charset=utf-8", "<html>Not here</html>".getBytes("UTF-8"));
            }
        });
        server.createContext("/sounds/slow.wav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The first part, then the rest only once the test lets it go.
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // The declared length of 100000 bytes keeps the transfer open after the first 8192
                // bytes are sent.
                exchange.sendResponseHeaders(200, 100000);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(new byte[8192]);
                    out.flush();
                    // Waits at most 10 seconds. Then the remaining 100000 - 8192 = 91808 bytes are
                    // written.
                    slowReleased.await(10, TimeUnit.SECONDS);
                    out.write(new byte[100000 - 8192]);
                    out.close();
                } catch (InterruptedException | IOException e) {
                    // the downloader hung up
                }
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // Matches every broadcast name the tests look for, with the prefix added.
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // Only created here. Each command later starts it through the same controller, so one
        // service instance keeps its item map across commands.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a stalled handler finish before the server stops.
        slowReleased.countDown();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Destroys only services started through `runStartedServices`. The cache service is left
        // to its controller.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        context.unregisterReceiver(receiver);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        exchange.close();
    }

    @Test
    public void downloadFetchesTheTrackOnceAndThenFindsItInTheCache() throws Exception {
        command("DOWNLOAD", P + "extra.FROM_URI", TRACK);
        Intent downloaded = awaitBroadcast("DOWNLOADED");

        // The QUEUED status change must be the very first broadcast.
        assertEquals(0, indexOf("STATUS_CHANGE", "QUEUED"));
        assertTrue(indexOf("DOWNLOADING", null) < indexOf("DOWNLOADED", null));
        // The Accept header the downloader sent, captured by the handler.
        assertEquals("audio/*", acceptHeader);
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertTrue(path.endsWith("_chime.wav"));
        assertEquals(audio.length, new File(path).length());
        assertTrue(cacheService.isCached(TRACK));
        assertEquals(CacheItemStatus.DOWNLOADED, cacheService.getItemStatus(TRACK));

        // Clearing the list means the lookups below see only the second command.
        broadcasts.clear();
        command("DOWNLOAD", P + "extra.FROM_URI", TRACK);
        Intent again = awaitBroadcast("ALREADY_IN_CACHE");
        assertEquals(path, again.getStringExtra(P + "extra.TO_PATH"));
        // A hit in the cache leaves the item READY, not DOWNLOADED.
        assertEquals(CacheItemStatus.READY, cacheService.getItemStatus(TRACK));
    }

    @Test
    public void aDownloadedFileIsKeptWhenTheTrackIsDownloadedAgain() throws Exception {
        command("DOWNLOAD", P + "extra.FROM_URI", TRACK);
        awaitBroadcast("DOWNLOADED");
        // As the screens' cache tasks do when they cannot see the file.
        cacheService.setItemDownloaded(TRACK, false);
        broadcasts.clear();

        command("DOWNLOAD", P + "extra.FROM_URI", TRACK);
        awaitBroadcast("DOWNLOADED");

        // One request in total shows the second download reused the existing file instead of
        // fetching it.
        assertEquals(1, trackHits.get());
        assertEquals(-1, indexOf("DOWNLOADING", null));
        assertTrue(cacheService.isCached(TRACK));
    }

    @Test
    public void anHtmlAnswerIsAnError() throws Exception {
        String uri = "http://audio.example.com/sounds/missing.wav";
        command("DOWNLOAD", P + "extra.FROM_URI", uri);
        Intent error = awaitBroadcast("ERROR");

        // The error text includes the content type received.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItemStatus.ERROR, cacheService.getItemStatus(uri));
        assertFalse(cacheService.isCached(uri));
        assertFalse(new File(cacheService.getItemPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception {
        String uri = "http://audio.example.com/sounds/slow.wav";
        command("DOWNLOAD", P + "extra.FROM_URI", uri);
        // Waiting for DOWNLOADING means the transfer is stalled inside `slow.wav` when the cancel
        // arrives.
        awaitBroadcast("DOWNLOADING");

        cacheService.cancelDownload(uri);
        // Delivers whatever the cancel started before the stalled body is released.
        runStartedServices();
        slowReleased.countDown();
        // Polls for up to 500 × 10 ms = 5 seconds, running started services each time, because the
        // downloader notices the cancel on its own thread.
        for (int i = 0; i < 500 && cacheService.getItemStatus(uri) != CacheItemStatus.CANCELLED; i++) {
            Thread.sleep(10);
            runStartedServices();
        }

        assertEquals(CacheItemStatus.CANCELLED, cacheService.getItemStatus(uri));
        String path = cacheService.getItemPath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor the `.part` file may remain.
        assertFalse(new File(path + ".part").exists());
        assertEquals(-1, indexOf("DOWNLOADED", null));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        command("DOWNLOAD", P + "extra.FROM_URI", TRACK);
        awaitBroadcast("DOWNLOADED");
        File file = new File(cacheService.getItemPath(TRACK));
        assertTrue(file.exists());

        command("DELETE", P + "extra.FROM_URI", TRACK);
        Intent deleted = awaitBroadcast("DELETED");

        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cacheService.isCached(TRACK));
        // Deleting returns the item to READY.
        assertEquals(CacheItemStatus.READY, cacheService.getItemStatus(TRACK));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneStillRemovesTheFile() throws Exception {
        command("DOWNLOAD", P + "extra.FROM_URI", TRACK);
        awaitBroadcast("DOWNLOADED");
        File file = new File(cacheService.getItemPath(TRACK));
        // The background delete is held back until the service has been destroyed.
        List<Runnable> held = TrackInfoTest.holdAsyncTasks();
        try {
            command("DELETE", P + "extra.FROM_URI", TRACK);
            // The service is destroyed before the held delete work is run.
            cacheController.destroy();
            for (Runnable work : held) {
                work.run();
            }
            awaitBroadcast("DELETED");
        } finally {
            ShadowPausedAsyncTask.reset();
        }
        assertFalse(file.exists());
    }

    @Test
    public void aSavedCacheLoadsBackWithItsItems() throws Exception {
        // Gives the item a path, a downloaded flag, a progress of 1500 and PAUSED, so the load
        // below has something to restore.
        cacheService.setItemPath(TRACK, "/data/chime.wav");
        cacheService.setItemDownloaded(TRACK, true);
        cacheService.setItemStatusAt(TRACK, 1500, CacheItemStatus.PAUSED);
        command("SAVE_CACHE", P + "extra.FILENAME", "test_cache.dat");
        assertEquals("test_cache.dat", awaitBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Changing the item after saving means only the load can bring back the asserted values.
        cacheService.setItemStatusAt(TRACK, 0, CacheItemStatus.STOPPED);
        cacheService.setItemDownloaded(TRACK, false);
        command("LOAD_CACHE", P + "extra.FILENAME", "test_cache.dat");
        awaitBroadcast("LOADED");

        CacheItem item = cacheService.getCacheItem(TRACK);
        assertEquals(CacheItemStatus.PAUSED, item.status);
        assertTrue(item.downloaded);
        assertEquals("/data/chime.wav", item.path);
        assertEquals(1500, item.progress);

        // The loaded map reports its status changes too.
        broadcasts.clear();
        cacheService.setItemStatus(TRACK, CacheItemStatus.PLAYING);
        // Idling delivers the status broadcast the setter posted.
        ShadowLooper.idleMainLooper();
        assertEquals(0, indexOf("STATUS_CHANGE", "PLAYING"));
    }

    @Test
    public void aCacheNeverSavedLoadsEmpty() throws Exception {
        // The queued item must disappear when a file that was never written is loaded, and LOADED
        // is still sent.
        cacheService.setItemStatus(TRACK, CacheItemStatus.QUEUED);
        cacheService.requestCache("new_cache.dat");
        awaitBroadcast("LOADED");

        assertFalse(cacheService.hasItem(TRACK));
    }

    @Test
    public void anUnreadableCacheFileIsAnError() throws Exception {
        // Writes a file in the app's files directory that cannot be parsed.
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad_cache.dat"));
        out.write("not json".getBytes("UTF-8"));
        out.close();
        cacheService.setItemStatus(TRACK, CacheItemStatus.QUEUED);
        cacheService.requestCache("bad_cache.dat");
        awaitBroadcast("ERROR");

        // On a failed load the item map is left as it was.
        assertTrue(cacheService.hasItem(TRACK));
    }

    /**
     * Starts AudioCacheService with action P + "AudioCache.action." + name and one String extra.
     */
    private void command(String name, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + name);
        intent.putExtra(extra, value);
        // Each command gets the next start id, so the service sees strictly rising ids.
        cacheController.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Hands every started service intent to its service, marshalled as the system does, and
     * delivers the broadcasts waiting on the main looper.
     */
    private void runStartedServices() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent started;
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            // A round trip through a Parcel unmarshals the extras as a real start would. Without
            // it, objects are passed by reference.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // The loader lets the app's Parcelable extras be read back.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // A service is built and created on its first start only. Later intents reuse its
                // controller and therefore its state.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs the started services until AudioCacheService has broadcast the event; fails after ten
     * seconds.
     */
    private Intent awaitBroadcast(String event) throws Exception {
        // 1000 tries with a 10 ms sleep between them, so about 10 seconds plus the time spent
        // running services.
        for (int i = 0; i < 1000; i++) {
            runStartedServices();
            int index = indexOf(event, null);
            if (index >= 0) {
                // Returns the earliest matching broadcast, not the latest.
                return broadcasts.get(index);
            }
            Thread.sleep(10);
        }
        fail("no " + event + " broadcast");
        return null;
    }

    /**
     * The index of the first broadcast of the event (with that STATUS extra, if status is not
     * null), or -1.
     */
    private int indexOf(String event, String status) {
        for (int i = 0; i < broadcasts.size(); i++) {
            Intent intent = broadcasts.get(i);
            if ((BROADCAST + event).equals(intent.getAction())
                    && (status == null || status.equals(intent.getStringExtra(P + "extra.STATUS")))) {
                return i;
            }
        }
        return -1;
    }
}
