/*
 * Feeds a RecyclerView with one album header row followed by one row per track, so every track
 * index is shifted by one for the header. getItemCount and getItemViewType fix that shape,
 * onCreateViewHolder builds the matching holder and wires clicks on track rows, and
 * onBindViewHolder fills a holder from the shared tracks list. The header takes its cover and
 * album title from the first track and reads the static showFirstHint flag; a track row asks
 * MediaUtil whether its play URL is the one playing. release drops the click listener and resets
 * the flag.
 */
package com.pelledor.baiyimei.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.model.Track;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * FM 节目列表：第 0 行是专辑信息（封面、专辑名、节目数、首次打开的提示），
 * 第 position 行是 tracks.get(position - 1)。
 */
public class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * 为 true 时表头显示首次打开的提示（FMListActivity 收到 "FIRST"="1" 时置位，release() 清除）。
     */
    public static boolean showFirstHint = false;

    private static final int VIEW_HEADER = 0;
    private static final int VIEW_TRACK = 1;

    /**
     * Kept as passed, not copied, so the owner's later changes to this list show once the adapter
     * is told to refresh.
     */
    private List<Track> tracks;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public TrackAdapter(List<Track> tracks) {
        this.tracks = tracks;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void release() {
        onItemClickListener = null;
        showFirstHint = false;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header: an empty list still gives a count of 1, a header reading
        // "共0个节目" with a blank album name.
        return tracks.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_HEADER : VIEW_TRACK;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.item_track_header, parent, false));
        }
        final TrackHolder holder = new TrackHolder(inflater.inflate(R.layout.item_track, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured when the holder is built, because a
                // holder is reused for other positions; getAdapterPosition returns NO_POSITION
                // (-1) while an update is pending, and the check below drops that as well as the
                // header row 0.
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position > 0) {
                    // The listener gets the adapter position, so the track it refers to is
                    // tracks.get(position - 1).
                    onItemClickListener.onItemClick(holder.itemView, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            HeaderHolder header = (HeaderHolder) holder;
            // With no tracks the header has no cover or album name and falls to the default album
            // drawable below.
            String cover = tracks.isEmpty() ? "" : tracks.get(0).getCoverUrl();
            header.album.setText(tracks.isEmpty() ? "" : tracks.get(0).getAlbumTitle());
            header.count.setText("共" + tracks.size() + "个节目");
            header.hint.setVisibility(showFirstHint ? View.VISIBLE : View.GONE);
            // A null cover URL is treated like an empty one, so Picasso is never asked to load it.
            if (cover == null || cover.equals("")) {
                header.cover.setImageResource(R.drawable.msg_music_album);
            } else {
                // The placeholder shows while loading and the error drawable on failure, so the
                // header never stays blank; fit() waits until the ImageView has been measured
                // before resizing.
                Picasso.with(header.itemView.getContext()).load(cover)
                        .placeholder(R.drawable.msg_music_album)
                        .error(R.drawable.msg_music_album)
                        .fit().centerCrop().into(header.cover);
            }
            return;
        }

        TrackHolder row = (TrackHolder) holder;
        // Row position 1 maps to tracks.get(0) and is titled "1. " plus its title, so row numbers
        // count from 1.
        Track track = tracks.get(position - 1);
        row.title.setText(position + ". " + track.getTrackTitle());
        // 正在播放的节目显示音律线，其余显示播放图标
        row.state.clearAnimation();
        if (MediaUtil.isPlayingUrl(track.getPlayUrl())) {
            // Both branches set the visibility of both views, because a reused holder may still
            // show whatever its previous track left.
            row.state.setVisibility(View.GONE);
            row.line.setVisibility(View.VISIBLE);
        } else {
            row.state.setImageResource(R.drawable.msg_music_play);
            row.state.setVisibility(View.VISIBLE);
            row.line.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the header's views, looked up once when the holder is created.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView album;
        TextView count;
        TextView hint;

        HeaderHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.iv_fm_cover);
            album = (TextView) itemView.findViewById(R.id.tv_fm_album);
            count = (TextView) itemView.findViewById(R.id.tv_fm_count);
            hint = (TextView) itemView.findViewById(R.id.tv_fm_hint);
        }
    }

    /**
     * Holds one track row's views: the play icon, the music line view and the numbered title.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        ImageView state;
        View line;
        TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            state = (ImageView) itemView.findViewById(R.id.iv_fm_state);
            line = itemView.findViewById(R.id.mlv_fm);
            title = (TextView) itemView.findViewById(R.id.tv_fm_title);
        }
    }
}
