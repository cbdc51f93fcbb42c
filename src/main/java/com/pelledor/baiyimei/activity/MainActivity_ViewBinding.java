/*
 * Binds MainActivity's cancel button, speak text and arrow image from a layout into its fields,
 * and unbind nulls them again. No click listeners are set here. A repeated unbind returns early,
 * because target is cleared on the first call.
 */
package com.pelledor.baiyimei.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelledor.baiyimei.R;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        // Throws if the layout lacks the view or it has a different type.
        target.btCancel = Utils.findRequiredViewAsType(source, R.id.bt_cancel, "field 'btCancel'", Button.class);
        target.tvSpeak = Utils.findRequiredViewAsType(source, R.id.tv_speak, "field 'tvSpeak'", TextView.class);
        target.ivArrow = Utils.findRequiredViewAsType(source, R.id.iv_arrow, "field 'ivArrow'", ImageView.class);
    }

    @Override
    public void unbind() {
        // Read into a local before clearing the field, so the null check and the field resets use
        // the same object.
        MainActivity target = this.target;
        if (target == null) {
            return;
        }
        this.target = null;
        target.btCancel = null;
        target.tvSpeak = null;
        target.ivArrow = null;
    }

}
