package com.pelledor.baiyimei.model;

/**
 * 一个 FM 节目（AppState.fmData 的 tracks 中的一项）。
 * FMListActivity 用 getPlayUrl/getAlbumTitle/getTrackTitle，MediaUtil 用 getUrl/getTitle/getArtist，
 * 两组取的是同一组字段。
 */
public class Track {
    private int duration;
    private String albumTitle;
    private String coverUrl;
    private String playUrl;
    private String trackTitle;

    // playCount、createdAt 来自节目 JSON，目前没有地方用到
    public Track(int duration, String albumTitle, String coverUrl, String playUrl, String trackTitle,
                 int playCount, long createdAt) {
        this.duration = duration;
        this.albumTitle = albumTitle;
        this.coverUrl = coverUrl;
        this.playUrl = playUrl;
        this.trackTitle = trackTitle;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public String getUrl() {
        return playUrl;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getTitle() {
        return albumTitle;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public String getArtist() {
        return trackTitle;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getDuration() {
        return duration;
    }
}
