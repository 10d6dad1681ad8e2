/*
 * Once inflation ends, every RadioButton found anywhere under the group is hooked, and the one
 * already checked is recorded. Their checked changes go through mChildListener, which unchecks the
 * previous button by id and then reports the new id. Only buttons present when inflation finishes
 * are watched.
 */
package com.elnezo.account.floating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit at any depth inside it: checking one (by touch or by
 * setChecked) unchecks the previous one and reports the new button's id.
 */
public class MyRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MyRadioGroup group, int checkedId);
    }

    private OnCheckedChangeListener mListener;
    /**
     * Id of the checked button, or NO_ID when there is none; buttons need distinct ids for
     * findViewById to return the right one.
     */
    private int mCheckedId = View.NO_ID;
    /**
     * Set while the previous button is being unchecked, so that change is skipped.
     */
    private boolean mProtectFromCheckedChange;

    private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Unchecks and re-checks of the current button return early, so only a new selection
            // does any work.
            if (mProtectFromCheckedChange || !isChecked || button.getId() == mCheckedId) {
                return;
            }
            View previous = mCheckedId == View.NO_ID ? null : findViewById(mCheckedId);
            if (previous instanceof RadioButton) {
                mProtectFromCheckedChange = true;
                ((RadioButton) previous).setChecked(false);
                mProtectFromCheckedChange = false;
            }
            // The listener fires after the old button has been unchecked, with the new id.
            mCheckedId = button.getId();
            if (mListener != null) {
                mListener.onCheckedChanged(MyRadioGroup.this, mCheckedId);
            }
        }
    };

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the children exist, since before that there is nothing to walk.
        watch(this);
    }

    /**
     * Depth-first walk that searches nested groups but does not look inside RadioButtons.
     */
    private void watch(View view) {
        if (view instanceof RadioButton) {
            if (((RadioButton) view).isChecked()) {
                // If several buttons start checked, the last one met in walk order is recorded.
                mCheckedId = view.getId();
            }
            ((RadioButton) view).setOnCheckedChangeListener(mChildListener);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                watch(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }
}
