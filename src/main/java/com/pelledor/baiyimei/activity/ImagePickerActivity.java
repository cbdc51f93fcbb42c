/*
 * Lets the user pick one image from the device's media store and returns its file path to the
 * caller. initData fills imagePaths, newest first, before initViews builds the grid, so the empty
 * check there sees the full list. A tap puts the single path into an ArrayList extra named
 * select_result, sets RESULT_OK and finishes. With no images the grid is hidden and an empty-state
 * view is shown instead.
 */
package com.pelledor.baiyimei.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelledor.baiyimei.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择图片页面：列出手机里的图片（最新的在前），点击后把图片路径放在 "select_result" 中返回
 */
public class ImagePickerActivity extends BaseActivity {

    /**
     * Filled once in initData and only read afterwards; grid position i is index i here.
     */
    private final List<String> imagePaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        initData();
        initViews();
    }

    @Override
    protected void initData() {
        // Only the DATA column is requested, so index 0 of each row is the file path. Sorting by
        // DATE_ADDED descending puts the newest image first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty, which initViews turns into the empty-state view.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a path are skipped, so grid positions line up only with real paths.
                if (path != null) imagePaths.add(path);
            }
            cursor.close();
        }
    }

    @Override
    protected void initViews() {
        initTitleBar("选择图片");

        GridView gridView = (GridView) findViewById(R.id.gv_images);
        if (imagePaths.isEmpty()) {
            gridView.setVisibility(View.GONE);
            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
            return;
        }
        // 三列正方形缩略图
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return imagePaths.size();
            }

            @Override
            public Object getItem(int position) {
                return imagePaths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused as they are; only new cells get layout params, since a
                // recycled view keeps its height.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(ImagePickerActivity.this);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                }
                // fit() sizes the decoded image to the cell's measured bounds and centerCrop fills
                // the square, so full-size photos are not held for thumbnails.
                Picasso.with(ImagePickerActivity.this).load(new File(imagePaths.get(position)))
                        .fit().centerCrop().into(imageView);
                return imageView;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The result is a one-element list, so callers reading a list of paths always get
                // exactly one.
                ArrayList<String> result = new ArrayList<>();
                result.add(imagePaths.get(position));
                Intent data = new Intent();
                data.putStringArrayListExtra("select_result", result);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {

    }
}
