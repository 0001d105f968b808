// Stand-in for the music player library com.kunminx.player, which no registry serves: written from
// the app's calls (MyApplication, MusicListFragment, PlayableMusic), each under a name that says
// what it does. It plays the album's URLs through android.media.MediaPlayer and reports through
// LiveData.
package com.kunminx.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.kunminx.player.bean.DefaultAlbum;
import com.kunminx.player.bean.dto.ChangeMusic;
import com.kunminx.player.bean.dto.PlayingMusic;

import java.io.IOException;
import java.util.List;
import java.util.Random;

public class PlayerManager {

    public interface InitCallback {
        void onResult(boolean result);
    }

    private static final String TAG = "PlayerManager";

    private static final PlayerManager INSTANCE = new PlayerManager();

    private Context context;

    private Handler handler;

    private DefaultAlbum album;

    /** Position in the album of the current track. */
    private int index;

    private MediaPlayer player;

    private boolean prepared;

    private PlayingInfoManager.RepeatMode repeatMode;

    private MutableLiveData<ChangeMusic> changeMusic;

    private MutableLiveData<PlayingMusic> playingMusic;

    private MutableLiveData<PlayingInfoManager.RepeatMode> repeatModeChange;

    private MutableLiveData<Boolean> paused;

    private final Random random = new Random();

    /** Reports position and duration, again every second while playing. */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            playingMusic.setValue(new PlayingMusic(player.getCurrentPosition(), player.getDuration()));
            if (player.isPlaying()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static PlayerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Initialises the player with the application context: nothing loaded, paused, list cycle.
     */
    public void init(Context context, InitCallback callback) {
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        release();
        album = null;
        index = 0;
        repeatMode = PlayingInfoManager.RepeatMode.LIST_CYCLE;
        changeMusic = new MutableLiveData<>();
        playingMusic = new MutableLiveData<>();
        repeatModeChange = new MutableLiveData<>(repeatMode);
        paused = new MutableLiveData<>(true);
        if (callback != null) {
            callback.onResult(true);
        }
    }

    /** Sets the album that playAudio(int) and the repeat mode pick tracks from. */
    public void loadAlbum(DefaultAlbum album) {
        this.album = album;
    }

    /** Plays the album's track at the given index. */
    public void playAudio(int index) {
        List<DefaultAlbum.DefaultMusic> musics = album.getMusics();
        this.index = index;
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            resumeAudio();
        });
        player.setOnSeekCompleteListener(mp -> progress.run());
        player.setOnCompletionListener(mp -> playAudio(nextIndex()));
        try {
            player.setDataSource(context, Uri.parse(musics.get(index).getUrl()));
            player.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + musics.get(index).getUrl(), e);
        }
        changeMusic.setValue(new ChangeMusic(musics.get(index).getMusicId()));
    }

    /** Resumes the current track, or starts the album's current one when none is loaded. */
    public void resumeAudio() {
        if (player == null) {
            if (album != null && album.getMusics() != null && !album.getMusics().isEmpty()) {
                playAudio(index);
            }
        } else if (prepared) {
            player.start();
            paused.setValue(false);
            progress.run();
        }
    }

    /** Pauses playback. */
    public void pauseAudio() {
        if (player != null && player.isPlaying()) {
            player.pause();
            progress.run();
        }
        paused.setValue(true);
    }

    /** Seeks the current track to the position in milliseconds. */
    public void setSeek(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
        }
    }

    /** Switches to the next repeat mode: list cycle, single cycle, random, and round again. */
    public void changeMode() {
        PlayingInfoManager.RepeatMode[] modes = PlayingInfoManager.RepeatMode.values();
        repeatMode = modes[(repeatMode.ordinal() + 1) % modes.length];
        repeatModeChange.setValue(repeatMode);
    }

    public PlayingInfoManager.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /** The current track: its music id, on each change. */
    public LiveData<ChangeMusic> getChangeMusicEvent() {
        return changeMusic;
    }

    /** The playing position and duration. */
    public LiveData<PlayingMusic> getPlayingMusicEvent() {
        return playingMusic;
    }

    /** The repeat mode, on each change. */
    public LiveData<PlayingInfoManager.RepeatMode> getRepeatModeEvent() {
        return repeatModeChange;
    }

    /** True while paused, false while playing. */
    public LiveData<Boolean> getPauseEvent() {
        return paused;
    }

    private int nextIndex() {
        int size = album.getMusics().size();
        switch (repeatMode) {
            case SINGLE_CYCLE:
                return index;
            case RANDOM:
                return random.nextInt(size);
            default:
                return (index + 1) % size;
        }
    }

    private void release() {
        handler.removeCallbacks(progress);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }
}
