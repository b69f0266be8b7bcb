/*
 * Has a single constant, so any switch over it has only one case.
 */
package com.mivorio.dev711926.app761212;

/**
 * How the player gets its tracks. Tracks are streamed from their source.
 */
public enum PlayerType {
    STREAM
}
