/*
 * Writes a title into a DashboardItemBinding for the dashboard adapter.
 */
package com.mivorio.dev711926.app761212;

import com.mivorio.dev711926.app761212.databinding.DashboardItemBinding;

/**
 * Fills a dashboard item's binding: the title goes into its title view.
 */
public class ItemBindingUtilsImpl implements ItemBindingUtils {

    @Override
    public void bindTitle(DashboardItemBinding binding, String title) {
        // A data-binding field is null when the inflated layout has no view with that id, so such
        // an item is left without a title.
        if (binding.itemTitle != null) {
            binding.itemTitle.setText(title);
        }
    }
}
