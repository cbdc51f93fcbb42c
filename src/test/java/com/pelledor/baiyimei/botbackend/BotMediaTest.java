/*
 * Robolectric tests that drive the app through AppHarness. Each case scripts the server's JSON
 * reply for a message, types the message, then checks what the user gets: the chat rows, the top
 * music bar, the last text handed to the speech synthesizer, the next started activity and
 * MediaUtil's playback state. setUp resets AppState's navigation and music-list flags and launches
 * the main screen. tearDown stops playback, closes the harness and lets queued EventBus deliveries
 * run. Chat text is read either as a rendered row (row) or as ChatMessenger's stored messages
 * (answer).
 */
package com.pelledor.baiyimei.botbackend;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.tts.client.SpeechSynthesizer;
import com.pelledor.baiyimei.AppHarness;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.activity.FMListActivity;
import com.pelledor.baiyimei.activity.MapLocationActivity;
import com.pelledor.baiyimei.activity.MapNavigationActivity;
import com.pelledor.baiyimei.activity.MusicListActivity;
import com.pelledor.baiyimei.activity.WebActivity;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.chat.ChatMessenger;
import com.pelledor.baiyimei.model.ChatMessage;
import com.pelledor.baiyimei.state.TextPair;
import com.pelledor.baiyimei.storage.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bot's media, information, map and dialogue answers as the user sees them. */
@RunWith(RobolectricTestRunner.class)
public class BotMediaTest {
    /**
     * Each test gets its own replies.txt in a new temporary folder, which JUnit deletes after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness app;
    private Application application;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // AppState fields are static, so these flags are reset before launch. Each test then
        // starts neither navigating nor with the music list open, whatever an earlier test left.
        AppState.isNavigating = false;
        AppState.musicListOpen = false;
        app = new AppHarness(folder.newFile("replies.txt"));
        app.launch();
        app.shown();
    }

    @After
    public void tearDown() {
        // MediaUtil is used through static calls, so playback is stopped before the harness closes
        // and a player started here cannot keep running into the next test.
        MediaUtil.stopPlayback();
        app.close();
        // lets EventBus deliver what background threads posted: a main-thread delivery still queued
        // when the test ends is dropped with the looper's queue and EventBus would wait for it forever
        AppHarness.settle(100);
    }

    /** Replies to msg with the JSON (single quotes for double), types msg, returns what is shown. */
    private List<String> ask(String msg, String json) throws Exception {
        // The reply is registered before typing, so it is in place when the typed message goes
        // out. Example: {'a':'b'} becomes {"a":"b"}. Every apostrophe is swapped, so the JSON
        // values used here must not contain one.
        app.reply(msg, json.replace('\'', '"'));
        app.type(msg);
        return app.shown();
    }

    /** The texts of chat row (counted from the end, 0 = newest) as msg_list renders it. */
    private String row(int fromEnd) {
        RecyclerView list = app.activity.findViewById(R.id.msg_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // The position counts back from the last adapter item: with 5 items, fromEnd 0 gives
        // position 4 and fromEnd 1 gives 3.
        int pos = adapter.getItemCount() - 1 - fromEnd;
        // A new holder is created and bound by hand instead of reading a laid-out child, so any
        // row's text can be read whether or not the list has laid it out. The tests compare the
        // joined texts, separated by ' | '.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(pos));
        adapter.bindViewHolder(holder, pos);
        return AppHarness.texts(holder.itemView);
    }

    private String songBar() {
        // Fails if the bar is hidden, so a title left over from earlier playback cannot pass as
        // the current song.
        assertTrue(app.activity.findViewById(R.id.rl_top_music).isShown());
        return ((TextView) app.activity.findViewById(R.id.song_name_top)).getText().toString();
    }

    private Intent started() {
        // Each call takes the next started intent off Robolectric's queue and returns null when
        // none is left. Asserting null therefore checks that nothing was started since the last
        // call.
        return shadowOf(application).getNextStartedActivity();
    }

    private static String spoken() {
        // Returns the newest text handed to the synthesizer, and throws if nothing was spoken yet.
        List<String> texts = SpeechSynthesizer.getSpokenTexts();
        return texts.get(texts.size() - 1);
    }

    /** A song in the device's media store (a 5 MB file; the player reports 3 minutes for any file). */
    private void addSong(String file, String artist) {
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, file);
        // The title is the first three characters of the file name, so '七里香.mp3' and '七里香live.mp3'
        // both get the title '七里香' and both match a request for that song.
        song.put(MediaStore.Audio.Media.TITLE, file.substring(0, 3));
        song.put(MediaStore.Audio.Media.ARTIST, artist);
        song.put(MediaStore.Audio.Media.SIZE, 5000000L);
        song.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        application.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
    }

