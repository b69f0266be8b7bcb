/*
 * Holds static fields with no locking, so every screen sees the same values.
 */
package com.mivorio.dev711926.app761212;

/**
 * Click state shared by the screens: whether clicks are taken and how many were counted. A launch
 * from the dashboard disables it and clears the count.
 */
public final class ClickState {
    static boolean enabled = true;
    static int count;

    private ClickState() {
    }
}
