/*
 * RecyclerView subclass that adds nothing: its three constructors only pass their arguments on, so
 * it behaves exactly like RecyclerView.
 */
package com.pelledor.baiyimei.view.customView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * FM 节目列表使用的 RecyclerView
 */
public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
