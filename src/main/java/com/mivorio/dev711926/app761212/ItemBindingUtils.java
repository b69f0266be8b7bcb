package com.mivorio.dev711926.app761212;

import com.mivorio.dev711926.app761212.databinding.DashboardItemBinding;

/**
 * Fills a dashboard item's binding.
 */
public interface ItemBindingUtils {

    /**
     * Shows the item's title.
     */
    void bindTitle(DashboardItemBinding binding, String title);
}
