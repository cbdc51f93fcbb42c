/*
 * Draws four bars whose heights come from the current row of HEIGHTS, and animates all instances
 * in step. Attaching to a window adds a view to the static list and starts the shared tick when
 * the list grows to one; each tick advances frame, invalidates the views that are shown and posts
 * itself again while the list is not empty. Detaching removes the view and stops the tick once
 * none remain. The tick runs on the main looper, the thread views are attached, detached and drawn
 * on.
 */
package com.pelledor.baiyimei.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.pelledor.baiyimei.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 正在播放的节目行里跳动的音律线（四根竖条）。所有实例共用一个节拍：挂到窗口上的实例登记在
 * 静态列表里，由同一个 Handler 定时重绘；reset() 停掉节拍并清空列表（列表页面销毁时调用）。
 */
public class MusicLineView extends View {
    private static final long FRAME_MS = 150;
    // 每根竖条随节拍变化的高度（占视图高度的比例）
    private static final float[][] HEIGHTS = {
            {0.3f, 0.7f, 1.0f, 0.5f},
            {0.6f, 1.0f, 0.6f, 0.3f},
            {1.0f, 0.5f, 0.3f, 0.8f},
            {0.5f, 0.3f, 0.7f, 1.0f},
    };

    private static final List<MusicLineView> views = new ArrayList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int frame;
    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Cycles frame through 0 to 3, one row of HEIGHTS per 150 ms tick.
            frame = (frame + 1) % HEIGHTS.length;
            for (MusicLineView view : views) {
                // Views that are not shown, such as a row's line view set to GONE, stay in the
                // list but are not redrawn.
                if (view.isShown()) view.invalidate();
            }
            if (!views.isEmpty()) handler.postDelayed(this, FRAME_MS);
        }
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MusicLineView(Context context) {
        this(context, null);
    }

    public MusicLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public static void reset() {
        // Stops the tick and empties the list; the next view to attach finds the list at size 1
        // and starts the tick again.
        handler.removeCallbacks(tick);
        views.clear();
        frame = 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The contains check keeps one entry per view even if it is attached twice without a
        // detach in between.
        if (!views.contains(this)) views.add(this);
        // Posts only when the first view arrives, so only one tick is pending at a time.
        if (views.size() == 1) handler.postDelayed(tick, FRAME_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        views.remove(this);
        if (views.isEmpty()) handler.removeCallbacks(tick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        int count = HEIGHTS[frame].length;
        // 竖条与间隔等宽
        float bar = width / (count * 2f - 1);
        for (int i = 0; i < count; i++) {
            float x = left + i * bar * 2;
            // Bars stand on the bottom edge: with a height of 100 and a ratio of 0.3 the bar's top
            // is at 70, so it is 30 px tall.
            float barTop = top + height * (1 - HEIGHTS[frame][i]);
            canvas.drawRect(x, barTop, x + bar, top + height, paint);
        }
    }
}
