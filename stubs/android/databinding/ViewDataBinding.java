/*
 * Keeps only the root, without the library's binding methods.
 */
package android.databinding;

import android.view.View;

/**
 * Stand-in of the old data-binding runtime's ViewDataBinding (that library is not served): the
 * base of a layout's binding class, holding the layout's root view.
 */
public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    /**
     * The root view of the bound layout.
     */
    public View getRoot() {
        return root;
    }
}
