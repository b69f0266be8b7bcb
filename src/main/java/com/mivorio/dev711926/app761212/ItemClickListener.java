package com.mivorio.dev711926.app761212;

import android.view.View;

/**
 * Listener for a click on a dashboard item.
 */
public interface ItemClickListener {

    /**
     * Called when the item view of holder is clicked.
     */
    void onItemClick(View view, ItemViewHolder holder);
}
