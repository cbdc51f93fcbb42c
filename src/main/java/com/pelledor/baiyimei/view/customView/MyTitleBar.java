/*
 * Builds the title bar by inflating one layout into itself, looking up its parts once, then
 * applying the XML attributes to pick the title, the icon and which sections are visible. Screens
 * then reach the parts through the getters and click setters; each setter puts the listener
 * straight on the child view, so a second call replaces the first listener on that view. After
 * construction visibility changes only through the views handed out.
 */
package com.pelledor.baiyimei.view.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledor.baiyimei.R;

/**
 * 标题栏：左侧导航图标，中间标题与蓝牙连接状态（翻译页为语言对），右侧激活按钮和菜单按钮。
 * 内含一个 Toolbar 供 setSupportActionBar 使用。布局属性（res/values/views.xml）决定默认显示哪些部分：
 * titleText 标题文字，navIcon 导航图标，rightText / showRightButton 右侧按钮，
 * showActiveButton 激活按钮（主界面），showTranslate 翻译语言对（翻译界面）。
 */
public class MyTitleBar extends FrameLayout {
    private Toolbar toolbar;
    private ImageView navIcon;
    private TextView title;
    private TextView connectionStatus;
    private TextView rightButton;
    private TextView activeButton;
    private View translate;
    private TextView originalText;
    private ImageView translateIcon;
    private TextView translationText;

    public MyTitleBar(Context context) {
        this(context, null);
    }

    public MyTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this FrameLayout makes the inflated views its children, so the findViewById
        // calls below search them.
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this, true);
        toolbar = (Toolbar) findViewById(R.id.title_bar_toolbar);
        // An empty (non-null) title keeps setSupportActionBar from showing the activity label.
        toolbar.setTitle("");
        navIcon = (ImageView) findViewById(R.id.title_bar_nav);
        title = (TextView) findViewById(R.id.title_bar_title);
        connectionStatus = (TextView) findViewById(R.id.title_bar_connection);
        rightButton = (TextView) findViewById(R.id.menu_button);
        activeButton = (TextView) findViewById(R.id.active_button);
        translate = findViewById(R.id.title_bar_translate);
        originalText = (TextView) findViewById(R.id.title_bar_original);
        translateIcon = (ImageView) findViewById(R.id.title_bar_translate_icon);
        translationText = (TextView) findViewById(R.id.title_bar_translation);

        // When attrs is null, as from the one-argument constructor, the booleans below fall back
        // to false, hiding the right button, the active button and the language pair.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTitleBar);
        String titleText = a.getString(R.styleable.MyTitleBar_titleText);
        // A missing titleText returns null, so the text set in the layout stays.
        if (titleText != null) title.setText(titleText);
        // Checked first so that without the attribute the layout's own icon is kept.
        if (a.hasValue(R.styleable.MyTitleBar_navIcon)) {
            navIcon.setImageDrawable(a.getDrawable(R.styleable.MyTitleBar_navIcon));
        }
        // A missing rightText gives null, which leaves the button's text empty.
        rightButton.setText(a.getString(R.styleable.MyTitleBar_rightText));
        rightButton.setVisibility(a.getBoolean(R.styleable.MyTitleBar_showRightButton, false) ? VISIBLE : GONE);
        activeButton.setVisibility(a.getBoolean(R.styleable.MyTitleBar_showActiveButton, false) ? VISIBLE : GONE);
        translate.setVisibility(a.getBoolean(R.styleable.MyTitleBar_showTranslate, false) ? VISIBLE : GONE);
        // Recycled only after the last read; the TypedArray must not be used after this.
        a.recycle();
    }

    public TextView getmConnectionStatus() {
        return connectionStatus;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public View getTitle() {
        return title;
    }

    public View getRightButton() {
        return rightButton;
    }

    /**
     * Sets the centred title view, not the Toolbar's title, which stays empty.
     */
    public void setTitle(String text) {
        title.setText(text);
    }

    public void setOnNavIconClickListener(View.OnClickListener listener) {
        navIcon.setOnClickListener(listener);
    }

    /**
     * 右侧按钮的 id 为 R.id.menu_button
     */
    public void setOnRightButtonClickListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    /**
     * 激活按钮的 id 为 R.id.active_button
     */
    public void setOnActiveButtonClickListener(View.OnClickListener listener) {
        activeButton.setOnClickListener(listener);
    }

    public TextView getmOriginalText() {
        return originalText;
    }

    public TextView getmTranslationText() {
        return translationText;
    }

    public ImageView getmTranslateIcon() {
        return translateIcon;
    }

    /**
     * 语言对所在的整块区域，点击它展开语言菜单，也是菜单的锚点
     */
    public View getmTranslate() {
        return translate;
    }

    /**
     * The same view returned by getmTranslate, so the menu anchor and the click target are one
     * area.
     */
    public void setTranslateOnClickListener(View.OnClickListener listener) {
        translate.setOnClickListener(listener);
    }
}
