/*
 * Binds each row to the playlist item at its position, showing the current track in bold and
 * marking its row as activated; the row count comes from the playlist, so a null playlist shows no
 * rows. Taps and long presses go through the ViewHolder to the two listeners, along with the
 * adapter position. setPlaylist swaps in new data and redraws every row.
 */
package com.renvafen.fodiye;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: title and description, the current track marked. A tap selects the row,
 * a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface OnItemSelectedListener
    {
        void onItemSelected(int position);
    }

    public interface OnCreateItemMenuListener
    {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener selectedListener;
    private final OnCreateItemMenuListener menuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener selectedListener,
                           OnCreateItemMenuListener menuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A full refresh, since the content and the current-track marker of any row may have
        // changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Positions come from getItemCount, which reads the size of this same playlist.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The activated state lets a background with an activated look mark the current row as
        // well.
        holder.itemView.setActivated(current);
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        ViewHolder(View view)
        {
            super(view);
            title = view.findViewById(R.id.item_title);
            description = view.findViewById(R.id.item_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition is NO_POSITION (-1) while the row is being removed or before
            // layout, and that -1 is passed on to the listener unchanged.
            selectedListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The position follows the same rules as a tap, so the listener may also receive -1
            // here.
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
