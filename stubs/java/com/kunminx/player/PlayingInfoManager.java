// Stand-in for the music player library com.kunminx.player, which no registry serves: the repeat
// modes that MusicListFragment compares against.
package com.kunminx.player;

public class PlayingInfoManager {

    /** What plays after a track ends: the next in the list, the same again, or a random one. */
    public enum RepeatMode {
        LIST_CYCLE, SINGLE_CYCLE, RANDOM
    }
}
