/*
 * Binds a Playlist to RecyclerView rows. Each row's holder sends taps to PlaylistItemListener. A
 * long press fills the context menu, first with the screen's entries through ContextMenuListener,
 * then with addTrackActions. setPlaylist swaps the data and redraws every row; with no playlist
 * the list is empty.
 */
package com.mivorio.dev711926.app761212;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the row layout it is given, with the current
 * track marked. A tap plays the row; a long press opens its context menu with the screen's
 * entries and the cache and player actions that apply to the row.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface PlaylistItemListener {
        /**
         * position is the holder's adapter position at the moment of the tap.
         */
        void onTrackSelected(int position);
    }

    /**
     * Fills a row's context menu; the choice reaches the screen's onContextItemSelected.
     */
    public interface ContextMenuListener {
        /**
         * Runs before the adapter adds its own actions, so the screen's entries come first in the
         * menu.
         */
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then returns 0, so no row is bound.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, PlaylistItemListener itemListener,
                            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since a new playlist can change both the count and which track is
        // current.
        notifyDataSetChanged();
    }

    public AudioItem getItemAt(int position) {
        // Returns null with no playlist; otherwise the result is what Playlist.getItem gives for
        // that position.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // The RecyclerView binds only positions below this count, so onBindViewHolder never meets
        // a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent only supplies
        // the layout params.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentTrack(position);
        holder.title.setText(item.title);
        // Set every time because rows are reused: a recycled current row would otherwise stay
        // bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The transparent case clears the highlight that a reused row may still carry.
        holder.itemView.setBackgroundColor(current
                ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
    }

    /**
     * Adds the actions of groups 11 to 19 that apply to the row, after the screen's entries:
     * the download ones and Delete file for a downloadable track that is not live, Pause and
     * Stop for the current track. Each carries the row position as its item id.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        // Returns with no actions when there is no playlist or the position has no item.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        // Live streams have no file to download or delete, so both of those action sets depend on
        // this one test.
        boolean download = item.isDownloadable() && !item.streamSource.isLive();
        if (download) {
            // The group id tells the screen which action was chosen, and the item id carries the
            // row position.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play_all);
        menu.add(15, position, 0, R.string.audio_context_menu_play_this);
        // Pause and Stop are offered only for the row that is now playing.
        if (playlist.isCurrentTrack(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        if (download) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
        }
    }

    /**
     * Registers itself for both clicks and context-menu creation on the row's root view, so each
     * row needs one listener object.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            // The row layout must have row_title and row_description, or binding hits a null view.
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the adapter position at tap time, which accounts for changes made since the row
            // was bound.
            itemListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries come first, then the track actions; both use the same position.
            menuListener.onCreateTrackContextMenu(menu, position);
            addTrackActions(menu, position);
        }
    }
}
