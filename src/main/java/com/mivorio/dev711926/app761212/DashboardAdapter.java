/*
 * Shows one dashboard item per title string. Views come from DashboardItemBinding, titles are
 * filled in through the host activity's ItemBindingUtils, and each click goes straight to the
 * listener together with its holder.
 */
package com.mivorio.dev711926.app761212;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev711926.app761212.databinding.DashboardItemBinding;

/**
 * The dashboard's items: one per entry of activity_000_titles, each shown with its title and an
 * image of the given aspect ratio. An item's id is its position; a click goes to the listener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final DashboardActivity activity;
    private final ItemClickListener listener;
    private final String aspectRatio;
    private final String[] titles;

    /**
     * @param aspectRatio the images' width to height ratio, e.g. "16:9"
     */
    public DashboardAdapter(DashboardActivity activity, ItemClickListener listener, String aspectRatio) {
        this.activity = activity;
        this.listener = listener;
        this.aspectRatio = aspectRatio;
        // The titles are read once, at construction, so the item count and the ids stay fixed for
        // the adapter's whole life.
        titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // Each id equals its position. Because the title array never changes after construction,
        // an id always stays tied to the same title.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        ((ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams()).dimensionRatio = aspectRatio;
        final ItemViewHolder holder = new ItemViewHolder(binding);
        // The click listener is set once per view holder rather than on every bind. It passes the
        // holder, so the receiver can read the holder's position at the time of the click.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The binding is cast back to DashboardItemBinding, the type made in onCreateViewHolder.
        // The activity's helper writes the text.
        activity.getItemBindingUtils().bindTitle((DashboardItemBinding) holder.binding, titles[position]);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
