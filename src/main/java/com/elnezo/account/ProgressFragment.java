/*
 * Uses the same box sizing as ProgressDialogFragment, but as a plain child fragment. Instead of
 * owning a dialog, it resizes the window of its parent MainDialogFragment's dialog. The parent's
 * box is set when this fragment is created and each time it is shown again. When it is hidden, the
 * parent recomputes its own size.
 */
package com.elnezo.account;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.elnezo.util.Utils;

public class ProgressFragment extends BaseFragment {

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate and before any view exists, so getActivity() and the
        // parent MainDialogFragment's dialog must already be available.
        initHeightAndWidth();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_auto_login"), container, false);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            // Hiding hands size control back to the parent, which recomputes its own window size.
            MainDialogFragment mainDialogFragment = (MainDialogFragment) getParentFragment();
            mainDialogFragment.initHeightAndWidth();
        } else {
            initHeightAndWidth();

        }
        super.onHiddenChanged(hidden);
    }

    private void initHeightAndWidth() {
        Configuration configuration = getActivity().getResources().getConfiguration();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = 0;
        int height = 0;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (((float)dm.widthPixels / dm.heightPixels) >= 1.75f) {
                height = (int) (dm.heightPixels * 0.3333333333f) ;
                width = (int) (1.75f* height);
            } else {
                width = (int) (dm.widthPixels * 0.3888889f);
                height = (int) (width/1.75f);
            }
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
            // For example, portrait at 1000x1800 has a ratio of 0.56, under 1.75, so width =
            // (int)(1000*0.5833333333) = 583 and height = (int)(583/1.75) = 333. Landscape at
            // 2400x1080 has a ratio of at least 1.75, so height = (int)(1080*0.3333333333) = 360
            // and width = 630.
            if (((float)dm.widthPixels / dm.heightPixels) >= 1.75f) {
                height = (int) (dm.heightPixels * 0.2222222222f) ;
                width = (int) (1.75f * height);
            } else {
                width = (int) (dm.widthPixels *0.5833333333f);
                height = (int) (width/1.75f);
            }
        }
        ((MainDialogFragment) getParentFragment()).getDialog().getWindow().setLayout(width, height);
    }


    /**
     * Scales the view from zero to full size about its centre, with the 500 ms duration applied
     * through the AnimationSet.
     */
    public void ScaleInAnimation(View view) {
        ScaleAnimation mAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        mAnimation.setInterpolator(new AccelerateInterpolator());
        AnimationSet mAnimationSet = new AnimationSet(true);
        mAnimationSet.addAnimation(mAnimation);
        mAnimationSet.setDuration(500);
        view.startAnimation(mAnimationSet);
    }

}
