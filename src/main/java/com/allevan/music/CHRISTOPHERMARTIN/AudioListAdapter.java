/*
 * Binds a Playlist to RecyclerView rows and passes row taps and context-menu requests to the two
 * listeners as track indices. setPlaylist swaps the data and redraws every row, so the activated
 * mark on the current track is refreshed too. With no playlist the list is empty.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the current track's row is activated.
 * A tap selects the track; a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onPlaylistItemSelected(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreatePlaylistContextMenu(ContextMenu contextMenu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read the position only when they fire, so a
        // recycled row reports its current position.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a change is
                // pending; the listener receives it unchanged.
                selectedListener.onPlaylistItemSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreatePlaylistContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Unlike getItemCount, this assumes a playlist is set, which holds because rows exist only
        // when the count is above zero.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // The activated state lets the row's background mark the current track; it is set on every
        // bind because views are reused.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
