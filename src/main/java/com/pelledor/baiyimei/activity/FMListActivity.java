package com.pelledor.baiyimei.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.model.Track;
import com.pelledor.baiyimei.state.FmPlayEvent;
import com.pelledor.baiyimei.state.TextPair;
import com.pelledor.baiyimei.view.adapter.TrackAdapter;
import com.pelledor.baiyimei.view.customView.MusicLineView;
import com.pelledor.baiyimei.view.customView.MyRecyclerView;
import com.pelledor.baiyimei.view.customView.MyTitleBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FM 播放列表页面
 */
public class FMListActivity extends BaseActivity {

    @BindView(R.id.title_bar)
    MyTitleBar titleBar;

    @BindView(R.id.rv_fm)
    MyRecyclerView fmList;


    /**
     * Static, so the parsed list outlives this activity and is reused when it is reopened.
     * AppState.trackList points to this same list object, so clear() and add() here also change the
     * playlist.
     */
    private static List<Track> tracks = new ArrayList<>();

    private TrackAdapter adapter;

    private static JSONObject cachedJson;  //缓存的json数据
    /**
     * 1 means the cached JSON still needs parsing into tracks; 2 means tracks already holds it.
     */
    private static int loadState = 1; //加载状态，1未加载或者刷新，2已加载

