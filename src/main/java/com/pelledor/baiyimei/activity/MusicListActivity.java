/*
 * Lists the songs from AppState.songList, plays or pauses them on tap, and highlights whichever
 * song a FmPlayEvent says is playing. loadSongs rebuilds the parallel songs and names lists from
 * the song_list array. It also replaces AppState.audioList and clears trackList, so MediaUtil's
 * previous and next follow this list. playSong pauses, resumes or starts a song and sets
 * MediaUtil.autoResume. Starting a song posts a FmPlayEvent, which onPlay receives; onPlay reloads
 * if AppState.songList was replaced and checks the matching row.
 */
package com.pelledor.baiyimei.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.model.AudioItem;
import com.pelledor.baiyimei.state.FmPlayEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌曲列表页面：列出 AppState.songList 中的歌曲，点击播放
 */
public class MusicListActivity extends BaseActivity {

    private ListView listView;
    private ArrayAdapter<String> adapter;
    /**
     * songs and names are parallel: index i in each is row i of the list, and both are cleared and
     * refilled together.
     */
    private final List<JSONObject> songs = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    /**
     * 列表当前显示的数据，AppState.songList 换成新对象时重新读取
     */
    private JSONObject shownList;
    /**
     * 最近一次播放事件的歌曲地址
     */
    private String playingUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list);
        // initViews runs first because loadSongs calls notifyDataSetChanged on the adapter created
        // there.
        initViews();
        initData();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {
        initTitleBar("歌曲列表");

        listView = (ListView) findViewById(R.id.lv_music);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playSong(songs.get(position));
            }
        });
    }

    @Override
    protected void initData() {
        loadSongs();
    }

    /**
     * 读取 AppState.songList 的 "song_list"，并交给 MediaUtil 的上一首/下一首
     */
    private void loadSongs() {
        shownList = AppState.songList;
        songs.clear();
        names.clear();
        List<AudioItem> audioItems = new ArrayList<>();
        // A missing list or missing song_list array leaves both lists empty, and audioList is
        // still replaced with an empty list.
        JSONArray array = shownList == null ? null : shownList.optJSONArray("song_list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject song = array.optJSONObject(i);
                // Non-object entries are skipped, so row positions count only usable songs.
                if (song == null) continue;
                String artist = song.optString("artist", "");
                String songName = song.optString("songName", "");
                songs.add(song);
                // songName "X" with artist "Y" shows "X - Y"; an empty artist shows just "X".
                names.add(artist.equals("") ? songName : songName + " - " + artist);
                audioItems.add(new AudioItem(song.optString("musicUrl", ""), artist, songName, 0));
            }
        }
        // MediaUtil 只在 trackList 为 null 时使用 audioList
        AppState.audioList = audioItems;
        AppState.trackList = null;
        adapter.notifyDataSetChanged();
    }

    /**
     * 与 FM 列表相同：点击正在播放的歌曲暂停，否则播放并通知主界面的播放栏
     */
    private void playSong(JSONObject song) {
        String url = song.optString("musicUrl", "");
        // There are three cases. If the tapped song is playing, it is paused and autoResume is set
        // true. If it is the last announced song and is paused, it resumes. Anything else is
        // announced, loaded, and sets autoResume false.
        if (MediaUtil.isPlayingUrl(url)) {
            MediaUtil.pausePlayback();
            MediaUtil.autoResume = true;
        } else if (url.equals(playingUrl) && MediaUtil.isPaused()) {
            // 暂停中的当前歌曲接着播放
            MediaUtil.startPlayback();
        } else {
            // 先通知播放栏再加载，与 BackendResponseHandler 的顺序相同
            EventBus.getDefault().post(new FmPlayEvent(url, song.optString("artist", ""),
                    song.optString("songName", ""), song.optString("albumIcon", "")));
            MediaUtil.loadMedia(url);
            MediaUtil.autoResume = false;
        }
    }

    /**
     * 标出正在播放的歌曲；歌曲列表换了就重新读取
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlay(FmPlayEvent event) {
        playingUrl = event.getUrl();
        // Only a new songList object triggers a reload; changes inside the same object are not
        // noticed.
        if (shownList != AppState.songList) loadSongs();
        // Earlier checks are cleared first. Only the first row whose URL matches is checked, so
        // duplicates of one URL mark a single row.
        listView.clearChoices();
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).optString("musicUrl", "").equals(event.getUrl())) {
                listView.setItemChecked(i, true);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 列表在前台时主界面不再打开新的列表，也不切回主界面
        AppState.musicListOpen = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared in onPause so the flag is true only while this list is in the foreground.
        AppState.musicListOpen = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {

    }
}
