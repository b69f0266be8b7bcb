/*
 * Builds the dashboard list in onCreate from values that the subclass supplies through the
 * abstract getters. Only the adapter, span and decoration getters are read in this class. The
 * column count is clamped to the orientation's limits before the GridLayoutManager is made. The
 * optional spacing is converted from dp to pixels once, and then applied to every item.
 */
package com.mivorio.dev711926.app761212;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Base of a dashboard screen: a grid (R.id.recycler) of the screen's items from createAdapter(),
 * with as many columns as getLayoutColumns() asks within the span limits for the orientation,
 * and a space of getDecorationSize() dp around each item when getDecorationType() is not 0.
 */
public abstract class DashboardActivity extends MivorioActivity implements ItemBindingHost, ItemClickListener {

    /**
     * Whether item clicks set shared-element transition names (API 21 and later).
     */
    protected boolean transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This class sets no content view itself, so R.id.recycler must already be in the content
        // view by the time super.onCreate returns. Otherwise recyclerView is null and the calls
        // below throw.
        super.onCreate(savedInstanceState);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        // The orientation is read only once. A rotation recreates the activity by default, unless
        // the manifest handles configuration changes, so the span limit is normally picked again.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // The asked-for columns are capped at maxSpans first, and then raised to at least
        // getLayoutMinSpans(), so the minimum wins when it is larger than the maximum. For
        // example, with 5 columns asked, a maximum of 3 and a minimum of 2, max(2, min(5, 3))
        // gives 3. With 1 column asked it gives 2. A result below 1 makes GridLayoutManager throw.
        int spans = Math.max(getLayoutMinSpans(), Math.min(getLayoutColumns(), maxSpans));
        recyclerView.setLayoutManager(new GridLayoutManager(this, spans));

        if (getDecorationType() != 0) {
            // Converts dp to pixels for this display and rounds the result. For example, 8 dp at
            // density 2.0 gives 16 px.
            final int space = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    getDecorationSize(), getResources().getDisplayMetrics()));
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // The same space goes on all four sides, so two neighbouring items end up 2 ×
                    // space apart, while the items at the grid's edge get only one space.
                    outRect.set(space, space, space, space);
                }
            });
        }
        // createAdapter runs once per onCreate, so a recreated activity gets a new adapter.
        recyclerView.setAdapter(createAdapter());
    }

    /**
     * The adapter of the dashboard's items.
     */
    protected abstract DashboardAdapter createAdapter();

    /**
     * The number of columns asked for.
     */
    protected abstract int getLayoutColumns();

    /**
     * The fewest columns.
     */
    protected abstract int getLayoutMinSpans();

    /**
     * The most columns in portrait.
     */
    protected abstract int getLayoutMaxSpansPortrait();

    /**
     * The most columns in landscape.
     */
    protected abstract int getLayoutMaxSpansLandscape();

    /**
     * 0 for no space around the items, otherwise a space of getDecorationSize().
     */
    protected abstract int getDecorationType();

    /**
     * The space around each item, in dp.
     */
    protected abstract float getDecorationSize();

    /**
     * The layout style of the items.
     */
    protected abstract int getLayoutStyle();

    /**
     * The smallest width of a column, in dp.
     */
    protected abstract float getLayoutMinSpanSize();

    /**
     * The largest width of a column, in dp (0 for none).
     */
    protected abstract float getLayoutMaxSpanSize();

    /**
     * Whether columns keep the items' natural width.
     */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /**
     * Whether the dashboard shows ads.
     */
    protected abstract boolean getShowAdsOnDashboard();

    /**
     * Whether the dashboard shows a background image.
     */
    protected abstract boolean getBackgroundImageEnabled();

    /**
     * The background image's drawable (0 for none).
     */
    protected abstract int getBackgroundImageDrawableId();

    /**
     * Whether this is the app's top dashboard, which has no parent.
     */
    protected abstract boolean isRootDashboard();

    /**
     * Whether the dashboard offers a share action.
     */
    protected abstract boolean isShareActionEnabled();

    /**
     * Whether the dashboard is left out of lists of screens.
     */
    protected abstract boolean isHiddenActivity();

    /**
     * The class names of the screens that the items open, in item order.
     */
    public abstract String[] getClassNamesArray(Context context);
}
