package com.caldato.musiclist;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.kunminx.player.PlayerManager;
import com.kunminx.player.PlayingInfoManager;
import com.kunminx.player.bean.DefaultAlbum;
import com.kunminx.player.bean.base.BaseMusicItem;
import com.kunminx.player.bean.dto.ChangeMusic;
import com.kunminx.player.bean.dto.PlayingMusic;
import com.caldato.R;
import com.caldato.AppInfo;
import com.caldato.audio.player.model.MusicRecordModel;
import com.caldato.audio.player.views.PlayPauseView;
import com.caldato.ui.MyApplication;
import com.privizo.net.ResultCallback;
import com.privizo.service.UserApi;
import com.privizo.util.JsonUtil;
import com.privizo.ui.RecyclerViewDivider;
import com.privizo.ui.fragment.BaseFragment;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Shows music records fetched in pages, mirrors them into the player's playlist, and shows an
 * interstitial ad on every sixth track click.
 */
public final class MusicListFragment extends BaseFragment
        implements MusicItemAdapter.OnMusicClickListener {

    public static final String TAG = "MusicListFragment";

    private View rootView;

    private MusicItemAdapter adapter;

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    private RefreshLayout refreshLayout;

    private MaterialIconView modeIcon;

    private PlayPauseView playPauseView;

    private SeekBar seekBar;

    private List<MusicRecordModel> musicRecords = new ArrayList<>();

    private int offset = 0;

    private int pageSize = 10;

    /**
     * Both fields are static so the ad instance and click count outlive recreation of this
     * fragment. initAd only builds the ad once.
     */
    private static InterstitialAd interstitialAd;

    private static int adCounter;

    private void showAdIfNeeded() {
        if (!AppInfo.isDebugBuild()) {
            // Counter values 5, 11, 17, ... show the ad, which is the 6th, 12th, 18th click. The
            // counter also advances in debug builds and when the ad isn't loaded, so a skipped ad
            // waits for the next multiple.
            if (adCounter % 6 == 5) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d(TAG, "The Google Ads interstitial wasn't loaded yet.");
                }
            }
        }

        ++adCounter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_music_list, container, false);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView = rootView.findViewById(R.id.rv_ecg_list);
        recyclerView.setLayoutManager(layoutManager);

        // The built-in records' tracks and covers are on the music host, as the list is.
        String musicHost = MyApplication.instance().getAppConfig().getMusicHost();
        // The list outlives a view that is recreated (back stack), so it starts again from the
        // built-in records.
        musicRecords.clear();
        {
            // Two built-in records are shown and synced to the player before the network reply.
            // Their index matches their list position.
            MusicRecordModel musicRecord = new MusicRecordModel();
            musicRecord.id = 0;
            musicRecord.index = 0;
            musicRecord.title = "Old Memory";
            musicRecord.artist = "Relaxing Music";
            musicRecord.music_url = musicHost + "/relaxing/music/1770059653_2050944.mp3";
            musicRecord.pic = musicHost + "/relaxing/relax_01.jpg";
            musicRecords.add(musicRecord);
        }

        {
            MusicRecordModel musicRecord = new MusicRecordModel();
            musicRecord.id = 1;
            musicRecord.index = 1;
            musicRecord.title = "A Little Story";
            musicRecord.artist = "Relaxing Music";
            musicRecord.music_url = musicHost + "/relaxing/music/1770040300_2031329.mp3";
            musicRecord.pic = musicHost + "/relaxing/relax_02.jpg";
            musicRecords.add(musicRecord);
        }

        recyclerView.addItemDecoration(new RecyclerViewDivider(
                getActivity(), LinearLayoutManager.HORIZONTAL,
                1, getResources().getColor(R.color.common_bg_color)));
        adapter = new MusicItemAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
        setupListeners();
        // The list is set before the request so the built-in records appear instead of the refresh
        // row while waiting.
        adapter.setMusicList(musicRecords);
        syncPlaylist();
        bindPlayerControls();
        offset = 0;
        requestMusicList(offset, pageSize);
        initAd();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // ------------------------------------------------------------------------
    // 初始化方法
    // ------------------------------------------------------------------------
    private void setupListeners() {
        adapter.setRefreshListener(new MusicItemAdapter.OnRefreshListener() {
            @Override
            public void onRefresh() {
                offset = 0;
                requestMusicList(offset, pageSize);
            }
        });

        // Pull-to-refresh drops the local records and restarts paging at offset 0.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshLayout.finishRefresh(2000);
                musicRecords.clear();
                offset = 0;
                requestMusicList(offset, pageSize);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                refreshLayout.finishLoadMore(2000);
                // This requests the page at the current offset. onSuccess appends it to the pages
                // already shown.
                requestMusicList(offset, pageSize);
            }
        });
    }

    private void initAd() {
        // ad setting
        if (interstitialAd == null) {
            // This uses the application context so the static ad does not hold this fragment's
            // activity.
            interstitialAd = new InterstitialAd(MyApplication.instance());
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.loadAd(new AdRequest.Builder()
                    .build());
            // The next ad is loaded after one closes or fails to load, so a later show() can find
            // one ready.
            interstitialAd.setAdListener(new AdListener() {

                public void onAdClosed() {
                    // Load the next interstitial.
                    interstitialAd.loadAd(new AdRequest.Builder()
                            .build());
                }

                public void onAdFailedToLoad(int errorCode) {

                    // Load the next interstitial.
                    interstitialAd.loadAd(new AdRequest.Builder()
                            .build());
                }

                public void onAdLeftApplication() {
                }

                public void onAdOpened() {
                }

                public void onAdClicked() {
                }

                public void onAdLoaded() {
                }

            });
        }
    }

    private void bindPlayerControls() {

        this.modeIcon = rootView.findViewById(R.id.mode);
        this.playPauseView = rootView.findViewById(R.id.play_pause);
        this.seekBar = rootView.findViewById(R.id.seek_bottom);


        // The control starts in the paused state until the playing observer reports.
        playPauseView.pause();


        PlayerManager.getInstance().getChangeMusicEvent().observe(getViewLifecycleOwner(), new Observer<ChangeMusic>() {
            @Override
            public void onChanged(ChangeMusic changeMusic) {

                // The music id is the record index written by syncPlaylist, so it equals the row
                // position compared below. A non-numeric id throws NumberFormatException.
                int musicId = Integer.parseInt(changeMusic.getMusicId());

                for (int i = 0; i < musicRecords.size(); i++) {
                    MusicRecordModel musicRecord = musicRecords.get(i);
                    boolean isCurrentPlaying = (musicId == i);
                    // Only rows whose flag actually flips are notified, which is usually the old
                    // track and the new one.
                    boolean updated = (musicRecord.isCurrentPlaying != isCurrentPlaying);
                    musicRecord.isCurrentPlaying = isCurrentPlaying;
                    if (updated)
                        adapter.notifyItemChanged(i);
                }


            }
        });

        PlayerManager.getInstance().getPlayingMusicEvent().observe(getViewLifecycleOwner(), new Observer<PlayingMusic>() {
            @Override
            public void onChanged(PlayingMusic playingMusic) {
                // Max is the duration and progress is the position, the same scale the seek
                // handler passes back.
                seekBar.setMax(playingMusic.getDuration());
                seekBar.setProgress(playingMusic.getPlayerPosition());
            }
        });

        PlayerManager.getInstance().getRepeatModeEvent().observe(getViewLifecycleOwner(), repeatMode -> {

            if (PlayerManager.getInstance().getRepeatMode() == PlayingInfoManager.RepeatMode.LIST_CYCLE) {
                modeIcon.setIcon(MaterialDrawableBuilder.IconValue.REPEAT);

            } else if (PlayerManager.getInstance().getRepeatMode() == PlayingInfoManager.RepeatMode.SINGLE_CYCLE) {
                modeIcon.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_ONCE);
            } else {
                modeIcon.setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE);
            }
        });

        PlayerManager.getInstance().getPauseEvent().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean playing) {

                if (playing) {
                    playPauseView.pause();
                } else {
                    playPauseView.play();
                }
            }
        });

        playPauseView.setOnClickListener(v -> {
            if (playPauseView.isPlaying()) {
                PlayerManager.getInstance().pauseAudio();
            } else {
                PlayerManager.getInstance().resumeAudio();
            }
        });

        modeIcon.setOnClickListener(v -> {
            PlayerManager.getInstance().changeMode();
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress from the playing observer also fires this callback with fromUser
                // false. Only drags are forwarded, so playback position isn't echoed back.
                if (fromUser) {
                    PlayerManager.getInstance().setSeek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onMusicClick(MusicRecordModel model) {
        // model.index is both the row position and the playlist music id.
        PlayerManager.getInstance().playAudio(model.index);
        showAdIfNeeded();
    }

    // ------------------------------------------------------------------------
    // 请求数据
    // ------------------------------------------------------------------------

    /**
     * 获取录音列表（带分页）
     *
     * @param offset 偏移值
     * @param limit  每页最大量
     */
    private void requestMusicList(int offset, int limit) {
        // 加载数据
        Log.i(TAG, "Begin Request Music List:  offset=" + offset + ",limit=" + limit);
        new UserApi().getMusicList(offset, limit, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    Log.d(TAG, " 成功获取Music列表. offset=" + offset + ",limit=" + limit);
                    // The reply is a JSON object whose "data" array holds the records. Each
                    // element is re-serialized and parsed into MusicRecordModel.
                    Map<String, Object> status = JsonUtil.fromJson(result, Map.class);
                    List<Object> data = (List<Object>) status.get("data");

                    // The first page replaces the list, so an empty "data" there leaves an empty
                    // list and the adapter shows its empty row. A later page is appended, and an
                    // empty one leaves the list as it was.
                    if (offset == 0) {
                        musicRecords.clear();
                    }
                    if (data != null && data.size() > 0) {
                        // The parameter offset shadows the field, hence the qualified name. The
                        // page advances by limit only when data had items: offset 0, limit 10
                        // gives 10, even if fewer records parsed.
                        MusicListFragment.this.offset = offset + limit;

                        for (int i = 0; i < data.size(); i++) {
                            Object musicObj = data.get(i);
                            String musicStr = JsonUtil.toJson((Map<String, Object>) musicObj);
                            MusicRecordModel musicRecord = JsonUtil.fromJson(musicStr, MusicRecordModel.class);

                            if (musicRecord != null) {
                                // The index is the record's position in the whole list. It
                                // becomes the music id in syncPlaylist and is parsed back in the
                                // track-change observer.
                                musicRecord.index = musicRecords.size();
                                musicRecords.add(musicRecord);
                            }
                        }
                    }

                    // The adapter and the player playlist are both updated from the same
                    // musicRecords, in this order.
                    adapter.setMusicList(musicRecords);
                    syncPlaylist();
                } else {
                    // An empty body leaves the list and playlist as they were.
                    Log.e(TAG, "获取报告列表为空");
                }
            }

            @Override
            public void onFailure(int code, String msg, Throwable t) {
                Log.e(TAG, "获取Music列表失败");
                t.printStackTrace();
                // With no records to show, the null list brings up the retry row.
                if (musicRecords.isEmpty()) {
                    adapter.setMusicList(null);
                }
            }
        });
    }

    /**
     * Rebuilds the player album from musicRecords. Each music id is the record index as a string,
     * and all items share one artist object with no fields set.
     */
    public void syncPlaylist() {

        DefaultAlbum album = new DefaultAlbum();
        DefaultAlbum.DefaultArtist artist = new DefaultAlbum.DefaultArtist();

        List items = new ArrayList<>();


        for (MusicRecordModel musicRecord : musicRecords) {
            BaseMusicItem<DefaultAlbum.DefaultArtist> item =
                    new PlayableMusic(String.valueOf(musicRecord.index),
                            musicRecord.title, artist);

            item.setCoverImg(musicRecord.pic);
            item.setUrl(musicRecord.music_url);

            items.add(item);
        }
        album.setMusics(items);
        album.setArtist(artist);

        PlayerManager.getInstance().loadAlbum(album);
    }
}
