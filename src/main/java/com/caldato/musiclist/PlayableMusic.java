package com.caldato.musiclist;

import com.kunminx.player.bean.DefaultAlbum;

/**
 * A playable item with id, title and artist fixed at construction. The id must parse as an int for
 * the track-change observer.
 */
public final class PlayableMusic extends DefaultAlbum.DefaultMusic {

    public PlayableMusic(String musicId, String title, DefaultAlbum.DefaultArtist musicArtist) {
        this.setMusicId(musicId);
        this.setTitle(title);
        this.setArtist(musicArtist);
    }
}
