package com.pelledor.baiyimei.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.view.customView.MyRecyclerView;
import com.pelledor.baiyimei.view.customView.MyTitleBar;

public class FMListActivity_ViewBinding implements Unbinder {
    private FMListActivity target;

    public FMListActivity_ViewBinding(FMListActivity target, View source) {
        this.target = target;

        // Throws if the layout lacks the view or it has a different type.
        target.titleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'titleBar'", MyTitleBar.class);
        target.fmList = Utils.findRequiredViewAsType(source, R.id.rv_fm, "field 'fmList'", MyRecyclerView.class);
    }

    @Override
    public void unbind() {
        FMListActivity target = this.target;
        if (target == null) {
            return;
        }
        this.target = null;
        target.titleBar = null;
        target.fmList = null;
    }

}
