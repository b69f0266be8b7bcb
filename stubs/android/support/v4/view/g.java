package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ProgressBar;

/**
 * Stand-in of the support library's obfuscated menu item helper, as the app's code names it: it
 * shows and removes an indeterminate spinner as a menu item's action view through the real
 * {@link MenuItemCompat}.
 */
public class g {

    /**
     * Shows an indeterminate spinner in place of the item. A MenuItem gives no Context, but one
     * that inflates a layout uses its menu's, so a plain platform layout is set first and its
     * Context builds the spinner.
     */
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, android.R.layout.simple_list_item_1);
        Context context = MenuItemCompat.getActionView(item).getContext();
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        MenuItemCompat.setActionView(item, spinner);
    }

    /**
     * Removes the spinner, so the item shows as before.
     */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }
}
