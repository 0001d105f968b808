// Stand-in for the music player library com.kunminx.player, which no registry serves: the playing
// position and duration (milliseconds) that the player reports.
package com.kunminx.player.bean.dto;

public class PlayingMusic {

    private final int playerPosition;
    private final int duration;

    public PlayingMusic(int playerPosition, int duration) {
        this.playerPosition = playerPosition;
        this.duration = duration;
    }

    public int getPlayerPosition() {
        return playerPosition;
    }

    public int getDuration() {
        return duration;
    }
}
