package com.mivorio.dev711926.app761212;

/**
 * A screen that gives its list's adapter the helper that fills the item bindings.
 */
public interface ItemBindingHost {

    /**
     * The helper that fills an item's binding.
     */
    ItemBindingUtils getItemBindingUtils();
}
