/*
 * Keeps one CacheItem record per uri (status, downloaded flag, file path, progress) in a HashMap
 * and implements CacheHelper over it. Setters create a record on first use, while getters fall
 * back to CacheItem.empty() or to defaults. Status changes go through changeStatus, which tells
 * the single listener. toJson and writeToParcel write the same four fields that fromJson and
 * CREATOR read back, in matching order and with the status stored by enum name.
 */
package com.mivorio.dev711926.app761212;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev711926.app761212.CacheItem.CacheItemStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track uri, the downloaded files being kept in a folder of
 * the app's own storage. It goes to AudioCacheSaver as a Parcelable, and the saver and the loader
 * store it as JSON. The methods are synchronized, because the screens' cache tasks change the map
 * from a background thread while AudioCacheService changes it on the main thread.
 */
public class AudioCacheMap implements CacheHelper, Parcelable {

    /**
     * A shared empty map. AudioCacheService never keeps it: it makes a map of its own instead.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Records are keyed by the exact uri string, so two spellings of one address are separate
     * records.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * The listener is called inside the map's lock, on whichever thread changed the status.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The record of the uri, or CacheItem.empty() for a uri the map does not hold.
     */
    @Override
    public synchronized CacheItem getCacheItem(String fileUri) {
        CacheItem item = items.get(fileUri);
        // The fallback record is not stored, so asking about a uri does not add it and hasItem
        // stays false.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The folder "audio_cache" in the app's files folder; it is made by the first download.
     */
    @Override
    public String getCacheDirectory() {
        // The path is built on every call from the application's files folder; nothing is created
        // on disk here.
        return new File(MivorioApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * The listener does not travel with the map: a map rebuilt from a Parcel or a file has none.
     */
    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * "" when the uri has no record or no path yet.
     */
    @Override
    public synchronized String getItemPath(String fileUri) {
        return getCacheItem(fileUri).path;
    }

    /**
     * A path in the cache folder named after the uri: the hash of the whole uri, then its last
     * path segment, which keeps the extension. "http://audio.example.com/sounds/chime.wav" gives
     * ".../audio_cache/<hash>_chime.wav". The path is not stored; setItemPath does that.
     */
    @Override
    public String createItemPath(String fileUri) {
        String name = Uri.parse(fileUri).getLastPathSegment();
        // Every character other than a letter, digit, dot, underscore or hyphen becomes "_", so
        // "my song.mp3" becomes "my_song.mp3".
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() > 64) {
            // Keeping the last 64 characters preserves the extension: a 70-character name loses
            // its first 6.
            name = name.substring(name.length() - 64);
        }
        // The hash prefix gives different uris with the same last segment different names.
        // Integer.toHexString treats the hash as unsigned, so a negative hash gives eight hex
        // digits rather than a minus sign.
        return new File(getCacheDirectory(), Integer.toHexString(fileUri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public synchronized boolean hasItem(String fileUri) {
        return items.containsKey(fileUri);
    }

    @Override
    public synchronized boolean isCached(String fileUri) {
        CacheItem item = items.get(fileUri);
        // A record that exists but has not finished downloading counts as not cached; only the
        // downloaded flag decides.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItemStatus getItemStatus(String file) {
        CacheItem item = items.get(file);
        // An unknown uri reports NONE and is not added.
        return item != null ? item.status : CacheItemStatus.NONE;
    }

    @Override
    public synchronized void setItemProgress(String fileUri, int progress) {
        // Setting progress on its own never notifies the listener; only status changes do.
        itemFor(fileUri).progress = progress;
    }

    @Override
    public synchronized void setItemStatusAt(String fileUri, int time, CacheItemStatus status) {
        CacheItem item = itemFor(fileUri);
        // The time goes into the progress field before the status changes, so a listener that
        // reads the item sees the new value.
        item.progress = time;
        changeStatus(fileUri, item, status);
    }

    /**
     * The file name of the item's path, "" when it has none.
     */
    @Override
    public synchronized String getItemFileName(String fileUri) {
        return new File(getItemPath(fileUri)).getName();
    }

    @Override
    public synchronized void setItemStatus(String fileUri, CacheItemStatus status) {
        changeStatus(fileUri, itemFor(fileUri), status);
    }

    @Override
    public synchronized void setItemPath(String fileUri, String path) {
        itemFor(fileUri).path = path;
    }

    @Override
    public synchronized void setItemDownloaded(String fileUri, boolean downloaded) {
        itemFor(fileUri).downloaded = downloaded;
    }

    /**
     * The record of the uri; a uri the map does not hold gets a new record, so every setter
     * adds the uri.
     */
    private CacheItem itemFor(String fileUri) {
        CacheItem item = items.get(fileUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    /**
     * The listener is told at once, and only when the status really changes.
     */
    private void changeStatus(String fileUri, CacheItem item, CacheItemStatus status) {
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                // The listener runs while this map's lock is held. It can call back into the map
                // on the same thread, since the lock is reentrant, while other threads wait.
                listener.onStatusChanged(fileUri, status);
            }
        }
    }

    /**
     * The records as a JSON object keyed by uri, each with status (by name), downloaded, path and
     * progress.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject record = new JSONObject();
            // The status is stored by enum name, so renaming a CacheItemStatus constant makes
            // older files fail in fromJson.
            record.put("status", item.status.name());
            record.put("downloaded", item.downloaded);
            // A null path leaves the key out, as JSONObject.put does with a null value, and
            // fromJson's optString then reads it back as "".
            record.put("path", item.path);
            record.put("progress", item.progress);
            json.put(entry.getKey(), record);
        }
        return json;
    }

    /**
     * Rebuilds a map written by toJson. A download does not outlive the process that ran it, so
     * a DOWNLOADING record comes back QUEUED, which the screens' cache tasks start again. A
     * status name that CacheItemStatus lacks throws IllegalArgumentException.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            // getJSONObject, getString, getBoolean and getInt throw JSONException when a field is
            // missing or has the wrong type, which fails the whole load; only path is optional.
            JSONObject record = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.status = CacheItemStatus.valueOf(record.getString("status"));
            if (item.status == CacheItemStatus.DOWNLOADING) {
                // A record saved mid-download with progress 40 comes back QUEUED and keeps
                // progress 40.
                item.status = CacheItemStatus.QUEUED;
            }
            item.downloaded = record.getBoolean("downloaded");
            item.path = record.optString("path", "");
            item.progress = record.getInt("progress");
            // The items map is written directly, so no listener hears about rebuilt records.
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count goes first so that CREATOR knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            // writeString accepts null, so a null path comes back through the parcel as null,
            // unlike the JSON route.
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readString();
                CacheItem item = new CacheItem();
                // Unlike fromJson, this keeps DOWNLOADING as it is when the map crosses a parcel.
                item.status = CacheItemStatus.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                // The reads must follow writeToParcel's order exactly: uri, status, downloaded,
                // path, progress.
                item.path = in.readString();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
