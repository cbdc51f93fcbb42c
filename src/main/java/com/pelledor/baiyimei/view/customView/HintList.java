/*
 * Shows the chat's example hints in pages of four on four fixed text lines, each example wrapped
 * in quotation marks. The constructor inflates the layout, reads the example array and shows page
 * 0; refresh advances the page index, wrapping back to the first page after the last, and showPage
 * writes the current page into the lines.
 */
package com.pelledor.baiyimei.view.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledor.baiyimei.R;

/**
 * 聊天列表为空时显示的提示：“你可以这样说”和几条示例（res/values/arrays_hints.xml 的 hint_examples），
 * refresh() 换下一组示例，轮流显示全部。
 */
public class HintList extends LinearLayout {
    private static final int PAGE_SIZE = 4;

    private final String[] examples;
    private final TextView[] lines = new TextView[PAGE_SIZE];
    private int page;

    public HintList(Context context) {
        this(context, null);
    }

    public HintList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_hint_list, this, true);
        lines[0] = (TextView) findViewById(R.id.hint_line_1);
        lines[1] = (TextView) findViewById(R.id.hint_line_2);
        lines[2] = (TextView) findViewById(R.id.hint_line_3);
        lines[3] = (TextView) findViewById(R.id.hint_line_4);
        examples = getResources().getStringArray(R.array.hint_examples);
        showPage();
    }

    public void refresh() {
        // Rounds up, so a partial last page counts: 10 examples give (10 + 3) / 4 = 3 pages, and
        // refresh cycles page 0, 1, 2, 0.
        int pages = (examples.length + PAGE_SIZE - 1) / PAGE_SIZE;
        page = (page + 1) % pages;
        showPage();
    }

    private void showPage() {
        for (int i = 0; i < PAGE_SIZE; i++) {
            int index = page * PAGE_SIZE + i;
            if (index < examples.length) {
                lines[i].setText("“" + examples[index] + "”");
                lines[i].setVisibility(VISIBLE);
            } else {
                // Lines past the end of the array are hidden: on page 2 of 10 examples, indices 8
                // and 9 fill the first two lines and the last two go.
                lines[i].setVisibility(GONE);
            }
        }
    }
}
