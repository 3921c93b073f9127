/*
 * Feeds a playlist's tracks to the list as two-line rows and highlights the current track with the
 * activated state. Here RecyclerView.Adapter is a BaseAdapter, so the list calls getCount, getItem
 * and getView. getView builds a row and its holder only once, tags the row with the holder and,
 * when the row is reused, only rebinds the holder's index and texts. The click and context-menu
 * listeners read the holder's index when the event fires. setPlaylist swaps the data and redraws,
 * and a null playlist shows no rows.
 */
package com.torvalin.djngelaburlangit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row a track with its title and description.
 * A click on a row selects the track, a long press opens the track's context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Told when a track is selected */
    interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    /** Builds the context menu of a track */
    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /** The views of a row */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        /**
         * Position of the track the row shows now; each bind rewrites it, so listeners made once
         * per row report the right track.
         */
        int index;

        TrackViewHolder(View itemView) {
            super(itemView);
            // text1 and text2 are the two TextViews of the simple_list_item_activated_2 layout
            // that getView inflates.
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
            descriptionView = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Replaced by setPlaylist; null counts as a playlist with no tracks.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Makes the list ask getCount again and rebind the visible rows; without it, rows keep
        // showing the old tracks.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so they change when the playlist changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TrackViewHolder holder;
        if (convertView == null) {
            // attachToRoot is false because the list adds the returned row itself.
            holder = new TrackViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_2,
                    parent, false));
            // Reused rows get their holder back from this tag without looking up their views
            // again.
            holder.itemView.setTag(holder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads holder.index at click time rather than the position at creation,
                    // because the row may show another track by then.
                    trackSelectedListener.onTrackSelected(holder.index);
                }
            });
            holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    contextMenuListener.onCreateTrackContextMenu(menu, holder.index);
                }
            });
        }
        else {
            // A convertView is a row this method made before, so its tag holds a TrackViewHolder.
            holder = (TrackViewHolder) convertView.getTag();
        }
        // An index outside the playlist gives a null item, which shows as empty texts.
        AudioItem item = (AudioItem) getItem(position);
        holder.index = position;
        holder.titleView.setText(item != null ? item.title : "");
        holder.descriptionView.setText(item != null ? item.description : "");
        // isCurrent is false for an invalid index, so with no current track (-1) no row is
        // highlighted.
        holder.itemView.setActivated(playlist.isCurrent(position));
        return holder.itemView;
    }
}
