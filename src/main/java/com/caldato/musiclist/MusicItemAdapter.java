package com.caldato.musiclist;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldato.R;
import com.caldato.audio.player.model.MusicRecordModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter with three display states: a single refresh row while no list has been set (null), a
 * single empty row for an empty list, or one row per record.
 */
public final class MusicItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "MusicItemAdapter";

    /**
     * Written only by getItemCount and read by getItemViewType, so every position shares one type.
     * This relies on RecyclerView asking for the count before the types.
     */
    private int viewType;

    static final int TYPE_EMPTY = 0;

    static final int TYPE_MUSIC = 1;

    static final int TYPE_REFRESH = -1;

    private Context context;

    private List<MusicRecordModel> musicRecords;

    private OnMusicClickListener clickListener;

    private OnRefreshListener refreshListener;

    MusicItemAdapter(Context context, OnMusicClickListener listener) {
        this.context = context;
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Null and empty are handled differently: null shows a retry row, and an empty list shows
        // the placeholder row. Both report a count of 1.
        if (musicRecords == null) {
            viewType = TYPE_REFRESH;
            return 1;
        } else {
            if (musicRecords.size() > 0) {
                viewType = TYPE_MUSIC;
                return musicRecords.size();
            } else {
                viewType = TYPE_EMPTY;
                return 1;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof MusicViewHolder) {

            final MusicViewHolder musicViewHolder = (MusicViewHolder) holder;

            // This is only reached for TYPE_MUSIC, so the list is non-null and position is below
            // its size.
            final MusicRecordModel model = musicRecords.get(position);
            musicViewHolder.musicRecord = model;

            Picasso.get().load(model.pic)
                    .placeholder(R.mipmap.bg_album_default)
                    .error(R.mipmap.bg_album_default)
                    .into(musicViewHolder.coverImage);

            musicViewHolder.titleView.setText(model.title);

            musicViewHolder.artistView.setText(model.artist);

            // Holders are recycled, so the playing indicator is hidden on every bind and shown
            // again only for the current track.
            musicViewHolder.playButton.setVisibility(View.INVISIBLE);

            // The listener captures the model bound this time, so a recycled row reports its new
            // record.
            musicViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onMusicClick(model);
                    }
                }
            });

            if (model.isCurrentPlaying)
                musicViewHolder.playButton.setVisibility(View.VISIBLE);

        } else if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        } else if (holder instanceof RefreshViewHolder) {
            ((RefreshViewHolder) holder).refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "重试");
                    if (refreshListener != null)
                        refreshListener.onRefresh();
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any type other than MUSIC or REFRESH, including TYPE_EMPTY, falls through to the empty
        // layout.
        if (viewType == TYPE_MUSIC) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The cast requires list_item_music to have a RelativeLayout root, because
            // MusicViewHolder takes one.
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.list_item_music, parent, false);
            return new MusicViewHolder(layout);
        } else if (viewType == TYPE_REFRESH) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View layout = inflater.inflate(R.layout.list_refresh_item, parent, false);
            return new RefreshViewHolder(layout);
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.list_empty_item, parent, false);
            return new EmptyViewHolder(v);
        }

    }

    /**
     * This copies into a new list, so later changes to the caller's list, such as clear(), do not
     * alter the rows until this is called again. Null is kept as null so the refresh row appears.
     */
    void setMusicList(List<MusicRecordModel> models) {
        if (models != null) {
            this.musicRecords = new ArrayList<>();
            this.musicRecords.addAll(models);
        } else {
            this.musicRecords = null;
        }
        Log.i(TAG, "MusicModels " + this.musicRecords);
        // A full refresh is needed because the count and the single view type can both change.
        this.notifyDataSetChanged();
    }

    void setRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public class MusicViewHolder extends RecyclerView.ViewHolder {

        public MusicRecordModel musicRecord;

        RelativeLayout itemLayout;

        ImageView coverImage, playButton;

        TextView titleView;

        TextView artistView;

        MusicViewHolder(RelativeLayout itemView) {
            super(itemView);
            this.itemLayout = itemView;
            coverImage = itemLayout.findViewById(R.id.tv_music_img);
            playButton = itemLayout.findViewById(R.id.btn_play);
            titleView = itemLayout.findViewById(R.id.txt_music_title);
            artistView = itemLayout.findViewById(R.id.tv_music_content);
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {

        EmptyViewHolder(View v) {
            super(v);
        }
    }

    public class RefreshViewHolder extends RecyclerView.ViewHolder {

        Button refreshButton;

        RefreshViewHolder(View v) {
            super(v);
            refreshButton = v.findViewById(R.id.bt_refresh);
        }
    }

    public interface OnMusicClickListener {
        void onMusicClick(MusicRecordModel model);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
