/*
 * Lists the states a playlist manager records for its playlist. The managers persist the
 * constant's name, so renaming a constant changes what gets stored.
 */
package com.mivorio.dev711926.app761212;

/**
 * What a playlist manager last did with its playlist. The managers persist it by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVED,
    ERROR_SAVING,
    STALE,
    FRESH,
    NOT_FOUND
}
