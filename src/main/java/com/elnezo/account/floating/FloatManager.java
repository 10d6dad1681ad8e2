package com.elnezo.account.floating;

import android.app.Activity;
import android.content.Context;

/**
 * Shows and removes the floating ball (FloatView) on one game activity. The game's Activity is
 * always the context given; the manager is dropped on destroyFloat and made anew on next resume.
 */
public class FloatManager {

    private static FloatManager sInstance;

    private final Activity mActivity;
    private FloatView mFloatView;

    private FloatManager(Activity activity) {
        mActivity = activity;
    }

    public static FloatManager getFloatManager(Context context) {
        if (sInstance == null || sInstance.mActivity != context) {
            if (sInstance != null) {
                sInstance.removeView();
            }
            sInstance = new FloatManager((Activity) context);
        }
        return sInstance;
    }

    public void createView() {
        if (mFloatView == null) {
            mFloatView = new FloatView(mActivity);
            mFloatView.show();
        }
    }

    public void removeView() {
        if (mFloatView != null) {
            mFloatView.hide();
            mFloatView = null;
        }
    }

    public void destroyFloat() {
        removeView();
        if (sInstance == this) {
            sInstance = null;
        }
    }
}
