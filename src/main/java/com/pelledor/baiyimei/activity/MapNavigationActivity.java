/*
 * Shows the start and end of a navigation route and keeps them current. The first route comes from
 * intent extras, and later NavigationEvents posted on EventBus replace it on the main thread.
 * initViews must run before initData because showRoute writes into the text views it finds. The
 * static instance lets other code reach the open screen. onDestroy clears instance, unregisters
 * from EventBus and resets AppState.isNavigating.
 */
package com.pelledor.baiyimei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.audio.PhoneUtils;
import com.pelledor.baiyimei.state.NavigationEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 导航页面：显示起点和终点；导航中说出新的目的地时更新，说“退出导航”时关闭
 */
public class MapNavigationActivity extends BaseActivity {

    /**
     * 正在显示的导航页面，BackendResponseHandler 用它关闭导航
     */
    public static MapNavigationActivity instance;

    private TextView fromText;
    private TextView toText;

    /**
     * @param from 起点，为空时从当前位置出发
     */
    public static void start(Context context, String from, String fromCity, String to, String toCity) {
        // Adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, as starting from the
        // application context requires.
        Intent intent = new Intent(context, MapNavigationActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("from_city", fromCity);
        intent.putExtra("to", to);
        intent.putExtra("to_city", toCity);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_map_navigation);
        initViews();
        initData();
        // Registered after the first route is drawn, so no event is handled before the text views
        // exist.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {
        initTitleBar("导航");
        fromText = (TextView) findViewById(R.id.tv_from);
        toText = (TextView) findViewById(R.id.tv_to);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        showRoute(intent.getStringExtra("from"), intent.getStringExtra("from_city"),
                intent.getStringExtra("to"), intent.getStringExtra("to_city"));
    }

    private void showRoute(String from, String fromCity, String to, String toCity) {
        // 没有起点时从当前位置出发
        fromText.setText("起点：" + (PhoneUtils.isEmpty(from) ? "当前位置" : place(from, fromCity)));
        toText.setText("终点：" + place(to, toCity));
    }

    /**
     * 城市和地点连在一起；只说了城市或地点与城市相同时只显示一次
     */
    private static String place(String name, String city) {
        // With name "A" and city "B" the result is "B A". When both are "B" it is just "B". An
        // empty name with city "B" gives "B", and both empty give an empty string.
        if (PhoneUtils.isEmpty(name)) return PhoneUtils.isEmpty(city) ? "" : city;
        if (PhoneUtils.isEmpty(city) || name.equals(city)) return name;
        return city + " " + name;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigationEvent(NavigationEvent event) {
        // A new destination spoken during navigation arrives here and replaces both lines.
        showRoute(event.getFrom(), event.getFromCity(), event.getTo(), event.getToCity());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // instance is cleared only if it still points at this screen, so a newer screen that
        // already replaced it stays reachable.
        if (instance == this) instance = null;
        // Navigation state is reset however the screen was closed.
        AppState.isNavigating = false;
    }

    @Override
    public void onClick(View v) {

    }
}
