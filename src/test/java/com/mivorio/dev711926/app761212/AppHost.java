/*
 * Test harness that stands in for the device around the app. The constructor creates the two audio
 * services and registers their binders so the app's bindService calls reach them. `pump` and
 * `play` advance the main looper and hand queued service starts to services in the `running` map.
 * `serve` lazily starts one local HTTP server and points `http.proxyHost` at it, so plain-http
 * URLs for any host land there. `close` must be called to clear those properties and destroy every
 * service, including ones `pump` created.
 */
package com.mivorio.dev711926.app761212;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part under Robolectric: it runs the services that the app starts and binds, plays
 * media through Robolectric's MediaPlayer with a duration for every data source, and serves the
 * remote hosts that the shipped data names from a local HTTP server, through http.proxyHost.
 */
final class AppHost {
    /**
     * Every data source reports 3000 ms, so a track shows "0:03" in total and ends after three
     * seconds of `play`.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * Services keyed by class. It is shared by `pump`, which reuses or adds to it, and `close`,
     * which destroys every entry.
     */
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    /**
     * Answers keyed by path suffix. `types` holds the content type for the same key.
     */
    private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
    private final Map<String, String> types = new HashMap<String, String>();
    /**
     * Counts every request, including those answered with 404.
     */
    final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        audioService = Robolectric.setupService(AudioService.class);
        cacheService = Robolectric.setupService(AudioCacheService.class);
        running.put(AudioService.class, audioService);
        running.put(AudioCacheService.class, cacheService);
        // A bindService call for AudioService gets audioService's own binder. The cache service is
        // only matched when the intent carries the START action shown.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev711926.app761212.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Serves body as the answer for every request whose path ends with the given suffix.
     */
    AppHost serve(String pathSuffix, String contentType, byte[] body) throws IOException {
        // The server is created on the first `serve` call only, and port 0 lets the system pick a
        // free port. Later calls just add suffixes.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    hits.incrementAndGet();
                    String path = exchange.getRequestURI().getPath();
                    byte[] answer = null;
                    String type = null;
                    // Each stored suffix is tested against the path. The last match seen in the
                    // map's iteration wins, so suffixes should not overlap.
                    for (Map.Entry<String, byte[]> entry : bodies.entrySet()) {
                        if (path.endsWith(entry.getKey())) {
                            answer = entry.getValue();
                            type = types.get(entry.getKey());
                        }
                    }
                    if (answer == null) {
                        // A length of -1 sends 404 with no body.
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.getResponseHeaders().set("Content-Type", type);
                        exchange.sendResponseHeaders(200, answer.length);
                        OutputStream out = exchange.getResponseBody();
                        out.write(answer);
                        out.close();
                    }
                    exchange.close();
                }
            });
            server.start();
            // Plain-http requests then go to the proxy with the full URL. The handler matches only
            // on the path, so the host named in the URL does not matter.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        bodies.put(pathSuffix, body);
        types.put(pathSuffix, contentType);
        return this;
    }

    /**
     * The server is stopped with no delay. The proxy properties are cleared so later tests connect
     * directly.
     */
    void close() {
        if (server != null) {
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        for (Service service : running.values()) {
            service.onDestroy();
        }
    }

    /**
     * Hands every started service intent to its service and idles the main looper, until
     * nothing is left.
     */
    void pump() {
        // Idling first runs posted work that may queue service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService consumes each recorded intent. A service class not already running
        // is built and created once, then reused for later intents.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                Service service = running.get(cls);
                if (service == null) {
                    service = (Service) Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                    running.put(cls, service);
                }
                // Each start is delivered with flags 0 and startId 1.
                service.onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each start lets its broadcasts and posts run, and those may queue more
            // starts for the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the main looper's clock run on, as playback does.
     */
    void play(long millis) {
        // idleFor moves the looper clock and runs delayed posts that fall due. For example,
        // `play(1000)` fires one-second position updates, and `play(3100)` passes a track's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /**
     * Pumps until the condition holds, for work on other threads; fails after ten seconds.
     */
    void await(Callable<Boolean> condition) throws Exception {
        // Deadline in wall-clock time, 10000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pump();
            // The short sleep gives background threads time to finish before the condition is
            // checked again.
            Thread.sleep(10);
        }
    }
}