    @Test
    public void musicFromDeviceBotListAndChildSongs() throws Exception {
        // two of the device's songs match: spoken intro, music bar, song card, the song list opens
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer created from here on, so the final count sees
        // the players the device search made and released.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        addSong("七里香.mp3", "周杰伦");
        addSong("七里香live.mp3", "周杰伦");
        // The expected intro is built from the slots' artist and song, not from text_read '好的'.
        ask("播放七里香", "{'result_code':1,'type':'music','text_read':'好的','slots':{'song':'七里香','artist':['周杰伦']},"
                + "'data':{'song_list':[{'songName':'七里香','musicUrl':'http://music.example/qlx.mp3'}]}}");
        assertEquals("即将为您播放周杰伦的七里香", spoken());
        assertEquals("七里香", songBar());
        // The newest row is the song card, whose numbered list includes a second device song with
        // the artist after its title.
        assertTrue(row(0).contains("2. 七里香 - 周杰伦"));
        Intent list = started();
        assertEquals(MusicListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("1", list.getStringExtra("FIRST"));
        assertTrue(MediaUtil.isPlayingNow());
        // the search let go of its players: only the one playing is left
        assertEquals(1, players.stream().filter(s -> s.getState() != ShadowMediaPlayer.State.END).count());

        // not on the device: the bot's list
        ask("播放稻香", "{'result_code':1,'type':'music','text_read':'为您播放稻香','slots':{'song':'稻香'},"
                + "'data':{'song_list':[{'songName':'稻香','artist':'周杰伦','musicUrl':'http://music.example/dx.mp3'}]}}");
        // With no device match, text_read is spoken unchanged and the bot's musicUrl is what
        // plays.
        assertEquals("为您播放稻香", spoken());
        assertEquals("稻香", songBar());
        assertEquals(MusicListActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(MediaUtil.isPlayingUrl("http://music.example/dx.mp3"));

        // children's songs: intro names the album, no list opens
        ask("听儿歌", "{'result_code':1,'type':'child','text_read':'好的','slots':{'album':'儿歌精选'},"
                + "'data':{'song_list':[{'songName':'小星星','artist':'unknown','musicUrl':'http://music.example/xxx.mp3'}]}}");
        // For children's songs the intro is '即将为您播放', then the album slot, '。' and the first
        // song's name, replacing text_read.
        assertEquals("即将为您播放儿歌精选。小星星", spoken());
        assertEquals("小星星", songBar());
        assertEquals("即将为您播放儿歌精选。小星星 | 1. 小星星", row(0));
        // Null here means nothing was started after the list intent taken in the second step.
        assertNull(started());
        assertTrue(MediaUtil.isPlayingUrl("http://music.example/xxx.mp3"));
    }

    @Test
    public void fmListPlaysAndPausesTappedTrack() throws Exception {
        ask("听相声", "{'result_code':1,'type':'FM','text_read':'为您播放郭德纲相声','data':{'tracks':["
                + "{'album_title':'郭德纲相声','track_title':'论相声','play_url_64':'http://fm.example/1.mp3'},"
                + "{'album_title':'郭德纲相声','track_title':'买面茶','play_url_64':'http://fm.example/2.mp3'}]}}");
        // The bar shows the album title in 【】 followed by the track title.
        assertEquals("【郭德纲相声】论相声", songBar());
        Intent intent = started();
        assertEquals(FMListActivity.class.getName(), intent.getComponent().getClassName());
        // The list screen is built from the same intent the main screen started.
        ActivityController<FMListActivity> fm = Robolectric.buildActivity(FMListActivity.class, intent).setup();
        RecyclerView rows = fm.get().findViewById(R.id.rv_fm);
        // Lets the adapter's rows be created and laid out before any child is read.
        AppHarness.settle(100);
        // The child index matches the track's number in its text: child 2 shows '2. 买面茶', and
        // child 1 shows the first track.
        View second = rows.getChildAt(2);
        assertEquals("2. 买面茶", ((TextView) second.findViewById(R.id.tv_fm_title)).getText().toString());
        second.performClick();
        // Gives the new player time to prepare and the bar time to update before the checks.
        AppHarness.settle(300);
        assertTrue(MediaUtil.isPlayingUrl("http://fm.example/2.mp3"));
        assertEquals("【郭德纲相声】买面茶", songBar());
        // Tapping the row that is playing pauses it rather than restarting it.
        rows.getChildAt(2).performClick();
        assertFalse(MediaUtil.isPlayingUrl("http://fm.example/2.mp3"));
        assertTrue(MediaUtil.isPaused());
        // a track that is loading shows the spinner
        EventBus.getDefault().post(new TextPair("FmLoading", "1"));
        ImageView state = rows.getChildAt(1).findViewById(R.id.iv_fm_state);
        assertTrue(state.isShown() && state.getAnimation() != null);
        int count = rows.getAdapter().getItemCount();
        fm.pause().stop().destroy();
        // reopened with no new FM data, the list is the same
        AppState.fmData = null;
        fm = Robolectric.buildActivity(FMListActivity.class, intent).setup();
        assertEquals(count, ((RecyclerView) fm.get().findViewById(R.id.rv_fm)).getAdapter().getItemCount());
        fm.pause().stop().destroy();
    }

    @Test
    public void informationCards() throws Exception {
        ask("北京天气", "{'result_code':1,'type':'weather','text_read':'北京今天晴，15~25℃','data':{'weather_list':["
                + "{'date':'今天','weather':'晴','temperature':'15~25℃'},{'date':'明天','weather':'多云'}]}}");
        // The temperature '15~25℃' in text_read is shown as '15到25度'. The first day shares a row
        // with the text, and each later day gets its own row.
        assertTrue(row(1).startsWith("北京今天晴，15到25度 | 日期：今天 | 天气：晴"));
        assertEquals("日期：明天 | 天气：多云", row(0));
        ask("新闻", "{'result_code':1,'type':'news','text_read':'为您找到以下新闻','data':{'news_list':[{'title':'头条新闻','url':'http://news.example/1'}]}}");
        assertEquals("为您找到以下新闻 | 1. 头条新闻", row(0));
        ask("上证指数", "{'result_code':1,'type':'finance','text_read':'上证指数3000点','data':{'name':'上证指数','price':'3000'}}");
        // A finance answer takes two rows: the text, then the data fields written as key：value.
        assertEquals("上证指数3000点", row(1));
        assertTrue(row(0).contains("price：3000"));
        ask("打开百度", "{'result_code':1,'type':'web','text_read':'为您打开百度','data':{'url':'http://www.example.com/'}}");
        assertEquals("为您打开百度 | http://www.example.com/ | 打开网页", row(0));
        // The web card shows the URL and an open button, and the URL also goes to the started
        // activity as the 'url' extra.
        assertEquals("http://www.example.com/", started().getStringExtra("url"));
        // a recipe search page the server does not have
        List<String> shown = ask("红烧肉怎么做", "{'result_code':1,'type':'cookbook','text_read':'为您找到红烧肉的做法','data':{'keyword':'红烧肉','url':'"
                + AppState.serverUrl + "cookbook/search.php'}}");
        // shown.get(0) is the user's own line, prefixed '我: ', and index 1 is the assistant's.
        assertEquals("助手: 很抱歉，打开网页出错了", shown.get(1));
        assertEquals("cookbook/search.php", app.server.requests().get(app.server.requests().size() - 1).path);
        // A cookbook URL on another host opens WebActivity directly with that URL.
        ask("菜谱", "{'result_code':1,'type':'cookbook','text_read':'为您打开菜谱','data':{'url':'http://cook.example/'}}");
        Intent web = started();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://cook.example/", web.getStringExtra("url"));
        // A plain chat reply adds only the assistant line with text_read, after the user's line.
        assertEquals(Arrays.asList("我: 讲个笑话", "助手: 讲个笑话"), ask("讲个笑话", "{'result_code':1,'type':'chat','text_read':'讲个笑话'}"));
    }

    @Test
    public void placesMapAndNavigation() throws Exception {
        ask("北京的川菜", "{'result_code':1,'type':'restaurant','text_read':'好的','data':{'keyword':'川菜','city':'北京市'}}");
        // The card's places come from a search the app runs itself, not from text_read. The row
        // text is passed as the failure message, so a mismatch prints what was rendered.
        assertTrue(row(0), row(0).startsWith("为您找到以下餐馆 | 1. 蜀香川菜馆 | "));
        ask("附近的银行", "{'result_code':1,'type':'nearBy','text_read':'好的','data':{'poi':'银行'}}");
        assertTrue(row(0), row(0).startsWith("附近的银行 | 1. 工商银行王府井支行"));
        // A position request opens MapLocationActivity with the place as the 'poi' extra.
        ask("天安门在哪", "{'result_code':1,'type':'map','text_read':'天安门的位置','data':{'operation':'position','poi':'天安门','city':'北京市'}}");
        Intent map = started();
        assertEquals(MapLocationActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("天安门", map.getStringExtra("poi"));
        ask("导航去国贸", "{'result_code':1,'type':'map','text_read':'开始导航去国贸','data':{'operation':'navigation','to':'国贸','to_city':'北京市','from_city':'北京市'}}");
        Intent nav = started();
        assertEquals(MapNavigationActivity.class.getName(), nav.getComponent().getClassName());
        assertEquals("国贸", nav.getStringExtra("to"));
        // The flag is already set once navigation is started, before the navigation screen is
        // built.
        assertTrue(AppState.isNavigating);
        ActivityController<MapNavigationActivity> navigation = Robolectric.buildActivity(MapNavigationActivity.class, nav).setup();
        // Saying the exit command while the navigation screen is up finishes that screen. By the
        // time the screen is destroyed, isNavigating is false again.
        app.say("退出导航");
        assertTrue(navigation.get().isFinishing());
        navigation.pause().stop().destroy();
        assertFalse(AppState.isNavigating);
    }

    /** The bot's answer to msg: the newest chat row's text. */
    private String answer(String msg, String json) throws Exception {
        // Reads ChatMessenger's stored list rather than a rendered row, so it returns the message
        // text whatever view the row would use.
        ask(msg, json);
        List<ChatMessage> rows = ChatMessenger.getMessages();
        return rows.get(rows.size() - 1).getText();
    }

    private String dialogue(String msg, String operation) throws Exception {
        // Every dialogue reply has text_read '好的'. The answers checked come from the app's own
        // handling of each operation.
        return answer(msg, "{'result_code':1,'type':'dialogue','text_read':'好的','data':{'operation':'" + operation + "'}}");
    }

    @Test
    public void dialogueControlsPlayback() throws Exception {
        // Two songs and empty slots, so the bot's list plays, starting with 甲.
        ask("放歌", "{'result_code':1,'type':'music','text_read':'为您播放','slots':{},'data':{'song_list':["
                + "{'songName':'甲','musicUrl':'http://music.example/a.mp3'},{'songName':'乙','musicUrl':'http://music.example/b.mp3'}]}}");
        // Opens the song list from the intent the main screen started, and keeps it open until the
        // end of the test.
        ActivityController<MusicListActivity> songs = Robolectric.buildActivity(MusicListActivity.class, started()).setup();
        assertEquals("播放下一首", dialogue("下一首", "next"));
        // Switching songs prepares a new player, so the check waits 300 ms first.
        AppHarness.settle(300);
        assertTrue(MediaUtil.isPlayingUrl("http://music.example/b.mp3"));
        assertEquals("乙", songBar());
        assertEquals("播放上一首", dialogue("上一首", "pre"));
        AppHarness.settle(300);
        assertTrue(MediaUtil.isPlayingUrl("http://music.example/a.mp3"));
        assertEquals("暂停播放", dialogue("暂停", "pause"));
        assertFalse(MediaUtil.isPlayingNow());
        assertEquals("继续播放", dialogue("继续", "continue"));
        assertTrue(MediaUtil.isPlayingNow());
        // 100000 ms is 1:40. After 'repeat' the position must be below 60000 ms, which shows
        // playback went back to the start instead of continuing from the drag.
        MediaUtil.seekAndStart(100000); // the user drags the bar to 1:40
        assertEquals("重新播放", dialogue("重新播放", "repeat"));
        assertTrue(MediaUtil.isPlayingNow());
        assertTrue(MediaUtil.getPosition("http://music.example/a.mp3") < 60000);
        // Stopping also hides the music bar and clears mediaActive.
        assertEquals("停止播放", dialogue("停止", "stop"));
        assertFalse(app.activity.findViewById(R.id.rl_top_music).isShown());
        assertFalse(AppState.mediaActive);
        // nothing playing any more
        assertEquals("已经停止了", dialogue("停止", "stop"));
        // With nothing playing, stop, pause and next each get their own answer instead of
        // repeating the earlier ones.
        assertEquals("已经暂停了", dialogue("暂停", "pause"));
        assertEquals("当前没有正在播放的音频", dialogue("下一首", "next"));
        songs.pause().stop().destroy();
    }

    @Test
    public void errorsUnsupportedDebugModeAndServerSwitch() throws Exception {
        // result_code 0 gives the same apology whatever the type, and an unknown type gives the
        // 'can't do this yet' answer. text_read 'x' is shown in neither case.
        assertEquals("很抱歉，我好像短路了一下", answer("出错", "{'result_code':0,'type':'chat','text_read':'x'}"));
        assertEquals("很抱歉，这个问题目前我还不会", answer("买彩票", "{'result_code':1,'type':'lottery','text_read':'x'}"));
        // This code, typed as a message, turns debug mode on and adds a single assistant line.
        app.type("#*showdebug*#");
        assertEquals(Arrays.asList("助手: 切换服务器功能已经开启"), app.shown());
        assertTrue(AppState.debugMode);
        // The quick panel offers 切换服务器 only while debug mode is on, and its first label opens the
        // server dialog.
        serverLabels().get(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing product and then test leaves the test host in effect. serverUrl holds the test
        // URL, and the same value is saved under SERVICEIP.
        dialog.findViewById(R.id.host_product).performClick();
        dialog.findViewById(R.id.host_test).performClick();
        assertEquals("http://staging.api.example/assistant-backend/v2/", AppState.serverUrl);
        assertEquals(AppState.serverUrl, Preferences.getString("SERVICEIP", null));
        assertTrue(AppHarness.texts(dialog.getWindow().getDecorView()).contains("当前服务器为：staging.api.example"));
        dialog.dismiss();
        app.type("#*hidedebug*#");
        assertEquals("切换服务器功能已经关闭", ChatMessenger.getMessages().get(ChatMessenger.getMessages().size() - 1).getText());
        assertFalse(AppState.debugMode);
        // With debug mode off, the panel no longer has the label.
        assertTrue(serverLabels().isEmpty());
    }

    /** The quick panel's 切换服务器 labels after opening the panel. */
    private ArrayList<View> serverLabels() {
        // Each call opens the quick panel first, so the labels are looked for in a panel that is
        // showing. An empty list means the panel has no such entry.
        app.activity.findViewById(R.id.quick_functions).performClick();
        ArrayList<View> labels = new ArrayList<>();
        app.activity.findViewById(R.id.quick_functions_panel).findViewsWithText(labels, "切换服务器", View.FIND_VIEWS_WITH_TEXT);
        return labels;
    }

    @Test
    public void missingOrEmptyResultsAreExplained() throws Exception {
        String noSong = "很抱歉,暂时找不到这首歌曲，换一个试试吧";
        // A music reply fails the same way whether data is missing, the list is empty or the song
        // has no musicUrl.
        assertEquals(noSong, answer("放歌1", "{'result_code':1,'type':'music','slots':{}}"));
        assertEquals(noSong, answer("放歌2", "{'result_code':1,'type':'music','slots':{},'data':{'song_list':[]}}"));
        assertEquals(noSong, answer("放歌3", "{'result_code':1,'type':'music','slots':{},'data':{'song_list':[{'songName':'甲'}]}}"));
        String noShow = "很抱歉,暂时找不到这个节目，换一个试试吧";
        // FM fails the same way with no tracks, an empty track list or a track without
        // play_url_64.
        assertEquals(noShow, answer("听节目1", "{'result_code':1,'type':'FM','data':{}}"));
        assertEquals(noShow, answer("听节目2", "{'result_code':1,'type':'FM','text_read':'','data':{'tracks':[]}}"));
        assertEquals(noShow, answer("听节目3", "{'result_code':1,'type':'FM','text_read':'','data':{'tracks':[{'track_title':'甲'}]}}"));
        // Children's songs without data still answer with text_read alone.
        assertEquals("好的", answer("听儿歌", "{'result_code':1,'type':'child','text_read':'好的','slots':{}}"));
        // Weather, news and finance each have their own service error when the data or its list is
        // missing or empty.
        assertEquals("很抱歉，天气查询服务出错了", answer("天气", "{'result_code':1,'type':'weather','data':{'weather_list':[]}}"));
        assertEquals("很抱歉，新闻服务出错了", answer("新闻", "{'result_code':1,'type':'news','data':{}}"));
        assertEquals("很抱歉，金融服务出错了", answer("股票", "{'result_code':1,'type':'finance','data':{}}"));
    }

    @Test
    public void placesNotFound() throws Exception {
        String nothing = "很抱歉，当前城市无法查询到该地点";
        // A keyword search or a named place with no match in the city gives the same not-found
        // answer, as does an unknown nearby place.
        assertEquals(nothing, answer("上海的川菜", "{'result_code':1,'type':'restaurant','data':{'keyword':'川菜','city':'上海市'}}"));
        assertEquals(nothing, answer("火星饭店附近的餐馆", "{'result_code':1,'type':'restaurant','data':{'poi':'火星饭店','city':'北京市'}}"));
        assertEquals(nothing, answer("附近的机场", "{'result_code':1,'type':'nearBy','data':{'poi':'机场'}}"));
        // With the location cleared, the nearby search reports a service error rather than
        // not-found.
        AppState.location = null;
        assertEquals("很抱歉，附近查询服务出错了", answer("附近的银行", "{'result_code':1,'type':'nearBy','data':{'poi':'银行'}}"));
        // Navigation with no destination and an unknown map operation each fail with their own
        // answer, leave isNavigating false and start nothing.
        assertEquals("很抱歉，导航服务出错了", answer("导航", "{'result_code':1,'type':'map','data':{'operation':'navigation'}}"));
        assertEquals("很抱歉，地图服务出错了", answer("地图", "{'result_code':1,'type':'map','data':{'operation':'zoom'}}"));
        assertFalse(AppState.isNavigating);
        assertNull(started());
    }
}
