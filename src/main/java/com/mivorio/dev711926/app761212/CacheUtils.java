/*
 * Static checks of Environment.getExternalStorageState() that decide whether cache files on
 * external storage can be read or written.
 */
package com.mivorio.dev711926.app761212;

import android.os.Environment;

/**
 * Storage checks used before the cache's files are read or written.
 */
public class CacheUtils {

    /**
     * True when external storage is mounted, read-only or not.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when external storage is mounted for writing.
     */
    public static boolean isExternalStorageWritable() {
        // A read-only mount fails this check even though it passes isExternalStorageReadable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
