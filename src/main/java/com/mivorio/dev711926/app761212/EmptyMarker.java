package com.mivorio.dev711926.app761212;

/**
 * Empty marker class
 */
public final class EmptyMarker {
}
