/*
 * Runs a dashboard screen whose item grid comes from the adapter built in createAdapter, while the
 * many overridden getters hand the base activity fixed layout, toolbar, ad and analytics settings.
 * A click arrives through the holder-based onItemClick, which reads the adapter position, item id
 * and binding and forwards them to the four-argument overload. That overload looks up the target
 * class name in the activity_000_classes array at that position and starts it through
 * ActivityLauncher: with shared-element pairs when transitionsEnabled is set, and with a plain
 * start otherwise. The item binding helper is kept in a static field, so all instances of this
 * activity share one.
 */
package com.mivorio.dev711926.app761212;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev711926.app761212.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingHost, ItemClickListener
{
    /**
     * Because this is a constant true, isRootDashboard returns true, so isParentReachable in this
     * class always returns false.
     */
    private static final boolean rootDashboard = true;
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private static ItemBindingUtilsImpl itemBindingUtils;

    private boolean headerVisible = true;

    private boolean footerVisible = true;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes Android close the activities above an instance of this
     * dashboard that is already in the task, instead of stacking another copy on top of them.
     */
    public static Intent createIntent(Context context) {
        final Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }



    private void unbindDrawables(View view)
    {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // The activity is passed as both arguments because it implements both ItemBindingHost and
        // ItemClickListener; the string "16:9" is passed through as given.
        return new DashboardAdapter(this, this, "16:9");
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Dashboard_000_activity_title);
	}
	
	@Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isParentReachable() {
        // Short-circuits on a root dashboard: themeChecker.hasTheme is then never called.
        return !isRootDashboard() && themeChecker.hasTheme(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    /**
     * Reads the same activity_000_classes array that onItemClick indexes by adapter position, so
     * the order of its entries decides which class each position launches.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Reads the same array as getParentClassNamesArray, but through the given context's resources
     * instead of this activity's.
     */
    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected float getDecorationSize() {
        return 4;
    }
    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }
    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }
    /**
     * Portrait is pinned to 4 spans because this value and getLayoutMaxSpansPortrait are both 4,
     * while landscape may range from 4 to 5.
     */
    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }
    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }
    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }
    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on the first call and stored in a static field, so later calls and other
        // instances of this class get the same object.
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingUtilsImpl();
        }
        return itemBindingUtils;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }


    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        // Class.cast throws ClassCastException when the binding is not a DashboardItemBinding, and
        // it passes null through unchanged.
        return DashboardItemBinding.class.cast(binding);
    }

    @Override
    public void onItemClick(final View view, final ItemViewHolder holder) {
        // The adapter position selects the array entry, and the item id builds the transition
        // names inside the overload.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    public void onItemClick(final View view, int position, long id, ViewDataBinding binding) {
        final String[] itemTitles = getResources().getStringArray(R.array.activity_000_titles);
        final String[] itemClasses = getResources().getStringArray(R.array.activity_000_classes);

        // A position at or past the end of the classes array launches nothing and leaves
        // ClickState as it was.
        if (position < itemClasses.length) {

            String className = itemClasses[position];
            if (transitionsEnabled) {
                // The target activity's theme is found from its class name, and the theme's
                // app_bar_layout attribute is then compared against five known app bar layouts.
                int themeId = ThemeUtils.getThemeForClass(this, className);
                int layoutId = ThemeUtils.resolveAttribute(themeId, R.attr.app_bar_layout);

                boolean useCollapsingActionBar = false;
                boolean activityImageHidden = false;
                // Both flags start false, so an unlisted layout, or either standard layout with an
                // image, keeps the title mapped to toolbar. Example: collapsing_app_bar_no_image
                // sets both flags, so the image pairs with app_bar_layout and the title pairs with
                // collapsing_toolbar.
                switch (layoutId) {
                    case R.layout.standard_app_bar_no_image:
                        activityImageHidden = true;
                        break;
                    case R.layout.standard_app_bar_with_image_inside:
                        break;
                    case R.layout.standard_app_bar_with_image_outside:
                        break;
                    case R.layout.collapsing_app_bar_no_image:
                        useCollapsingActionBar = true;
                        activityImageHidden = true;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        useCollapsingActionBar = true;
                        break;
                }

                final DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
                final ConstraintLayout constraintLayout = itemBinding.itemRoot;
                if (constraintLayout != null) {
                    // The names carry the item id so that each item gets its own; for example, id
                    // 12 gives item_root_12 and item_image_12.
                    ViewCompat.setTransitionName(constraintLayout, "item_root_"+id);
                }
                final ImageView imageView = itemBinding.itemImage;
                if (imageView != null) {
                    ViewCompat.setTransitionName(imageView, "item_image_"+id);
                }

                // The system bar backgrounds are looked up on this activity's window so they can
                // be listed as shared elements under their framework transition names.
                final View statusBar = findViewById(android.R.id.statusBarBackground);
                final View navigationBar = findViewById(android.R.id.navigationBarBackground);

                // At most five pairs are added: the image, the title, the status bar, the
                // navigation bar and the toolbar.
                final List<Pair> pairs = new ArrayList<Pair>(8);
                if (imageView != null) {
                    // A ColorDrawable means the item shows only a color, so the image moves into
                    // the target's app bar instead of its activity image; the same happens when
                    // the target layout hides its image.
                    if (imageView.getDrawable() instanceof ColorDrawable || activityImageHidden) {
                        pairs.add(Pair.create(imageView, "app_bar_layout"));
                    } else {
                        pairs.add(Pair.create(imageView, "activity_image"));
                    }
                }
                final TextView titleTextView = itemBinding.itemTitle;
                if (titleTextView != null) {
                    ViewCompat.setTransitionName(titleTextView, "item_title_"+id);
                    if (useCollapsingActionBar) {
                        pairs.add(Pair.create(titleTextView, "collapsing_toolbar"));
                    } else {
                        pairs.add(Pair.create(titleTextView, "toolbar"));
                    }
                }
                pairs.add(Pair.create(statusBar, "android:status:background"));
                pairs.add(Pair.create(navigationBar, "android:navigation:background"));
                pairs.add(Pair.create(toolbar, "toolbar"));
                ActivityLauncher.start(this, className, pairs.toArray(new Pair[pairs.size()]));
            } else {
                ActivityLauncher.start(this, itemClasses[position]);
            }
            ClickState.enabled = false;
            ClickState.count = 0;

        }
    }
}
