// Stand-in for the music player library com.kunminx.player, which no registry serves: one track
// of an album, as MusicListFragment and PlayableMusic fill it.
package com.kunminx.player.bean.base;

public class BaseMusicItem<A> {

    private String musicId;
    private String title;
    private A artist;
    private String coverImg;
    private String url;

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(A artist) {
        this.artist = artist;
    }

    public void setCoverImg(String coverImg) {
        this.coverImg = coverImg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
