/*
 * Keeps a data binding alongside the RecyclerView row built from the binding's root view, so an
 * adapter can set that row's variables through it.
 */
package com.mivorio.dev711926.app761212;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holder of a dashboard item, keeping the item's binding.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
