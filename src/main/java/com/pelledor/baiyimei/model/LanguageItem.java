package com.pelledor.baiyimei.model;

import android.graphics.drawable.Drawable;

/**
 * 翻译语言菜单中的一项：原文语言、图标、译文语言
 */
public class LanguageItem {
    private String originalText;
    private Drawable icon;
    private String translationText;

    public LanguageItem(String originalText, Drawable icon, String translationText) {
        this.originalText = originalText;
        this.icon = icon;
        this.translationText = translationText;
    }

    public String getOriginalText() {
        return originalText;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTranslationText() {
        return translationText;
    }
}
