/*
 * Binds the shared ChatMessage list to a RecyclerView as chat bubbles or cards. getItemViewType
 * maps each message type to one of three view codes, onCreateViewHolder inflates a bubble or card
 * layout, and onBindViewHolder dispatches to bindBubble or bindCard. A card is filled with one
 * TextView per line built from the message's JSON data or item lists. Some lines, or a single
 * button, react to taps by playing a song, opening a page or list, or cancelling a call. The list
 * is held by reference, so the owner calls refresh after changing it and release when done.
 */
package com.pelledor.baiyimei.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.activity.FMListActivity;
import com.pelledor.baiyimei.activity.WebActivity;
import com.pelledor.baiyimei.audio.MediaUtil;
import com.pelledor.baiyimei.chat.ChatMessenger;
import com.pelledor.baiyimei.model.ChatMessage;
import com.pelledor.baiyimei.model.NearbyItem;
import com.pelledor.baiyimei.model.PoiItem;
import com.pelledor.baiyimei.state.FmPlayEvent;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天消息列表：文本消息用气泡，结构化消息（天气、音乐、新闻……）用卡片。
 * 显示 ChatMessenger 的消息列表本身，内容变化后由 MainActivity 调用 refresh()。
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View codes returned by getItemViewType; user and bot both use the bubble layout and differ
     * only in alignment, background and text colour, which bindBubble sets.
     */
    private static final int VIEW_USER = 0;
    private static final int VIEW_BOT = 1;
    private static final int VIEW_CARD = 2;

    // FM 卡片最多列出的节目数，完整列表在 FMListActivity
    private static final int FM_LINES = 5;

    /**
     * The caller's own list, not a copy: messages added elsewhere appear only after refresh, and
     * once release sets this to null the adapter reports zero items.
     */
    private List<ChatMessage> messages;

    public MessageAdapter(List<ChatMessage> messages) {
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        // A released adapter reports no items, so RecyclerView stops asking for positions in a
        // list that is no longer held.
        return messages == null ? 0 : messages.size();
    }

    public void refresh() {
        // Rebinds every visible row, because the adapter is never told which positions changed.
        notifyDataSetChanged();
    }

    public void release() {
        messages = null;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads messages directly, relying on RecyclerView asking only for positions below
        // getItemCount.
        ChatMessage msg = messages.get(position);
        switch (msg.getType()) {
            case ChatMessage.TYPE_USER:
                return VIEW_USER;
            case ChatMessage.TYPE_WEATHER:
            case ChatMessage.TYPE_MUSIC:
            case ChatMessage.TYPE_NEWS:
            case ChatMessage.TYPE_FINANCE:
            case ChatMessage.TYPE_WEB:
            case ChatMessage.TYPE_CANDIDATES:
            case ChatMessage.TYPE_FM:
            case ChatMessage.TYPE_ACTION:
            case ChatMessage.TYPE_CALLING:
            case ChatMessage.TYPE_CHILD_SONGS:
            case ChatMessage.TYPE_RESTAURANT:
            case ChatMessage.TYPE_NEARBY:
                return VIEW_CARD;
            // Any type not listed above, such as TYPE_TEXT, is shown as a bot bubble.
            default:
                return VIEW_BOT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only card types get the card layout; user and bot messages share one bubble layout that
        // bindBubble restyles for each message.
        if (viewType == VIEW_CARD) {
            return new CardHolder(inflater.inflate(R.layout.item_msg_card, parent, false));
        }
        return new BubbleHolder(inflater.inflate(R.layout.item_msg_bubble, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage msg = messages.get(position);
        // The holder class follows from the view type, so a card holder here always meets a
        // card-type message.
        if (holder instanceof BubbleHolder) {
            bindBubble((BubbleHolder) holder, msg);
        } else {
            bindCard((CardHolder) holder, msg);
        }
    }

    private void bindBubble(BubbleHolder holder, ChatMessage msg) {
        Context context = holder.itemView.getContext();
        boolean user = msg.getType() == ChatMessage.TYPE_USER;
        ((LinearLayout) holder.itemView).setGravity(user ? Gravity.END : Gravity.START);
        holder.text.setBackgroundResource(user ? R.drawable.bg_bubble_user : R.drawable.bg_bubble_bot);
        // Background, colour and text are set on every bind, because a recycled holder may last
        // have shown a message from the other sender.
        holder.text.setTextColor(ContextCompat.getColor(context,
                user ? R.color.bubble_user_text : R.color.bubble_bot_text));
        holder.text.setText(msg.getText());
    }

    private void bindCard(final CardHolder holder, final ChatMessage msg) {
        // Holders are recycled between cards of different types, so lines, button visibility,
        // enabled state and listener are all reset first; otherwise a reused card could keep the
        // previous message's lines or a live cancel button.
        holder.lines.removeAllViews();
        holder.button.setVisibility(View.GONE);
        holder.button.setEnabled(true);
        holder.button.setOnClickListener(null);
        // The title comes from the message text first; the restaurant and nearby cases replace it
        // only when that text is blank.
        setTitle(holder, msg.getText());

        final JSONObject data = msg.getData();
        switch (msg.getType()) {
            case ChatMessage.TYPE_WEATHER:
                // data 是 weather_list 中的一项
                if (data != null) {
                    // Comparing the child count before and after shows whether any of the four
                    // known fields had a value; data holding none of date, weather, temperature or
                    // wind adds no line here, so all its simple fields are listed instead.
                    int before = holder.lines.getChildCount();
                    addLabeled(holder, "日期", data.optString("date"));
                    addLabeled(holder, "天气", data.optString("weather"));
                    addLabeled(holder, "温度", data.optString("temperature"));
                    addLabeled(holder, "风力", data.optString("wind"));
                    if (holder.lines.getChildCount() == before) {
                        addFields(holder, data);
                    }
                }
                break;
            case ChatMessage.TYPE_MUSIC:
            case ChatMessage.TYPE_CHILD_SONGS:
                // data.song_list: songName / artist / musicUrl / albumIcon，点击播放该首
                JSONArray songs = data == null ? null : data.optJSONArray("song_list");
                if (songs != null) {
                    for (int i = 0; i < songs.length(); i++) {
                        final JSONObject song = songs.optJSONObject(i);
                        if (song == null) continue;
                        // Songs without a musicUrl are listed as plain lines that cannot be
                        // tapped, because addLine gets a null listener.
                        final String url = song.optString("musicUrl", "");
                        String artist = song.optString("artist", "");
                        String line = (i + 1) + ". " + song.optString("songName", "")
                                + (artist.equals("") ? "" : " - " + artist);
                        addLine(holder, line, url.equals("") ? null : new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Posts the song's details with openList false, so tapping a song
                                // does not open the list, then hands the same URL to
                                // MediaUtil.loadMedia.
                                EventBus.getDefault().post(new FmPlayEvent(url, song.optString("artist", ""),
                                        song.optString("songName", ""), song.optString("albumIcon", ""), false));
                                MediaUtil.loadMedia(url);
                            }
                        });
                    }
                }
                break;
            case ChatMessage.TYPE_NEWS:
                // data.news_list: title / url，点击打开网页
                JSONArray news = data == null ? null : data.optJSONArray("news_list");
                if (news != null) {
                    for (int i = 0; i < news.length(); i++) {
                        JSONObject item = news.optJSONObject(i);
                        if (item == null) continue;
                        final String url = item.optString("url", "");
                        // Items without a url stay plain text; the others open their link in
                        // WebActivity when tapped.
                        addLine(holder, (i + 1) + ". " + item.optString("title", ""), url.equals("") ? null : new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WebActivity.start(v.getContext(), url, true);
                            }
                        });
                    }
                }
                break;
            case ChatMessage.TYPE_FINANCE:
                if (data != null) {
                    // Finance data has no fixed field list here, so every simple key/value pair is
                    // shown in the order data.keys returns them.
                    addFields(holder, data);
                }
                break;
            case ChatMessage.TYPE_WEB:
                // webUrl is final so the click listener can capture it; an empty or missing url
                // leaves just the title and no button.
                final String webUrl = data == null ? "" : data.optString("url", "");
                if (!webUrl.equals("")) {
                    addLine(holder, webUrl, null);
                    showButton(holder, "打开网页", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebActivity.start(v.getContext(), webUrl, true);
                        }
                    });
                }
                break;
            case ChatMessage.TYPE_CANDIDATES:
                // data.candidates: name / num；用户说序号（“第一个”）来选择
                JSONArray candidates = data == null ? null : data.optJSONArray("candidates");
                if (candidates != null) {
                    for (int i = 0; i < candidates.length(); i++) {
                        JSONObject c = candidates.optJSONObject(i);
                        if (c == null) continue;
                        // Numbered from 1 by array index, so the first spoken ordinal maps to
                        // index 0; a skipped non-object entry leaves a gap in the numbers. These
                        // lines cannot be tapped.
                        addLine(holder, (i + 1) + ". " + c.optString("name", "") + " " + c.optString("num", ""), null);
                    }
                }
                break;
            case ChatMessage.TYPE_FM:
                // data.tracks: album_title / track_title；没有 tracks 时 data 本身就是一个节目
                if (data != null) {
                    JSONArray tracks = data.optJSONArray("tracks");
                    if (tracks == null) {
                        addLine(holder, "【" + data.optString("album_title", "") + "】" + data.optString("track_title", ""), null);
                    } else {
                        for (int i = 0; i < tracks.length() && i < FM_LINES; i++) {
                            JSONObject t = tracks.optJSONObject(i);
                            if (t == null) continue;
                            addLine(holder, (i + 1) + ". 【" + t.optString("album_title", "") + "】" + t.optString("track_title", ""), null);
                        }
                        if (tracks.length() > FM_LINES) {
                            addLine(holder, "…… 共" + tracks.length() + "个节目", null);
                        }
                    }
                    // The button appears in both forms, a single program or a track list.
                    showButton(holder, "节目列表", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // FMListActivity 解析 AppState.fmData，换成这张卡片的节目
                            AppState.fmData = data;
                            // fmData is set first because no data travels in the Intent; the list
                            // screen starts only after the shared field holds this card's data.
                            v.getContext().startActivity(new Intent(v.getContext(), FMListActivity.class));
                        }
                    });
                }
                break;
            case ChatMessage.TYPE_ACTION:
                // The cancel button is live only while the action is CallCancel. Tapping it
                // switches the action to CallCanceled, so if this row is rebound later it shows
                // the disabled label instead of a usable button.
                if ("CallCancel".equals(msg.getAction())) {
                    showButton(holder, "取消拨打", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 拨号在播报“拨打电话”之后进行，且只在 callConfirmed 仍为 true 时进行
                            AppState.callConfirmed = false;
                            // callStarting and inCall are cleared only if a call was starting;
                            // otherwise inCall is left as it is.
                            if (AppState.callStarting) {
                                AppState.callStarting = false;
                                AppState.inCall = false;
                            }
                            msg.setAction("CallCanceled");
                            // Updating the button here gives feedback at once, without waiting for
                            // the list to rebind.
                            holder.button.setText("已取消");
                            holder.button.setEnabled(false);
                            // Appends a plain text message through ChatMessenger, which posts the
                            // event that makes MainActivity refresh the list.
                            ChatMessenger.addMessage(new ChatMessage(ChatMessage.TYPE_TEXT, "已取消拨打"));
                        }
                    });
                } else if ("CallCanceled".equals(msg.getAction())) {
                    // Passing a null listener keeps the disabled label inert.
                    showButton(holder, "已取消", null);
                    holder.button.setEnabled(false);
                }
                break;
            case ChatMessage.TYPE_CALLING:
                addLine(holder, "正在呼叫…", null);
                break;
            case ChatMessage.TYPE_RESTAURANT:
                // The default title replaces only a blank message text; setTitle already ran with
                // that text at the top of bindCard.
                if (isEmpty(msg.getText())) setTitle(holder, "为您找到以下餐馆");
                List<PoiItem> pois = msg.getPois();
                if (pois != null) {
                    for (int i = 0; i < pois.size(); i++) {
                        PoiItem poi = pois.get(i);
                        addLine(holder, (i + 1) + ". " + poi.getName(), null);
                        // Address, distance and phone are joined with separators and blank parts
                        // are skipped: a blank phone and 350 meters give the address followed by
                        // 350米.
                        addLine(holder, "    " + join(poi.getAddress(), formatDistance(poi.getDistance()), poi.getTel()), null);
                    }
                }
                break;
            case ChatMessage.TYPE_NEARBY:
                // Puts the searched place in the title when msg.getPoi is not blank, and a generic
                // word otherwise.
                if (isEmpty(msg.getText())) setTitle(holder, "附近的" + (isEmpty(msg.getPoi()) ? "地点" : msg.getPoi()));
                List<NearbyItem> items = msg.getNearbyItems();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        NearbyItem item = items.get(i);
                        addLine(holder, (i + 1) + ". " + item.getName(), null);
                        // Nearby items carry no phone, so only address and distance are joined.
                        addLine(holder, "    " + join(item.getAddress(), formatDistance(item.getDistance()), null), null);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setTitle(CardHolder holder, String title) {
        holder.title.setText(title);
        // A blank title hides the view entirely, so the card shows no empty gap; whitespace-only
        // text also counts as blank.
        holder.title.setVisibility(isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * bindCard hides the button at the start of every bind, so a button shows only in cases that
     * call this method.
     */
    private void showButton(CardHolder holder, String text, View.OnClickListener listener) {
        holder.button.setText(text);
        holder.button.setVisibility(View.VISIBLE);
        holder.button.setOnClickListener(listener);
    }

    private void addLabeled(CardHolder holder, String label, String value) {
        // Skips null or whitespace-only values, so fields that are absent produce no line.
        if (!isEmpty(value)) {
            addLine(holder, label + "：" + value, null);
        }
    }

    // 依次列出 data 中的简单字段（key：value）
    private void addFields(CardHolder holder, JSONObject data) {
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = data.opt(key);
            // Nested objects, arrays and JSON nulls are skipped; numbers and booleans become text,
            // so a value of 3.5 gives the line key：3.5.
            if (value instanceof JSONObject || value instanceof JSONArray || value == null || value == JSONObject.NULL) {
                continue;
            }
            addLabeled(holder, key, String.valueOf(value));
        }
    }

    private void addLine(CardHolder holder, String text, View.OnClickListener listener) {
        Context context = holder.itemView.getContext();
        TextView line = new TextView(context);
        line.setText(text);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Padding comes from a dimension resource, so it scales with screen density.
        int pad = context.getResources().getDimensionPixelSize(R.dimen.card_line_padding);
        line.setPadding(0, pad, 0, pad);
        // Tappable lines get the link colour so they stand apart from plain ones.
        if (listener != null) {
            line.setTextColor(ContextCompat.getColor(context, R.color.card_link));
            line.setOnClickListener(listener);
        } else {
            line.setTextColor(ContextCompat.getColor(context, R.color.card_line));
        }
        holder.lines.addView(line);
    }

    /**
     * A negative distance gives null, which join then drops. 850 gives 850米, and 1500 gives 1.5公里;
     * String.format uses the default locale, so the decimal mark follows the device setting.
     */
    private static String formatDistance(int meters) {
        if (meters < 0) return null;
        if (meters < 1000) return meters + "米";
        return String.format("%.1f公里", meters / 1000f);
    }

    /**
     * Joins the non-blank parts with a middle-dot separator: ("A road", null, "123") gives A road
     * · 123, and all-blank input gives an empty string.
     */
    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (isEmpty(p)) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(p);
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Caches the single text view of the bubble layout, so binding does not look it up again.
     */
    static class BubbleHolder extends RecyclerView.ViewHolder {
        TextView text;

        BubbleHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.tv_msg);
        }
    }

    /**
     * Caches the card's title, line container and button; the container is emptied and refilled
     * with new TextViews on every bind.
     */
    static class CardHolder extends RecyclerView.ViewHolder {
        TextView title;
        LinearLayout lines;
        Button button;

        CardHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_card_title);
            lines = (LinearLayout) itemView.findViewById(R.id.ll_card_lines);
            button = (Button) itemView.findViewById(R.id.bt_card);
        }
    }
}
