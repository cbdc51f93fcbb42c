/*
 * Panel of function labels laid out in rows of four and rebuilt each time it is shown. show
 * rebuilds the labels, makes the panel and the optional overlay visible, raises the overlay and
 * slides the panel up by its own height; hide makes both gone at once, without animation. A label
 * click climbs the panel's Context chain to the first object implementing
 * QuickFunctionAdapter.OnFunctionClickListener and hands it the tapped TextView; if none is found
 * the click does nothing. The overlay appears only once setLockLayout has run, since lockView
 * stays null until then.
 */
package com.pelledor.baiyimei.view.customView;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.view.panel.QuickFunctionAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 快捷功能面板：从输入栏上方滑出，每个标签点一下交给宿主界面的 onFunctionClick(TextView)
 * （宿主界面实现 QuickFunctionAdapter.OnFunctionClickListener）。“切换服务器”只在调试模式下出现。
 * 面板显示时，setLockLayout 给的布局盖上一层半透明遮罩，点遮罩收起面板。
 */
public class QuickFunctionsPanel extends LinearLayout {
    private static final String[] LABELS = {"天气", "百度", "我的位置", "日程", "闹钟", "计算", "翻译",
            "餐馆", "火车票", "飞机票"};
    private static final String DEBUG_LABEL = "切换服务器";
    private static final int COLUMNS = 4;

    private View lockView;

    public QuickFunctionsPanel(Context context) {
        this(context, null);
    }

    public QuickFunctionsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Starts hidden, so isShowing is false until the first show.
        setVisibility(GONE);
    }

    public boolean isShowing() {
        // Visibility is the panel's only showing state; hide and show both go through it.
        return getVisibility() == VISIBLE;
    }

    public void show() {
        buildLabels();
        setVisibility(VISIBLE);
        if (lockView != null) {
            lockView.setVisibility(VISIBLE);
            // Moves the overlay to the end of the layout's child order, so it is drawn over its
            // siblings and takes their taps.
            lockView.bringToFront();
        }
        // Starts one full panel height below its final place and ends there, the Y values being
        // relative to the panel's own size.
        TranslateAnimation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        slideIn.setDuration(200);
        startAnimation(slideIn);
    }

    public void hide() {
        setVisibility(GONE);
        if (lockView != null) lockView.setVisibility(GONE);
    }

    public void setLockLayout(RelativeLayout layout) {
        lockView = new View(getContext());
        lockView.setBackgroundColor(0x66000000);
        // The overlay stays hidden until show.
        lockView.setVisibility(GONE);
        lockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // Matches the parent, so the overlay covers the whole layout it is added to.
        layout.addView(lockView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    // 每次显示时重建标签，调试模式可能在两次显示之间被打开或关闭
    private void buildLabels() {
        // Clears the previous labels so repeated shows do not pile up rows.
        removeAllViews();
        List<String> labels = new ArrayList<>();
        for (String label : LABELS) labels.add(label);
        if (AppState.debugMode) labels.add(DEBUG_LABEL);

        int padding = dp(8);
        setPadding(padding, padding, padding, padding);
        LinearLayout row = null;
        for (int i = 0; i < labels.size(); i++) {
            // Starts a new row at every fourth label: 10 labels give rows starting at 0, 4 and 8,
            // and 11 with the debug label still give three rows.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // row is never null here, because i = 0 always creates the first row.
            row.addView(createLabel(labels.get(i)), cellParams());
        }
        // 末行补空位（高度为 0），保持每格等宽
        for (int i = labels.size(); i % COLUMNS != 0; i++) {
            LayoutParams params = cellParams();
            params.height = 0;
            row.addView(new View(getContext()), params);
        }
    }

    private TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setTextColor(0xFF212121);
        label.setBackgroundResource(R.drawable.quick_function_item_bg);
        label.setPadding(0, dp(12), 0, dp(12));
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up on every click, so the listener is whatever host the Context chain
                // leads to at that moment.
                QuickFunctionAdapter.OnFunctionClickListener listener = findListener();
                if (listener != null) listener.onFunctionClick((TextView) v);
            }
        });
        return label;
    }

    private LayoutParams cellParams() {
        // Zero width with weight 1 splits each row's width equally among its four cells.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        int margin = dp(4);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    // 宿主界面即监听者，可能被 ContextWrapper 包着
    private QuickFunctionAdapter.OnFunctionClickListener findListener() {
        Context context = getContext();
        // An Activity is itself a ContextWrapper, so it is checked on the first pass; the loop
        // ends at the first context in the chain that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof QuickFunctionAdapter.OnFunctionClickListener) {
                return (QuickFunctionAdapter.OnFunctionClickListener) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private int dp(int value) {
        // Adds 0.5 before truncating to round to the nearest pixel: at density 1.3, dp(12) is 15.6
        // + 0.5 = 16.1, giving 16 instead of 15.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
