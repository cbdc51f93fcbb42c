package com.pelledor.baiyimei.model;

/**
 * 本地歌曲（媒体库中的一条），由 MediaUtil.searchSongs 填写；path 是文件路径，也是播放地址。
 */
public class MusicItem {
    public int id;
    public String title;
    public String displayName;
    public int duration;
    public long size;
    public String artist;
    public String path;
}
