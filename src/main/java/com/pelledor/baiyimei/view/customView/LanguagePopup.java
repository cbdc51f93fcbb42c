/*
 * Drop-down menu that lists language pairs and reports which row was tapped. setLanguages rebuilds
 * the rows from a list, giving each one a click handler that passes its index to the listener and
 * then dismisses the popup; show places the menu under an anchor view. The listener can be set
 * before or after the rows exist, because each handler reads the field only when tapped.
 */
package com.pelledor.baiyimei.view.customView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.model.LanguageItem;

import java.util.List;

/**
 * 翻译界面的语言选择菜单：每行一个语言对（原文 图标 译文），点一行回调它的位置并关闭菜单
 */
public class LanguagePopup extends PopupWindow {
    private final Context context;
    private final LinearLayout list;
    private OnLanguageSelectedListener listener;

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(int position);
    }

    public LanguagePopup(Context context) {
        super(context);
        this.context = context;
        // Inflated without a parent because none exists yet, so the root's layout size is set on
        // the popup just below instead.
        View content = LayoutInflater.from(context).inflate(R.layout.popup_language, null);
        list = (LinearLayout) content.findViewById(R.id.language_list);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 点菜单外或按返回键关闭
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setLanguages(List<LanguageItem> languages) {
        // Clears the old rows first, so calling this again replaces the menu instead of appending
        // to it.
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < languages.size(); i++) {
            LanguageItem item = languages.get(i);
            View row = inflater.inflate(R.layout.popup_language_row, list, false);
            ((TextView) row.findViewById(R.id.language_original)).setText(item.getOriginalText());
            ((ImageView) row.findViewById(R.id.language_icon)).setImageDrawable(item.getIcon());
            ((TextView) row.findViewById(R.id.language_translation)).setText(item.getTranslationText());
            // A final copy of the loop index for the click handler; it equals the item's index in
            // the list passed in.
            final int position = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onLanguageSelected(position);
                    // The popup closes on every tap, even when no listener is set.
                    dismiss();
                }
            });
            list.addView(row);
        }
    }

    public void setOnLanguageSelectedListener(OnLanguageSelectedListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // Shows the menu below the anchor, aligned to its left edge.
        showAsDropDown(anchor);
    }
}
