package com.pelledor.baiyimei.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.view.customView.MyTitleBar;

public class FeedbackActivity_ViewBinding implements Unbinder {
    private FeedbackActivity target;

    private View viewImageAdd1;
    private View viewImageDel1;
    private View viewImageAdd2;
    private View viewImageDel2;
    private View viewImageAdd3;
    private View viewImageDel3;
    private View viewImageAdd4;
    private View viewImageDel4;
    private View viewBtSend;

    public FeedbackActivity_ViewBinding(final FeedbackActivity target, View source) {
        this.target = target;

        View view;
        // Throws if the layout lacks the view or it has a different type. @OnClick names no ids, so
        // the ids of onClick's switch are wired to it here.
        target.mPhone = Utils.findRequiredViewAsType(source, R.id.mPhone, "field 'mPhone'", EditText.class);
        target.mEditText = Utils.findRequiredViewAsType(source, R.id.mEditText, "field 'mEditText'", EditText.class);
        view = Utils.findRequiredView(source, R.id.image_add_1, "field 'mImageAdd1' and method 'onClick'");
        target.mImageAdd1 = Utils.castView(view, R.id.image_add_1, "field 'mImageAdd1'", ImageView.class);
        viewImageAdd1 = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.image_del_1, "field 'imageDel1' and method 'onClick'");
        target.imageDel1 = Utils.castView(view, R.id.image_del_1, "field 'imageDel1'", ImageView.class);
        viewImageDel1 = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.image_add_2, "field 'mImageAdd2' and method 'onClick'");
        target.mImageAdd2 = Utils.castView(view, R.id.image_add_2, "field 'mImageAdd2'", ImageView.class);
        viewImageAdd2 = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.image_del_2, "field 'imageDel2' and method 'onClick'");
        target.imageDel2 = Utils.castView(view, R.id.image_del_2, "field 'imageDel2'", ImageView.class);
        viewImageDel2 = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.image_add_3, "field 'mImageAdd3' and method 'onClick'");
        target.mImageAdd3 = Utils.castView(view, R.id.image_add_3, "field 'mImageAdd3'", ImageView.class);
        viewImageAdd3 = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.image_del_3, "field 'imageDel3' and method 'onClick'");
        target.imageDel3 = Utils.castView(view, R.id.image_del_3, "field 'imageDel3'", ImageView.class);
        viewImageDel3 = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.image_add_4, "field 'mImageAdd4' and method 'onClick'");
        target.mImageAdd4 = Utils.castView(view, R.id.image_add_4, "field 'mImageAdd4'", ImageView.class);
        viewImageAdd4 = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.image_del_4, "field 'imageDel4' and method 'onClick'");
        target.imageDel4 = Utils.castView(view, R.id.image_del_4, "field 'imageDel4'", ImageView.class);
        viewImageDel4 = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.bt_send, "field 'btSend' and method 'onClick'");
        target.btSend = Utils.castView(view, R.id.bt_send, "field 'btSend'", Button.class);
        viewBtSend = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onClick(p0);
            }
        });
        target.mTextNum = Utils.findRequiredViewAsType(source, R.id.mTextNum, "field 'mTextNum'", TextView.class);
        target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitleBar'", MyTitleBar.class);
    }

    @Override
    public void unbind() {
        FeedbackActivity target = this.target;
        if (target == null) {
            return;
        }
        this.target = null;
        target.mPhone = null;
        target.mEditText = null;
        target.mImageAdd1 = null;
        target.imageDel1 = null;
        target.mImageAdd2 = null;
        target.imageDel2 = null;
        target.mImageAdd3 = null;
        target.imageDel3 = null;
        target.mImageAdd4 = null;
        target.imageDel4 = null;
        target.btSend = null;
        target.mTextNum = null;
        target.mTitleBar = null;

        viewImageAdd1.setOnClickListener(null);
        viewImageAdd1 = null;
        viewImageDel1.setOnClickListener(null);
        viewImageDel1 = null;
        viewImageAdd2.setOnClickListener(null);
        viewImageAdd2 = null;
        viewImageDel2.setOnClickListener(null);
        viewImageDel2 = null;
        viewImageAdd3.setOnClickListener(null);
        viewImageAdd3 = null;
        viewImageDel3.setOnClickListener(null);
        viewImageDel3 = null;
        viewImageAdd4.setOnClickListener(null);
        viewImageAdd4 = null;
        viewImageDel4.setOnClickListener(null);
        viewImageDel4 = null;
        viewBtSend.setOnClickListener(null);
        viewBtSend = null;
    }

}
