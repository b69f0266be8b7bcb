/*
 * Models a playlist of AudioItem tracks and the three jobs built around it. Playlist keeps the
 * tracks, a current index (-1 for none) and a shuffle order; advance, movePrevious and shuffle
 * change the current track by walking either the sequential or the shuffled play order.
 * PlaylistBuilder turns a screen's parallel string arrays into a playlist. PlaylistExpandTask does
 * the same but fetches each podcast feed and splices its episodes in. PlaylistFileTask writes a
 * playlist, including its modes, current index and shuffle order, as JSON and reads it back,
 * checking the saved order against the tracks. Both tasks share one state machine that a cancel
 * from another thread can stop.
 */
package com.mivorio.dev711926.app761212;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a shuffle order and a repeat mode. A playlist
 * is built from a screen's four track arrays, expanded by a playlist manager, saved as a file and
 * played by AudioService.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL moves on at the user's request; TRACK_ENDED follows the end of a track, where
     * ONE_TRACK repeats it.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    String id;
    String title;
    String creator;
    String creatorUrl;
    String creatorDescription;
    String creatorImageUrl;
    /**
     * The assets folder of the playlist's asset tracks: the part of the id before its last '/'.
     */
    String folder;
    String ownerName;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The shuffled play order, as list positions. It is followed only in SHUFFLE mode.
     */
    private final List<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * -1 means no current track; setCurrentIndex and step keep the value either -1 or a position
     * taken from play order.
     */
    private int currentIndex = -1;

    /**
     * The tracks are added to this object's own list, so later changes to the caller's list do not
     * reach it. The folder is cut from the id: "podcasts/news.json" gives "podcasts", while an id
     * with no '/' or only a leading one leaves folder null. The shuffle order starts as the
     * identity 0..n-1, and no track is current.
     */
    Playlist(String id, List<AudioItem> tracks) {
        this.id = id;
        if (id != null && id.lastIndexOf('/') > 0) {
            folder = id.substring(0, id.lastIndexOf('/'));
        }
        items.addAll(tracks);
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
    }

    List<AudioItem> items() {
        // A read-only view of the live list: it reflects the tracks, but callers cannot change
        // them through it.
        return Collections.unmodifiableList(items);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Any out-of-range index, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An index that no longer fits, such as a stale saved one, clears the current track
        // instead of being kept.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True when the row is this list's current track.
     */
    boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first position for which matches holds; later duplicates are never
            // reached.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null uri are skipped, so a null argument always gives -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The list positions in the order they play.
     */
    private List<Integer> playOrder() {
        // In SHUFFLE mode the live shuffle list itself is returned, not a copy; in the other mode
        // a fresh identity list 0..n-1 is built on every call.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A track that ended under ONE_TRACK stays current.
     */
    boolean advance(AdvanceReason reason) {
        // Only a track that ended is repeated, with the index unchanged and true returned. A
        // MANUAL advance under ONE_TRACK still moves on, and with no current track the call falls
        // through to step, which picks the first track.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order.
     */
    boolean movePrevious() {
        return step(-1);
    }

    /**
     * Moves by steps in play order. Without a current track the first one in play order becomes
     * current. Past either end, ALL_TRACKS goes round and the other modes stay and return false.
     */
    private boolean step(int steps) {
        // An empty list has no track to move to, so nothing changes.
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // With no current track, both directions start at the first position of play order, so
        // movePrevious does not jump to the last track.
        if (!isValidIndex(currentIndex)) {
            currentIndex = order.get(0);
            return true;
        }
        // The current track is located by its place in play order. Example: in SHUFFLE with order
        // [2, 0, 1] and current 0, indexOf gives 1 and step(1) gives 2, so track 1 becomes
        // current.
        int next = order.indexOf(currentIndex) + steps;
        if (next < 0 || next >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps one step past either end: with 3 tracks, next 3 becomes (3 + 3) % 3 = 0 and
            // next -1 becomes (-1 + 3) % 3 = 2. The formula holds for steps of 1 and -1, the only
            // values the callers pass.
            next = (next + order.size()) % order.size();
        }
        currentIndex = order.get(next);
        return true;
    }

    /**
     * Makes a new shuffle order. The current track, if any, comes first so the rest follows it.
     */
    void shuffle() {
        // Example: after shuffling to [2, 0, 1] with track 1 current, the value 1 is removed and
        // put in front, giving [1, 2, 0]. remove takes an Integer so that it removes the value,
        // not the element at position 1.
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /**
     * The same playlist: the same id and the same tracks, whatever the order and current track.
     */
    boolean isSamePlaylist(Playlist other) {
        // Null ids are equal only to each other. Tracks are compared position by position with
        // matches, so the same tracks in a different list order do not count as the same playlist;
        // only the play order may differ.
        if (other == null || other.items.size() != items.size()
                || (id == null ? other.id != null : !id.equals(other.id))) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks playing in the same order.
     */
    boolean isEquivalentTo(Playlist other) {
        // Play orders are compared as lists of positions, so a SEQUENTIAL playlist, whose order is
        // [0, 1, 2], equals a SHUFFLE one whose shuffle order happens to be [0, 1, 2].
        return isSamePlaylist(other) && playOrder().equals(other.playOrder());
    }

    /**
     * The very same object.
     */
    boolean sameAs(Object other) {
        return this == other;
    }

    /**
     * True when a track type asks for expanding, as a podcast feed does.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Only positions present in both arrays are checked; extra entries of the longer array are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are held in memory once built or read, so there is nothing left to load.
     */
    static void ensureLoaded() {
    }

    /**
     * Builds a playlist from a screen's track arrays, or an empty one that only carries the id
     * and modes.
     */
    public static class PlaylistBuilder {
        /**
         * Becomes the id of the built playlist, from which the playlist's folder is also derived.
         */
        String cacheKey;
        String ownerName;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        PlaylistBuilder(Context context) {
        }

        /**
         * Adds one track per entry of the files array, with the title, description and type at
         * the same position.
         */
        PlaylistBuilder fromResources(Context context, int filesArrayRes, int titlesArrayRes,
                                      int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayRes);
            String[] titles = resources.getStringArray(titlesArrayRes);
            String[] descriptions = resources.getStringArray(descriptionsArrayRes);
            String[] types = resources.getStringArray(typesArrayRes);
            // Loops over files, so files sets the track count; the other arrays may be shorter,
            // and trackAt fills their gaps.
            for (int i = 0; i < files.length; i++) {
                tracks.add(trackAt(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * The track of entry i of the four arrays; a missing title or description is empty.
         */
        static AudioItem trackAt(String[] files, String[] titles, String[] descriptions,
                                 String[] types, int i) {
            // files[i] is read without a bound check, so i must be below files.length; the other
            // three arrays are checked, and fromType receives null for a missing type.
            return new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Source.fromType(i < types.length ? types[i] : null));
        }

        Playlist build() {
            // The constructor adds the builder's tracks into the playlist's own list, so each
            // build gives an independent playlist.
            Playlist playlist = new Playlist(cacheKey, tracks);
            playlist.ownerName = ownerName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffled while no track is current, so the new order is a full random permutation
            // with no track pinned first.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files directory. The
     * playlist managers run it on their worker thread; another thread stops it by setting
     * {@link #state} to CANCELLED, which is checked between tracks.
     */
    public static class PlaylistFileTask {

        public enum FileTaskState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * volatile so that a CANCELLED written by another thread is seen by the checks inside save
         * and load. The state moves from PENDING to RUNNING through start, then ends in FINISHED,
         * FAILED or CANCELLED.
         */
        volatile FileTaskState state = FileTaskState.PENDING;
        /**
         * The time of saving in ms: read from the file by load, set by save.
         */
        long timestamp;
        /**
         * For a save task, the playlist to write; for a load task, the result, which load resets
         * to null when it begins.
         */
        private Playlist playlist;

        /**
         * A task that loads.
         */
        public PlaylistFileTask() {
        }

        /**
         * A task that saves the given playlist.
         */
        public PlaylistFileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isRunning() {
            return state == FileTaskState.RUNNING;
        }

        boolean isPending() {
            return state == FileTaskState.PENDING;
        }

        boolean isCancelled() {
            return state == FileTaskState.CANCELLED;
        }

        boolean isFailed() {
            return state == FileTaskState.FAILED;
        }

        /**
         * The playlist read by load, or null when none was read.
         */
        Playlist readPlaylist(Context context) {
            // Gives null before load completes, or after a cancelled or failed load, because load
            // clears the field first.
            return playlist;
        }

        /**
         * Writes the playlist to the file. A cancel before the file is written leaves the file as
         * it was and throws InterruptedIOException.
         */
        void save(Context context, String filename) throws IOException {
            // A task that is already cancelled throws before any work is done, so no timestamp is
            // taken.
            if (!start()) {
                throw new InterruptedIOException("Saving was cancelled");
            }
            String text;
            try {
                // Taken before serialising, and stored both in the task and under "saved", which
                // load reads back with getLong.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("saved", timestamp);
                // org.json stores no key for a null value, so null fields are left out of the file
                // and load falls back to its defaults for them.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("creator", playlist.creator);
                json.put("creatorUrl", playlist.creatorUrl);
                json.put("creatorDescription", playlist.creatorDescription);
                json.put("creatorImageUrl", playlist.creatorImageUrl);
                json.put("folder", playlist.folder);
                json.put("ownerName", playlist.ownerName);
                // Enums are stored by name() and turned back with valueOf on load, so a file that
                // holds a name no constant has fails to load.
                json.put("expandMode", playlist.expandMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                // Saved even in SEQUENTIAL mode, so a playlist that is later switched to SHUFFLE
                // keeps its order after loading.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Checked before each track so that a long list stops early; the exception is
                    // an IOException, which the JSONException handler does not catch, so the state
                    // stays CANCELLED.
                    if (isCancelled()) {
                        throw new InterruptedIOException("Saving was cancelled");
                    }
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("source", item.streamSource.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // The whole document is built in memory before the file is opened, so a JSON error
                // or a cancel never touches the file.
                text = json.toString();
            } catch (JSONException e) {
                state = FileTaskState.FAILED;
                throw new IOException("Playlist could not be written as JSON", e);
            }
            OutputStream out = null;
            try {
                // FileOutputStream replaces any earlier content of the file; the text is written
                // as UTF-8 bytes, which readFile decodes the same way.
                out = new FileOutputStream(new File(context.getFilesDir(), filename));
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                state = FileTaskState.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    // Closed in finally so the descriptor is released on failure too; an exception
                    // from close itself propagates to the caller.
                    out.close();
                }
            }
            // Reached only after a complete write; a cancel that arrived during the write keeps
            // CANCELLED even though the file is complete.
            finish();
        }

        /**
         * Reads the file. FileNotFoundException when there is none; IOException when it can't be
         * read or is not a playlist. A cancelled load reads no playlist.
         */
        void load(Context context, String filename) throws IOException {
            // Cleared first so that a failed or cancelled load never leaves an older result for
            // readPlaylist.
            playlist = null;
            if (!start()) {
                // A load cancelled before it starts returns quietly, with no exception, unlike
                // save.
                return;
            }
            try {
                // A missing file throws FileNotFoundException from FileInputStream, which the
                // IOException handler below marks FAILED and rethrows.
                JSONObject json = new JSONObject(readFile(new File(context.getFilesDir(), filename)));
                timestamp = json.getLong("saved");
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        // Returns with the state CANCELLED and playlist still null, and throws
                        // nothing.
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and source are required, since getString throws JSONException on a
                    // missing key. title and description default to empty, and artist, album and
                    // year to null.
                    AudioItem item = new AudioItem(track.getString("uri"),
                            track.optString("title", ""), track.optString("description", ""),
                            AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // Built through the constructor, so folder is first derived from the saved id; the
                // folder line below replaces it only when the file has a "folder" key.
                Playlist loaded = new Playlist(json.optString("id", null), items);
                loaded.title = json.optString("title", null);
                loaded.creator = json.optString("creator", null);
                loaded.creatorUrl = json.optString("creatorUrl", null);
                loaded.creatorDescription = json.optString("creatorDescription", null);
                loaded.creatorImageUrl = json.optString("creatorImageUrl", null);
                loaded.folder = json.optString("folder", loaded.folder);
                loaded.ownerName = json.optString("ownerName", null);
                // The three modes are required; an unknown name makes valueOf throw
                // IllegalArgumentException, which is reported as not a playlist file.
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.getJSONArray("shuffleOrder");
                // Example: three tracks need a shuffle order of length three with every entry in
                // 0..2; [0, 3, 1] is rejected when it reaches 3.
                if (order.length() != items.size()) {
                    throw new JSONException("The shuffle order does not match the tracks");
                }
                // The identity order made by the constructor is replaced by the saved one.
                loaded.shuffleOrder.clear();
                for (int i = 0; i < order.length(); i++) {
                    if (!loaded.isValidIndex(order.getInt(i))) {
                        throw new JSONException("Bad track index in the shuffle order");
                    }
                    loaded.shuffleOrder.add(order.getInt(i));
                }
                // A saved -1, or an index that no longer fits the tracks, leaves no track current.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                // A cancel that came after the last track still discards the result.
                if (!isCancelled()) {
                    playlist = loaded;
                    finish();
                }
            } catch (JSONException e) {
                state = FileTaskState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IllegalArgumentException e) {
                state = FileTaskState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = FileTaskState.FAILED;
                throw e;
            }
        }

        /**
         * Moves from PENDING to RUNNING; false when the task was cancelled before it started.
         */
        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = FileTaskState.RUNNING;
            return true;
        }

        /**
         * A cancel that arrived meanwhile is kept.
         */
        private void finish() {
            if (!isCancelled()) {
                state = FileTaskState.FINISHED;
            }
        }

        /**
         * Reads to the end of the stream in 8 KB chunks and decodes the bytes as UTF-8, matching
         * save; the stream is closed in finally even when a read fails.
         */
        private static String readFile(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist from a screen's track arrays, replacing each podcast feed by the
     * episodes of its RSS 2.0 feed, fetched over HTTP. It runs synchronously on the caller's
     * thread; {@link #cancel()} from another thread stops it between entries.
     */
    public static class PlaylistExpandTask {
        /**
         * Timeouts in ms for each feed request; when one runs out, the request throws
         * SocketTimeoutException, an IOException that fails the expansion.
         */
        private static final int CONNECT_TIMEOUT_MS = 15000;
        private static final int READ_TIMEOUT_MS = 30000;

        /**
         * Set by the caller before expand and copied onto the expanded playlist.
         */
        public String creator;
        public String creatorUrl;
        public String creatorDescription;
        public String creatorImageUrl;
        private final String id;
        private final String title;
        /**
         * The same steps as a file task's.
         */
        private volatile PlaylistFileTask.FileTaskState state = PlaylistFileTask.FileTaskState.PENDING;
        private Playlist playlist;

        public PlaylistExpandTask(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isRunning() {
            return state == PlaylistFileTask.FileTaskState.RUNNING;
        }

        boolean isPending() {
            return state == PlaylistFileTask.FileTaskState.PENDING;
        }

        boolean isCancelled() {
            return state == PlaylistFileTask.FileTaskState.CANCELLED;
        }

        /**
         * synchronized with moveTo so a cancel cannot slip between moveTo's check and its write;
         * after this, moveTo refuses every change and the state stays CANCELLED.
         */
        synchronized void cancel() {
            state = PlaylistFileTask.FileTaskState.CANCELLED;
        }

        /**
         * The expanded playlist; null when the expansion failed, was cancelled or has not run.
         */
        Playlist getPlaylist() {
            return playlist;
        }

        /**
         * Builds the playlist as PlaylistBuilder.fromResources does, with the episodes of each
         * feed in place of the feed's entry. A feed that can't be fetched or read makes the
         * whole expansion fail.
         */
        PlaylistExpandTask expand(String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
            // A task cancelled before it runs returns at once, with no playlist.
            if (!moveTo(PlaylistFileTask.FileTaskState.RUNNING)) {
                return this;
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // Entries are handled in order, so a feed's episodes take the feed's place: files [a,
            // feed, b] with a two-episode feed give [a, e1, e2, b].
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Source source = AudioItem.Source.fromType(i < types.length ? types[i] : null);
                if (source == AudioItem.Source.FEED) {
                    try {
                        // The fetch blocks the calling thread for up to the timeouts per feed, and
                        // Android refuses network access on the main thread, so expand has to run
                        // on a worker thread.
                        tracks.addAll(readFeed(files[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // moveTo keeps a concurrent cancel in place, so a cancelled task is never
                        // reported as FAILED.
                        moveTo(PlaylistFileTask.FileTaskState.FAILED);
                        return this;
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        moveTo(PlaylistFileTask.FileTaskState.FAILED);
                        return this;
                    }
                } else {
                    tracks.add(PlaylistBuilder.trackAt(files, titles, descriptions, types, i));
                }
            }
            // The expanded playlist keeps the default modes, SEQUENTIAL and OFF, and has no
            // ownerName.
            Playlist expanded = new Playlist(id, tracks);
            expanded.title = title;
            expanded.creator = creator;
            expanded.creatorUrl = creatorUrl;
            expanded.creatorDescription = creatorDescription;
            expanded.creatorImageUrl = creatorImageUrl;
            // The result is published only when FINISHED could be set, so a cancel during the last
            // fetch discards it.
            if (moveTo(PlaylistFileTask.FileTaskState.FINISHED)) {
                playlist = expanded;
            }
            return this;
        }

        /**
         * Sets the state unless the task was cancelled; false when it was.
         */
        private synchronized boolean moveTo(PlaylistFileTask.FileTaskState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * The episodes of an RSS 2.0 feed: each item with an enclosure, as a downloadable track.
         */
        private static List<AudioItem> readFeed(String feedUrl)
                throws IOException, XmlPullParserException {
            // Opening the connection does not contact the server yet; getResponseCode does, under
            // the timeouts set here.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            try {
                // Any code other than 200, including other 2xx codes, counts as a failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + " answered HTTP "
                            + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the XML declaration.
                    parser.setInput(in, null);
                    return readEpisodes(parser);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        private static List<AudioItem> readEpisodes(XmlPullParser parser)
                throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            // nextTag skips the prolog and whitespace to the root element, and require throws
            // XmlPullParserException unless it is rss, so an HTML error page or an Atom feed fails
            // the expansion.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "rss");
            // inItem limits title, description and enclosure to the inside of an item, so the
            // channel's own title is ignored; the three values are reset at each item start so
            // nothing carries over from the previous episode.
            boolean inItem = false;
            String itemTitle = null;
            String itemDescription = null;
            String itemUrl = null;
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName gives null for text events; the equals calls put the constant first, so
                // a null name never throws.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        itemUrl = null;
                    } else if (inItem && "title".equals(name)) {
                        // nextText leaves the parser on the element's end tag, and the
                        // parser.next() at the end of the loop continues after it.
                        itemTitle = parser.nextText();
                    } else if (inItem && "description".equals(name)) {
                        itemDescription = parser.nextText();
                    } else if (inItem && "enclosure".equals(name)) {
                        // Only the url attribute with no namespace is read; when an item has
                        // several enclosures, the last one wins.
                        itemUrl = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    // An item without an enclosure url is dropped, and a missing title or
                    // description becomes empty; episodes keep the feed's order.
                    if (itemUrl != null) {
                        episodes.add(new AudioItem(itemUrl, itemTitle != null ? itemTitle : "",
                                itemDescription != null ? itemDescription : "",
                                AudioItem.Source.REMOTE));
                    }
                }
                event = parser.next();
            }
            return episodes;
        }
    }
}
