/*
 * Binds the dashboard_item layout to typed fields. The views are looked up once, when the binding
 * is built, and `inflate` is the only way to get one.
 */
package com.mivorio.dev711926.app761212.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev711926.app761212.R;

/**
 * Binding of the dashboard_item layout (written by hand, as the data-binding compiler would
 * generate it): the item's root, image and title views.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    /**
     * Each field holds whatever findViewById returns for its id, so a layout without that id
     * leaves the field null.
     */
    private DashboardItemBinding(ConstraintLayout root) {
        super(root);
        itemRoot = root;
        itemImage = root.findViewById(R.id.item_image);
        itemTitle = root.findViewById(R.id.item_title);
    }

    /**
     * Inflates dashboard_item with parent's layout parameters and binds its views.
     */
    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToParent false still gives the root layout parameters built by
        // parent. The add is done by hand below, so parent must not be null when attachToParent is
        // true.
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.dashboard_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new DashboardItemBinding(root);
    }
}
