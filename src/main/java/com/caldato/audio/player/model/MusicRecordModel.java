/*
 * A plain row with public fields and no methods. Until the list sets them, index is 0 and
 * isCurrentPlaying is false, and any holder of a row may change it in place.
 */
package com.caldato.audio.player.model;

/**
 * One track of the music list, as the music host's JSON gives it. index is the row position and
 * isCurrentPlaying marks the player's current track; both are set by the list, not parsed.
 */
public class MusicRecordModel {
    public int id;
    public int index;
    public String title;
    public String artist;
    public String music_url;
    public String pic;
    public boolean isCurrentPlaying;
}
