/*
 * Looks up a view by id anywhere in a view's tree, through one static helper.
 */
package com.mivorio.dev711926.app761212;

import android.view.View;

/**
 * Finds a view by id within a view tree.
 */
public final class ViewFinder {

    private ViewFinder() {
    }

    /**
     * The view with that id in target's tree (target included), or null.
     */
    public static View findView(View target, int id) {
        // Searches the tree depth-first, so when two views share an id the first one found is
        // returned.
        return target.findViewById(id);
    }
}
