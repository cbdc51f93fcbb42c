/*
 * Translation screen. onCreate sets the layout, then initData builds the loading dialog and
 * initViews wires the title bar and the input buttons. The title bar shows a source and target
 * language pair, Chinese to English by default, which LanguagePopup can change. onClick switches
 * between text input and voice input by toggling visibility, and a view with id menu_button opens
 * a confirm dialog that leads to a spinning cleaning dialog. The back key dismisses the loading
 * dialog when dialogShowing is set, and otherwise finishes the activity.
 */
package com.pelledor.baiyimei.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.model.LanguageItem;
import com.pelledor.baiyimei.view.customView.LanguagePopup;
import com.pelledor.baiyimei.view.customView.LoadingDialog;
import com.pelledor.baiyimei.view.customView.MyTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 翻译界面的活动类
 */
public class TranslateActivity extends BaseActivity implements View.OnClickListener {
    private MyTitleBar titleBar;
    private ImageView textInputButton;
    private ImageView speechButton;
    private EditText editText;
    private LoadingDialog loadingDialog;
    /**
     * Static, so the flag is shared by every TranslateActivity instance rather than owned by one
     * screen.
     */
    private static boolean dialogShowing = false;
    private ImageView voiceInputButton;
    private Button sendButton;


    @Override
    protected void initData() {
        // This must run before any click or back key reaches loadingDialog.dismiss(), which is why
        // onCreate calls it ahead of initViews.
        loadingDialog = LoadingDialog.create(this);
    }

    @Override
    protected void initViews() {
        titleBar = findViewById(R.id.translate_title_bar);
        setSupportActionBar(titleBar.getToolbar());
        titleBar.getmConnectionStatus().setVisibility(View.GONE);
        titleBar.getTitle().setVisibility(View.GONE);
        titleBar.getRightButton().setBackgroundResource(R.drawable.clean);
        // Right button clicks arrive in this class's onClick, and the button's own id decides
        // which case handles them.
        titleBar.setOnRightButtonClickListener(this);
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //默认翻译：中译英
        titleBar.getmOriginalText().setText("中文");
        titleBar.getmTranslateIcon().setImageResource(R.drawable.conversion);
        titleBar.getmTranslationText().setText("英文");
        //点击展开语言菜单
        titleBar.setTranslateOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageMenu();
            }
        });
        textInputButton = findViewById(R.id.text_input);
        textInputButton.setOnClickListener(this);
        speechButton = findViewById(R.id.speech_button);
        speechButton.setOnClickListener(this);
        editText = findViewById(R.id.edit_text);
        voiceInputButton = findViewById(R.id.voice_input);
        voiceInputButton.setOnClickListener(this);
        sendButton = findViewById(R.id.send_text);
        sendButton.setOnClickListener(this);

    }

    //清空翻译记录的动画
    public void showCleanDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_cleaning_translate, null);
        ImageView cleaningIcon = view.findViewById(R.id.translate_cleaning_icon);
        // With both pivots at 0.5 RELATIVE_TO_SELF, the icon spins about its own centre. Each turn
        // takes 2000 ms and repeats without end for as long as the dialog is on screen.
        Animation rotateAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF,
                0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        cleaningIcon.setAnimation(rotateAnimation);
        // The dialog is cancelable, so the back key can dismiss it while it spins.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(true).create();
        dialog.show();
    }

    //展开语言选择菜单
    public void showLanguageMenu() {
        LanguagePopup languagePopup = new LanguagePopup(this);
        // The list is final so that the listener below can read it, and the selected position
        // indexes into it. For example, position 1 gives the pair 中文 / 韩文.
        final List<LanguageItem> languages = new ArrayList<>();
        languages.add(new LanguageItem("中文", getResources().getDrawable(R.drawable.conversion_c), "英文"));
        languages.add(new LanguageItem("中文", getResources().getDrawable(R.drawable.conversion_1c), "韩文"));
        languages.add(new LanguageItem("中文", getResources().getDrawable(R.drawable.conversion_1c), "法文"));
        languagePopup.setLanguages(languages);
        languagePopup.setOnLanguageSelectedListener(new LanguagePopup.OnLanguageSelectedListener() {
            @Override
            public void onLanguageSelected(int position) {
                titleBar.getmOriginalText().setText(languages.get(position).getOriginalText());
                // Position 0 (English) keeps the conversion icon, and every other entry gets
                // conversion_1. Picking 法文 at position 2, for example, sets conversion_1.
                if (position == 0) {
                    titleBar.getmTranslateIcon().setImageResource(R.drawable.conversion);
                } else {
                    titleBar.getmTranslateIcon().setImageResource(R.drawable.conversion_1);
                }
                titleBar.getmTranslationText().setText(languages.get(position).getTranslationText());
            }
        });
        languagePopup.show(titleBar.getmTranslate());
    }


    //点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_input:
                // A showing loading dialog is closed before the screen switches to text mode.
                if (dialogShowing) {
                    loadingDialog.dismiss();
                    dialogShowing = false;
                }
                // Text mode shows the edit box, the send button and the voice toggle. The
                // voice_input case reverses each of these five visibility changes exactly.
                sendButton.setVisibility(View.VISIBLE);
                textInputButton.setVisibility(View.GONE);
                speechButton.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                voiceInputButton.setVisibility(View.VISIBLE);
                break;
            case R.id.voice_input:
                sendButton.setVisibility(View.GONE);
                textInputButton.setVisibility(View.VISIBLE);
                speechButton.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);
                voiceInputButton.setVisibility(View.GONE);
                break;
            case R.id.menu_button:
                View view = getLayoutInflater().inflate(R.layout.dialog_clean_translate, null);
                // Not cancelable, so only the confirm or cancel button can close it.
                final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();
                view.findViewById(R.id.clean_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The confirm dialog is dismissed before the cleaning dialog opens, so the
                        // two never stack.
                        showCleanDialog();
                    }
                });
                view.findViewById(R.id.clean_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views by id.
        setContentView(R.layout.activity_translate);
        initData();
        initViews();
    }

    //设置返回按钮的操作
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the loading dialog when the flag is set, and otherwise finishes the
        // activity. The method returns false for every key, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (dialogShowing) {
                dialogShowing = false;
                loadingDialog.dismiss();
            } else {
                finish();
            }
        }
        return false;
    }

}
