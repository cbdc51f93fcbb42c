package com.pelledor.baiyimei.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.view.customView.MyTitleBar;

/**
 * Screen showing the app name and version; the title bar's back icon closes it.
 */
public class AboutActivity extends BaseActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initData();
        initViews();
    }

    @Override
    protected void initData() {
    }


    @Override
    protected void initViews() {
        MyTitleBar titleBar = (MyTitleBar) findViewById(R.id.title_bar);
        // The connection indicator is hidden on this screen.
        titleBar.getmConnectionStatus().setVisibility(View.GONE);
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView versionText = (TextView) findViewById(R.id.version_text);
        // Shows the app name, one space, then AppState.versionName; a null versionName shows as
        // "null".
        versionText.setText(getString(R.string.app_name) + " " + AppState.versionName);


    }

    @Override
    public void onClick(View v) {

    }
}
