package com.pelledor.baiyimei.model;

/**
 * 音乐列表中的一首歌（AppState.audioList），MediaUtil 的上一首/下一首用它。
 */
public class AudioItem {
    private String url;
    private String artist;
    private String title;
    private int duration;

    public AudioItem(String url, String artist, String title, int duration) {
        this.url = url;
        this.artist = artist;
        this.title = title;
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public int getDuration() {
        return duration;
    }
}
