/*
 * Exercises MainActivity's music list against the loopback MusicHost. It covers the two built-in
 * rows shown before any fetch, paging through load-more and refresh (checked through the query
 * strings the host records in MusicHost.PAGES), an empty result, a failed fetch with retry, and
 * the player controls. Every MediaPlayer the app creates is captured as its Robolectric shadow and
 * reports a 60000 ms duration. The tests mix await, for conditions that depend on network replies,
 * with idle, which advances the main looper so posted UI work and layout run.
 */
package com.caldato.musiclist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldato.AppTest;
import com.caldato.R;
import com.caldato.audio.player.views.PlayPauseView;
import com.caldato.ui.activity.MainActivity;
import com.kunminx.player.PlayerManager;
import com.kunminx.player.PlayingInfoManager.RepeatMode;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import loopback.MusicHost;

public class MusicListFragmentTest extends AppTest {

    private MainActivity activity;
    private RecyclerView list;
    private ShadowMediaPlayer player;

    @Before
    public void setUpPlayer() {
        // Every data source gets the same info: a 60000 ms duration and a 0 ms preparation delay.
        // This is why every seek bar here has a max of 60000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        // player always holds the shadow of the most recently created MediaPlayer and stays null
        // until the app creates one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    private void startMain() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.rv_ecg_list);
    }

    @Test
    public void listShowsBuiltInRowsThenPagesFromHost() throws Exception {
        // The host cannot page its records while the test holds their lock.
        synchronized (MusicHost.RECORDS) {
            // While the lock is held the first page cannot be answered, so the titles read here
            // can only be the two built-in rows; leaving the block lets that request through.
            startMain();
            assertEquals(Arrays.asList("Old Memory", "A Little Story"), titles());
        }

        // Ten rows is the first page's limit, and "Track 1" at the top shows that the built-in
        // rows were replaced rather than kept.
        await(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("Track 1", titles().get(0));
        // Exactly one request so far: showing the built-in rows sent no extra fetch.
        assertEquals(Arrays.asList("offset=0&limit=10"), MusicHost.PAGES);

        RefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        refresh.autoLoadMore();
        // 12 = 10 + 2, so the request at offset 10 returned only two records, and the host holds
        // 12 in all.
        await(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("offset=10&limit=10", MusicHost.PAGES.get(1));
        // The next page is appended after the first; its rows play their own tracks.
        list.scrollToPosition(11);
        idle(100);
        // Position 11 is the last row. Scrolling to it first and idling gives it a view holder;
        // otherwise findViewHolderForAdapterPosition could return null.
        list.findViewHolderForAdapterPosition(11).itemView.performClick();
        idle(100);
        assertEquals("11", PlayerManager.getInstance().getChangeMusicEvent().getValue().getMusicId());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:18081/relaxing/music/11.mp3"), player.getDataSource());
        // An empty page past the end leaves the list as it was.
        idle(3000);
        refresh.autoLoadMore();
        // A third PAGES entry means the request for offset 20 reached the host; the sleep and idle
        // let its empty answer arrive and be applied before the count is checked.
        await(() -> MusicHost.PAGES.size() == 3);
        Thread.sleep(300);
        idle(100);
        assertEquals(12, list.getAdapter().getItemCount());

        idle(3000);
        refresh.autoRefresh();
        await(() -> list.getAdapter().getItemCount() == 10);
        // The refresh starts over at offset 0, and its 10 rows replace all 12.
        assertEquals("offset=0&limit=10", MusicHost.PAGES.get(3));
        // titles() reads only the rows currently laid out, so the list is brought back to the top
        // first.
        list.scrollToPosition(0);
        assertEquals("Track 1", titles().get(0));

        // The fragment's view made again (as from the back stack) starts from the two built-in
        // rows, once each.
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment fragment = fragments.findFragmentById(R.id.main_content);
        // Detach then attach destroys and rebuilds the fragment's view while the same Fragment
        // object stays; commitNow applies each transaction before returning.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_ecg_list)).getAdapter().getItemCount());
    }

    @Test
    public void emptyPageShowsEmptyRow() throws Exception {
        // With no records the first page is empty, and one TYPE_EMPTY row takes the place of the
        // built-in rows.
        MusicHost.RECORDS.clear();
        startMain();
        await(() -> list.getAdapter().getItemCount() == 1);
        idle(100);
        assertEquals(MusicItemAdapter.TYPE_EMPTY, list.getAdapter().getItemViewType(0));
        // A child count of 1 shows that no built-in row is still laid out beside the empty row.
        assertEquals(1, list.getChildCount());
        assertEquals(activity.getString(R.string.music_empty), ((TextView) list.getChildAt(0)).getText());
    }

    @Test
    public void failedFetchKeepsBuiltInRowsPlayableAndPullDownShowsRetry() throws Exception {
        // While down is set, page requests fail but are still recorded in PAGES, which is how the
        // test knows the fetch was tried.
        MusicHost.down = true;
        startMain();
        await(() -> MusicHost.PAGES.size() == 1);
        assertEquals(Arrays.asList("Old Memory", "A Little Story"), titles());
        // The built-in rows' covers come from the music host: its 16 px images, not the placeholder.
        ImageView cover = list.getChildAt(0).findViewById(R.id.tv_music_img);
        // The covers still load while down is set, so the flag fails only the page requests; the
        // 16 px width tells a host image apart from any other drawable.
        await(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 16);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(100);
        assertEquals(DataSource.toDataSource("http://127.0.0.1:18081/relaxing/music/1770059653_2050944.mp3"),
                player.getDataSource());
        // The max is the 60000 ms duration the media info provider reports.
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seek_bottom)).getMax());
        // Right after a row tap the player is playing, so this tap pauses it.
        activity.findViewById(R.id.play_pause).performClick();
        assertEquals(State.PAUSED, player.getState());
        activity.findViewById(R.id.mode).performClick();
        // One tap moves the initial LIST_CYCLE mode to SINGLE_CYCLE, the first step of the cycle
        // checked in rowTapPlaysTrackAndControlsDriveThePlayer.
        assertEquals(RepeatMode.SINGLE_CYCLE, PlayerManager.getInstance().getRepeatMode());

