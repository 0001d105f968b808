// Stand-in for the music player library com.kunminx.player, which no registry serves: the
// current-track change that the player reports.
package com.kunminx.player.bean.dto;

public class ChangeMusic {

    private final String musicId;

    public ChangeMusic(String musicId) {
        this.musicId = musicId;
    }

    public String getMusicId() {
        return musicId;
    }
}
