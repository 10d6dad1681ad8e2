/*
 * Makes the fragment's hidden state show on its root view, setting it GONE when hidden and VISIBLE
 * when shown, and does nothing when no view has been created yet.
 */
package com.elnezo.account;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Description:
 * 公用Fragment基类，主要添加了onHiddenChanged回调，控制view的显示和隐藏
 */

public class BaseFragment extends Fragment {
    public BaseFragment() {
        super();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (getView() != null) {
            getView().setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }
}
