/*
 * Shows a title bar and a plain list of example phrases read from the string array hint_examples;
 * no data is loaded and nothing reacts to clicks. onCreate sets the layout before initViews
 * because the list view is found in it.
 */
package com.pelledor.baiyimei.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelledor.baiyimei.R;

/**
 * 帮助页面：列出可以对助手说的话
 */
public class HelpActivity extends BaseActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initData();
        initViews();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initViews() {
        initTitleBar("帮助");

        // 与主界面提示列表相同的示例说法
        ListView listView = (ListView) findViewById(R.id.lv_help);
        // Each row uses the platform's one-line list item layout, so every phrase shows as a
        // single text row.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.hint_examples)));
    }

    @Override
    public void onClick(View v) {

    }
}
