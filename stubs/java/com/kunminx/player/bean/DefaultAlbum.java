// Stand-in for the music player library com.kunminx.player, which no registry serves: the album
// (play list) that MusicListFragment hands to the player, with its track and artist types.
package com.kunminx.player.bean;

import com.kunminx.player.bean.base.BaseMusicItem;

import java.util.List;

public class DefaultAlbum {

    private List<DefaultMusic> musics;
    private DefaultArtist artist;

    public List<DefaultMusic> getMusics() {
        return musics;
    }

    public void setMusics(List<DefaultMusic> musics) {
        this.musics = musics;
    }

    public void setArtist(DefaultArtist artist) {
        this.artist = artist;
    }

    public static class DefaultMusic extends BaseMusicItem<DefaultArtist> {
    }

    public static class DefaultArtist {
    }
}
