/*
 * Binds FeedbackActivity's view fields to the views of a layout and routes clicks on the four
 * add/delete image pairs and the send button to target.onClick. The constructor looks up each
 * required view, then installs one forwarding listener per clickable view. unbind reverses both
 * steps, clearing the listeners and nulling the fields. A second unbind does nothing, because
 * target is cleared on the first call.
 */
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

    /**
     * Kept so unbind can remove exactly the listeners the constructor installed.
     */
    private View[] clickViews;

    /**
     * target is final so the anonymous listeners below can capture it.
     */
    public FeedbackActivity_ViewBinding(final FeedbackActivity target, View source) {
        this.target = target;

        // Throws if the layout lacks the view or it has a different type.
        target.mPhone = Utils.findRequiredViewAsType(source, R.id.mPhone, "field 'mPhone'", EditText.class);
        target.mEditText = Utils.findRequiredViewAsType(source, R.id.mEditText, "field 'mEditText'", EditText.class);
        target.mImageAdd1 = Utils.findRequiredViewAsType(source, R.id.image_add_1, "field 'mImageAdd1'", ImageView.class);
        target.imageDel1 = Utils.findRequiredViewAsType(source, R.id.image_del_1, "field 'imageDel1'", ImageView.class);
        target.mImageAdd2 = Utils.findRequiredViewAsType(source, R.id.image_add_2, "field 'mImageAdd2'", ImageView.class);
        target.imageDel2 = Utils.findRequiredViewAsType(source, R.id.image_del_2, "field 'imageDel2'", ImageView.class);
        target.mImageAdd3 = Utils.findRequiredViewAsType(source, R.id.image_add_3, "field 'mImageAdd3'", ImageView.class);
        target.imageDel3 = Utils.findRequiredViewAsType(source, R.id.image_del_3, "field 'imageDel3'", ImageView.class);
        target.mImageAdd4 = Utils.findRequiredViewAsType(source, R.id.image_add_4, "field 'mImageAdd4'", ImageView.class);
        target.imageDel4 = Utils.findRequiredViewAsType(source, R.id.image_del_4, "field 'imageDel4'", ImageView.class);
        target.btSend = Utils.findRequiredViewAsType(source, R.id.bt_send, "field 'btSend'", Button.class);
        target.mTextNum = Utils.findRequiredViewAsType(source, R.id.mTextNum, "field 'mTextNum'", TextView.class);
        target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitleBar'", MyTitleBar.class);

        // @OnClick names no ids, so the ids of onClick's switch are wired to it here.
        clickViews = new View[]{target.mImageAdd1, target.imageDel1, target.mImageAdd2, target.imageDel2,
                target.mImageAdd3, target.imageDel3, target.mImageAdd4, target.imageDel4, target.btSend};
        for (View view : clickViews) {
            // Each listener passes the clicked view itself, so onClick tells the buttons apart by
            // view id.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p0) {
                    target.onClick(p0);
                }
            });
        }
    }

    @Override
    public void unbind() {
        FeedbackActivity target = this.target;
        // Second and later calls return here, because target is set to null just below on the
        // first call.
        if (target == null) {
            return;
        }
        this.target = null;
        // Removing the listeners drops the views' references to the anonymous listeners and,
        // through them, to target.
        for (View view : clickViews) {
            view.setOnClickListener(null);
        }
        clickViews = null;
        // Nulling the fields lets the views be collected with their layout even if target outlives
        // it.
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
    }

}