    private boolean isLoading = false;
    View playingItemView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fmlist);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        // Only the exact extra value "1" sets the adapter's static first-hint flag; nothing here
        // clears it again.
        if (intent != null && intent.getStringExtra("FIRST") != null && intent.getStringExtra("FIRST").equals("1")) {
            TrackAdapter.showFirstHint = true;
        }


        if (cachedJson == null) {
            cachedJson = AppState.fmData;
        } else {
            // JSONObject does not override equals, so this compares references. Any new fmData
            // object triggers a clear and reparse, even with identical content. A null fmData
            // keeps the old cache.
            if (!cachedJson.equals(AppState.fmData) && AppState.fmData != null) {
                tracks.clear();
                cachedJson = AppState.fmData;
                loadState = 1;
            }
        }

        try {
            if (cachedJson != null && loadState == 1) {  //解析播放列表
                // With a "tracks" array, each element becomes one Track; without it, the whole
                // object is read as a single track. Missing fields fall back to 1 for numbers,
                // "unknown" or "unkown" for titles, and "" for URLs.
                JSONArray tracks_array = cachedJson.optJSONArray("tracks");
                if (tracks_array != null) {
                    for (int i = 0; i < tracks_array.length(); i++) {
                        // getJSONObject throws on a non-object element. The catch below then
                        // leaves the tracks added so far, loadState stays 1, and AppState.trackList
                        // is not reassigned.
                        Track track = new Track(tracks_array.getJSONObject(i).optInt("duration", 1), tracks_array.getJSONObject(i).optString("album_title", "unknown"),
                                tracks_array.getJSONObject(i).optString("cover_url_large", ""), tracks_array.getJSONObject(i).optString("play_url_64", ""),
                                tracks_array.getJSONObject(i).optString("track_title", "unkown"),
                                tracks_array.getJSONObject(i).optInt("play_count", 1),
                                tracks_array.getJSONObject(i).optLong("created_at", 1));
                        tracks.add(track);
                    }
                } else {
                    Track track = new Track(cachedJson.optInt("duration", 1), cachedJson.optString("album_title", "unknown"),
                            cachedJson.optString("cover_url_large", ""), cachedJson.optString("play_url_64", ""),
                            cachedJson.optString("track_title", "unkown"),
                            cachedJson.optInt("play_count", 1),
                            cachedJson.optLong("created_at", 1));
                    tracks.add(track);
                }
                loadState = 2;
            } else if (cachedJson != null && !cachedJson.equals(AppState.fmData)) {
                tracks.clear();
                JSONArray tracks_array = cachedJson.optJSONArray("tracks");
                if (tracks_array != null) {
                    for (int i = 0; i < tracks_array.length(); i++) {
                        Track track = new Track(tracks_array.getJSONObject(i).optInt("duration", 1), tracks_array.getJSONObject(i).optString("album_title", "unknown"),
                                tracks_array.getJSONObject(i).optString("cover_url_large", ""), tracks_array.getJSONObject(i).optString("play_url_64", ""),
                                tracks_array.getJSONObject(i).optString("track_title", "unkown"),
                                tracks_array.getJSONObject(i).optInt("play_count", 1),
                                tracks_array.getJSONObject(i).optLong("created_at", 1));
                        tracks.add(track);
                    }
                } else {
                    Track track = new Track(cachedJson.optInt("duration", 1), cachedJson.optString("album_title", "unknown"),
                            cachedJson.optString("cover_url_large", ""), cachedJson.optString("play_url_64", ""),
                            cachedJson.optString("track_title", "unkown"),
                            cachedJson.optInt("play_count", 1),
                            cachedJson.optLong("created_at", 1));
                    tracks.add(track);
                }
            }

            AppState.trackList = tracks;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Views are set up before the adapter is bound to the static track list.
        initViews();
        initData();

    }


    @Override
    protected void initViews() {
        titleBar.getmConnectionStatus().setVisibility(View.GONE);
        titleBar.setOnNavIconClickListener((View v) -> {
            finish();
        });
    }

    @Override
    protected void initData() {
        fmList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TrackAdapter(tracks);
        fmList.setAdapter(adapter);
        adapter.setOnItemClickListener(new TrackAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The adapter position is one ahead of the track index, so position 1 is
                // tracks.get(0).
                if (MediaUtil.loadMedia(tracks.get(position - 1).getPlayUrl())) {
                    // Tapping the row that is already playing pauses it instead of restarting it.
                    if (MediaUtil.isPlayingUrl(tracks.get(position - 1).getPlayUrl())) {
                        MediaUtil.pausePlayback();
                        MediaUtil.autoResume = true;
                    } else {
                        // When nothing is playing, the icon of visible child 1 (the first track
                        // row) is reset to the play image.
                        if (!MediaUtil.isPlayingNow()) {
                            ImageView state = (ImageView) (fmList.getChildAt(1).findViewById(R.id.iv_fm_state));
                            state.clearAnimation();
                            state.setImageResource(R.drawable.msg_music_play);
                        }

                        // Stops the spinner on the row tapped before, so only one row shows
                        // loading.
                        if (playingItemView != null) {
                            ImageView playingStateIcon = (ImageView) playingItemView.findViewById(R.id.iv_fm_state);
                            if (playingStateIcon != null) {
                                playingStateIcon.clearAnimation();
                                playingStateIcon.setImageResource(R.drawable.msg_music_play);
                            }
                        }
                        ImageView state = (ImageView) (itemView.findViewById(R.id.iv_fm_state));
                        state.setVisibility(View.VISIBLE);
                        itemView.findViewById(R.id.mlv_fm).setVisibility(View.GONE);
                        state.setImageResource(R.drawable.fm_loading);
                        Animation operatingAnim = AnimationUtils.loadAnimation(FMListActivity.this, R.anim.rotation_fast);
                        state.startAnimation(operatingAnim);

                        Track track = tracks.get(position - 1);

                        // The title joins album and track, e.g. album "A" and track "B" give
                        // "【A】B".
                        EventBus.getDefault().post(new FmPlayEvent(track.getPlayUrl(),  "", "【" + track.getAlbumTitle() + "】" + track.getTrackTitle(), track.getCoverUrl()));
                        MediaUtil.loadMedia(track.getPlayUrl());

                        MediaUtil.autoResume = false;
                        playingItemView = itemView;
                    }
                }
            }
        });
    }

    /**
     * Handles only "FmLoading". The second text is a visible-child index parsed with
     * Integer.decode, so "2", "0x2" and "#2" all address child 2, not adapter position 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextPairEvent(TextPair textPair) {
        switch (textPair.getFirst()) {
            case "FmLoading":
                View view = fmList.getChildAt(Integer.decode(textPair.getSecond()));
                ImageView stateIcon = (ImageView) view.findViewById(R.id.iv_fm_state);
                stateIcon.setVisibility(View.VISIBLE);
                view.findViewById(R.id.mlv_fm).setVisibility(View.GONE);
                stateIcon.setImageResource(R.drawable.fm_loading);
                Animation operatingAnim = AnimationUtils.loadAnimation(FMListActivity.this, R.anim.rotation_fast);
                stateIcon.startAnimation(operatingAnim);

                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * The adapter and MusicLineView's shared state are released here, but the static track list
     * and cache stay for the next launch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        adapter.release();
        MusicLineView.reset();
    }


}
