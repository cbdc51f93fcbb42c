/*
 * Shows either a named place with its city or, when no place name was passed, the device's current
 * city and address. start packs the place and city into extras, initData reads them back, and
 * initViews picks the mode. A null poi starts a location request through MapService, and its
 * callback fills in the city and address. A named place hides the address line instead.
 */
package com.pelledor.baiyimei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.audio.MapService;

/**
 * 位置页面：显示查询的地点；没有地点时显示当前所在位置
 */
public class MapLocationActivity extends BaseActivity {

    private String poiName;
    private String city;

    private TextView nameText;
    private TextView cityText;
    private TextView addressText;

    /**
     * @param poiName 要查看的地点，为 null 时显示当前位置
     */
    public static void start(Context context, String poiName, String city) {
        // Adds FLAG_ACTIVITY_NEW_TASK when called from a non-Activity context such as the
        // application context, which Android requires for starting an activity.
        Intent intent = new Intent(context, MapLocationActivity.class);
        intent.putExtra("poi", poiName);
        intent.putExtra("city", city);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);
        initData();
        initViews();
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        poiName = intent.getStringExtra("poi");
        city = intent.getStringExtra("city");
    }

    @Override
    protected void initViews() {
        // A null poi selects current-location mode everywhere: the title, the name text and the
        // location request all test this same condition.
        initTitleBar(poiName == null ? "我的位置" : "地点");
        nameText = (TextView) findViewById(R.id.tv_place_name);
        cityText = (TextView) findViewById(R.id.tv_city);
        addressText = (TextView) findViewById(R.id.tv_address);

        nameText.setText(poiName == null ? "当前位置" : poiName);
        // A missing city shows as empty text rather than "null".
        cityText.setText(city == null ? "" : city);
        if (poiName == null) {
            addressText.setText("正在定位...");
            MapService.requestLocation(new AMapLocationListener() {
                @Override
                public void onLocationChanged(final AMapLocation location) {
                    // Views are updated through runOnUiThread so the changes run on the main
                    // thread whichever thread delivers the location.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cityText.setText(location.getCity());
                            addressText.setText(location.getAddress());
                        }
                    });
                }
            });
        } else {
            // MapService 没有按名称查地址的方法，只显示地点和城市
            addressText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

    }
}
