/*
 * Immutable bundle of a playback item's URL, artist, title, cover URL and a flag for opening the
 * list. The two shorter constructors both delegate to the full one, and the values are read back
 * only through the getters.
 */
package com.pelledor.baiyimei.state;

/**
 * 开始播放一首歌或一个节目：MainActivity 显示顶部音乐栏，openList 为 true 时打开节目/歌曲列表。
 */
public class FmPlayEvent {
    private String url;
    private String artist;
    private String title;
    private String coverUrl;
    private boolean openList;

    // 列表内点播、单个节目：不打开列表
    public FmPlayEvent(String url, String artist, String title, String coverUrl) {
        this(url, artist, title, coverUrl, false);
    }

    public FmPlayEvent(String url, String artist, String title, String coverUrl, boolean openList) {
        this.url = url;
        this.artist = artist;
        this.title = title;
        this.coverUrl = coverUrl;
        this.openList = openList;
    }

    // 上一首/下一首：没有封面（显示默认图），时长由播放器给出，不打开列表
    public FmPlayEvent(String url, String artist, String title, int duration) {
        // The duration argument is accepted but not kept; this overload only fixes coverUrl to
        // null and openList to false, so getCoverUrl returns null for events built here.
        this(url, artist, title, null, false);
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

    public String getCoverUrl() {
        return coverUrl;
    }

    public boolean shouldOpenList() {
        return openList;
    }
}
