/*
 * Holds only the OnFunctionClickListener interface; QuickFunctionsPanel finds the host
 * implementing it and calls onFunctionClick with the tapped label.
 */
package com.pelledor.baiyimei.view.panel;

import android.widget.TextView;

/**
 * 快捷功能面板的点击回调。面板（view.customView.QuickFunctionsPanel）把被点的标签交给实现它的宿主界面。
 */
public class QuickFunctionAdapter {

    public interface OnFunctionClickListener {
        void onFunctionClick(TextView text);
    }
}
