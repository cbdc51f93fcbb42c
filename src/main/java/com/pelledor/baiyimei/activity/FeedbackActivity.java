package com.pelledor.baiyimei.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;
import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.audio.FileUtils;
import com.pelledor.baiyimei.audio.HttpUtils;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.audio.PermissionUtil;
import com.pelledor.baiyimei.audio.PhoneUtils;
import com.pelledor.baiyimei.view.customView.MyTitleBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FeedbackActivity extends BaseActivity {

    @BindView(R.id.mPhone)
    EditText mPhone;

    @BindView(R.id.mEditText)
    EditText mEditText;

    @BindView(R.id.image_add_1)
    ImageView mImageAdd1;
    @BindView(R.id.image_del_1)
    ImageView imageDel1;

    @BindView(R.id.image_add_2)
    ImageView mImageAdd2;
    @BindView(R.id.image_del_2)
    ImageView imageDel2;

    @BindView(R.id.image_add_3)
    ImageView mImageAdd3;
    @BindView(R.id.image_del_3)
    ImageView imageDel3;

    @BindView(R.id.image_add_4)
    ImageView mImageAdd4;
    @BindView(R.id.image_del_4)
    ImageView imageDel4;

    @BindView(R.id.bt_send)
    Button btSend;

    @BindView(R.id.mTextNum)
    TextView mTextNum;

    @BindView(R.id.title_bar)
    MyTitleBar mTitleBar;

    private ProgressDialog progressDialog;

    /**
     * Slot i holds String.valueOf(i) while empty, and a picked image replaces it with a path. E.g.
     * only slot 3 picked gives {"0","1","/p.jpg","3"}, and only "/p.jpg" is uploaded.
     */
    private String[] imagePaths= {"0", "1", "2", "3"};

    public static void launch(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ButterKnife.bind(this);
        initData();
        initViews();
    }

    /**
     * The owner is read back so the dialog is shown only while this activity is alive. Showing it
     * for a destroyed or finishing activity would fail with a window error.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setOwnerActivity(this);
        Activity activity = progressDialog.getOwnerActivity();
        progressDialog.setMessage("数据提交中，请稍等");
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawableResource(R.drawable.main_music_bg);
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            progressDialog.show();
        }
    }

    @Override
    protected void initData() {
        MyTitleBar titleBar = (MyTitleBar) findViewById(R.id.title_bar);
        titleBar.getmConnectionStatus().setVisibility(View.GONE);
    }


    @Override
    protected void initViews() {
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 300, e.g. 12 characters gives "12/300". The
                // limit is not enforced here.
                mTextNum.setText(mEditText.getText().length() + "/300");

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mTitleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 to 4 map to image slots 0 to 3. Only the first selected path is used.
        // The preview loads the raw path, while the resolved path is what gets uploaded.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Get the selected image path from data
                ArrayList<String> selectedPaths = data.getStringArrayListExtra("select_result");
                Picasso.with(this).load(new File(selectedPaths.get(0))).config(Bitmap.Config.RGB_565).into(mImageAdd1);
                imagePaths[0] = FileUtils.resolvePath(selectedPaths.get(0), this);
                imageDel1.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // Get the selected image path from data
                ArrayList<String> selectedPaths = data.getStringArrayListExtra("select_result");
                Picasso.with(this).load(new File(selectedPaths.get(0))).config(Bitmap.Config.RGB_565).into(mImageAdd2);
                imagePaths[1] = FileUtils.resolvePath(selectedPaths.get(0), this);
                imageDel2.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // Get the selected image path from data
                ArrayList<String> selectedPaths = data.getStringArrayListExtra("select_result");
                Picasso.with(this).load(new File(selectedPaths.get(0))).config(Bitmap.Config.RGB_565).into(mImageAdd3);
                imagePaths[2] = FileUtils.resolvePath(selectedPaths.get(0), this);
                imageDel3.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                // Get the selected image path from data
                ArrayList<String> selectedPaths = data.getStringArrayListExtra("select_result");
                Picasso.with(this).load(new File(selectedPaths.get(0))).config(Bitmap.Config.RGB_565).into(mImageAdd4);
                imagePaths[3] = FileUtils.resolvePath(selectedPaths.get(0), this);
                imageDel4.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    @OnClick
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_add_1:
                // The picker starts only after storage read permission is granted; its request
                // code matches the slot.
                PermissionUtil.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent i = new Intent(FeedbackActivity.this, ImagePickerActivity.class);
                        startActivityForResult(i, 1);
                    }

                    @Override
                    public void onDenied(int i) {
                        Toast.makeText(FeedbackActivity.this, "缺少读取多媒体信息权限，请允许该权限", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            // Deleting restores the add icon and puts the slot's index back as its empty marker.
            case R.id.image_del_1:
                mImageAdd1.setImageResource(R.drawable.feedback_add_pic);
                imagePaths[0] = "0";
                imageDel1.setVisibility(View.GONE);
                break;
            case R.id.image_add_2:
                PermissionUtil.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent i = new Intent(FeedbackActivity.this, ImagePickerActivity.class);
                        startActivityForResult(i, 2);
                    }

                    @Override
                    public void onDenied(int i) {
                        Toast.makeText(FeedbackActivity.this, "缺少读取多媒体信息权限，请允许该权限", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.image_del_2:
                mImageAdd2.setImageResource(R.drawable.feedback_add_pic);
                imagePaths[1] = "1";
                imageDel2.setVisibility(View.GONE);
                break;
            case R.id.image_add_3:
                PermissionUtil.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent i = new Intent(FeedbackActivity.this, ImagePickerActivity.class);
                        startActivityForResult(i, 3);
                    }

                    @Override
                    public void onDenied(int i) {
                        Toast.makeText(FeedbackActivity.this, "缺少读取多媒体信息权限，请允许该权限", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.image_del_3:
                mImageAdd3.setImageResource(R.drawable.feedback_add_pic);
                imagePaths[2] = "2";
                imageDel3.setVisibility(View.GONE);
                break;
            case R.id.image_add_4:
                PermissionUtil.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent i = new Intent(FeedbackActivity.this, ImagePickerActivity.class);
                        startActivityForResult(i, 4);
                    }

                    @Override
                    public void onDenied(int i) {
                        Toast.makeText(FeedbackActivity.this, "缺少读取多媒体信息权限，请允许该权限", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.image_del_4:
                mImageAdd4.setImageResource(R.drawable.feedback_add_pic);
                imagePaths[3] = "3";
                imageDel4.setVisibility(View.GONE);
                break;
            case R.id.bt_send:
                // Blank or whitespace-only feedback is rejected before any dialog appears.
                if (TextUtils.isEmpty(mEditText.getText().toString().trim())) {
                    Toast.makeText(FeedbackActivity.this, "我们需要您的宝贵意见，请填写", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is shown before the phone check, so every later branch must dismiss
                // it, including the invalid-phone one.
                showProgressDialog();

                // With no phone, only the text is sent to feedbackV2 (count 1). With a valid
                // phone, text and phone go to feedback (count 2).
                if (TextUtils.isEmpty(mPhone.getText().toString().trim())) {
                    String[] texts = {mEditText.getText().toString().trim()};
                    ArrayList<String> imgs = new ArrayList<String>();
                    // Sends only slots whose value differs from their own index, keeping slot
                    // order.
                    for (int i = 0; i < imagePaths.length; i++) {
                        if (!imagePaths[i].equals(String.valueOf(i))) {
                            imgs.add(imagePaths[i]);
                        }
                    }
                    HttpUtils.upload(AppState.baseUrl + "operation/feedbackV2/", texts, 1, imgs, imgs.size(), new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body can be read only once. Only a body containing "success"
                            // counts as delivered.
                            if (response.body().string().contains("success")) {
                                // The callback may run off the main thread, so dialog and toast
                                // work is posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        Toast.makeText(FeedbackActivity.this, "我们已经收到您的宝贵意见，谢谢", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });

                            } else {
                                Logger.logError("反馈问题失败", response.message());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        Toast.makeText(FeedbackActivity.this, "网络出错，请稍后再试", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.logError("反馈问题失败", e.toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    Toast.makeText(FeedbackActivity.this, "网络出错，请稍后再试", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    return;
                }

                if (PhoneUtils.isValidPhone(mPhone.getText().toString().trim())) {
                    String[] texts = {mEditText.getText().toString().trim(), mPhone.getText().toString().trim()};
                    ArrayList<String> imgs = new ArrayList<String>();
                    for (int i = 0; i < imagePaths.length; i++) {
                        if (!imagePaths[i].equals(String.valueOf(i))) {
                            imgs.add(imagePaths[i]);
                        }
                    }
                    HttpUtils.upload(AppState.baseUrl + "operation/feedback/", texts, 2, imgs, imgs.size(), new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // As on the path without a phone, only a body containing "success"
                            // counts as delivered.
                            final boolean received = response.body().string().contains("success");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    if (!received) {
                                        Toast.makeText(FeedbackActivity.this, "网络出错，请稍后再试", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Toast.makeText(FeedbackActivity.this, "我们已经收到您的宝贵意见，谢谢", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.logError("反馈问题失败", e.toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    Toast.makeText(FeedbackActivity.this, "网络出错，请稍后再试", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
