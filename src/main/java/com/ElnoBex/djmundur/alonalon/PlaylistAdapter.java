/*
 * Binds each track of a Playlist to a row inflated from the layout id the caller passes in. Clicks
 * on a row, and the building of its context menu, are passed to two listeners along with the row's
 * adapter position. Binding reads the playlist's current index and player state for the play mark,
 * and the shared cache map for the download mark. A playlist swapped in with setPlaylist redraws
 * every row, and a null playlist shows no rows.
 */
package com.ElnoBex.djmundur.alonalon;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a section's row layout: the title, the description, a mark for the
 * play state of the current track and a mark for the track's state in the offline cache
 * (audio_cache.dat). A click on a row and the
 * row's context menu (a long press) go to the section's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title, description, playState, cacheState;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            playState = (TextView) row.findViewById(R.id.row_play_state);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens rather than kept from binding, so it
            // stays right after rows shift; RecyclerView gives NO_POSITION (-1) for a row that is
            // being removed.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder is never asked to bind a row.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(((item.description != null) && (item.description.length() > 0)) ? View.VISIBLE : View.GONE);

        // 0 stands for no mark; only the current track gets one, and only in Preparing, Playing or
        // Paused, while any other player state leaves 0.
        int playState = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Preparing:
                    playState = R.string.track_preparing;
                    break;
                case Playing:
                    playState = R.string.track_playing;
                    break;
                case Paused:
                    playState = R.string.track_paused;
                    break;
            }
        }
        setMark(holder.playState, playState);

        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // With no cache map loaded, every track is treated as an empty cache entry, so it gets no
        // cache mark.
        CacheItem cached = (cache != null) ? cache.getItem(item.uri) : CacheItem.empty();
        int cacheState = 0;
        // A downloaded entry shows as downloaded whatever its state; otherwise QUEUED and
        // DOWNLOADING both show as downloading, and any other state shows nothing.
        if (cached.downloaded) {
            cacheState = R.string.track_downloaded;
        } else if ((cached.state == CacheItem.CacheState.QUEUED) || (cached.state == CacheItem.CacheState.DOWNLOADING)) {
            cacheState = R.string.track_downloading;
        }
        setMark(holder.cacheState, cacheState);
    }

    private static void setMark(TextView mark, int textId) {
        // 0 is no valid resource id, so the text is left as it is and the mark is only hidden.
        if (textId != 0) {
            mark.setText(textId);
        }
        mark.setVisibility((textId != 0) ? View.VISIBLE : View.GONE);
    }
}