        ((RefreshLayout) activity.findViewById(R.id.refreshLayout)).autoRefresh();
        // The refresh is the second request, and it fails too; the failure puts a TYPE_REFRESH row
        // first in place of the built-in rows.
        await(() -> MusicHost.PAGES.size() == 2
                && list.getAdapter().getItemViewType(0) == MusicItemAdapter.TYPE_REFRESH);
        idle(100);
        // The host is back up before the retry tap, so the third request succeeds and its 10 rows
        // replace the retry row.
        MusicHost.down = false;
        list.getChildAt(0).findViewById(R.id.bt_refresh).performClick();
        await(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(3, MusicHost.PAGES.size());
        assertEquals("Track 1", titles().get(0));
    }

    @Test
    public void rowTapPlaysTrackAndControlsDriveThePlayer() throws Exception {
        startMain();
        await(() -> list.getAdapter().getItemCount() == 10);
        // Position 1 is the second row of the first page.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(100);
        assertEquals("1", PlayerManager.getInstance().getChangeMusicEvent().getValue().getMusicId());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:18081/relaxing/music/1.mp3"), player.getDataSource());
        // A single tap both prepares and starts playback.
        assertEquals(State.STARTED, player.getState());
        // Only the playing row shows its play mark; the others stay INVISIBLE.
        assertEquals(View.VISIBLE, playMark(1));
        assertEquals(View.INVISIBLE, playMark(0));

        PlayPauseView playPause = activity.findViewById(R.id.play_pause);
        assertTrue(playPause.isPlaying());
        playPause.performClick();
        assertEquals(State.PAUSED, player.getState());
        assertFalse(playPause.isPlaying());
        playPause.performClick();
        assertEquals(State.STARTED, player.getState());

        View mode = activity.findViewById(R.id.mode);
        // Taps cycle SINGLE_CYCLE, then RANDOM, then LIST_CYCLE, so three taps bring the mode back
        // to where it started.
        mode.performClick();
        assertEquals(RepeatMode.SINGLE_CYCLE, PlayerManager.getInstance().getRepeatMode());
        mode.performClick();
        assertEquals(RepeatMode.RANDOM, PlayerManager.getInstance().getRepeatMode());
        mode.performClick();
        assertEquals(RepeatMode.LIST_CYCLE, PlayerManager.getInstance().getRepeatMode());

        SeekBar seek = activity.findViewById(R.id.seek_bottom);
        assertEquals(60000, seek.getMax());
        // The key step is the SeekBar's key increment, which setMax sets to about a twentieth of
        // the range: 60000 / 20 = 3000, hence the target of at least 3000.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int target = seek.getProgress();
        assertTrue(target >= 3000);
        // idle(0) runs only the tasks already due, which carry the seek to the player without
        // moving the clock.
        idle(0);
        // The player position must be within 200 ms of the bar's progress.
        assertEquals(target, player.getCurrentPositionRaw(), 200);
    }

    private int playMark(int position) {
        // Reads the play mark's visibility in the row at this adapter position; the row must be
        // laid out, or the view holder is null.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_play).getVisibility();
    }

    private List<String> titles() {
        // Idles first so that pending adapter changes are laid out. Only the attached child rows
        // are read, not every item in the adapter.
        idle(100);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_music_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task due by then.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
