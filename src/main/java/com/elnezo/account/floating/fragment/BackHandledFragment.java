package com.elnezo.account.floating.fragment;

import android.os.Bundle;

import com.elnezo.account.BaseFragment;

/**
 * Base fragment that registers itself with the hosting activity, which must implement
 * {@link BackHandledInterface}.
 */
public class BackHandledFragment extends BaseFragment {
    protected BackHandledInterface mBackHandledInterface;

    /**
     * Initialize the fragment and attach the hosting activity as its BackHandledInterface.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails fast at creation, so onStart never calls into a host that cannot take the
        // registration.
        if (!(getActivity() instanceof BackHandledInterface)) {
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        } else {
            this.mBackHandledInterface = (BackHandledInterface) getActivity();
        }
    }

    /**
     * Runs on every start; only the shown fragment registers, since a restart starts hidden ones too.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Mark this fragment as the selected Fragment.
        if (!isHidden()) {
            mBackHandledInterface.setSelectedFragment(this);
        }
    }

    public interface BackHandledInterface {
        public abstract void setSelectedFragment(BackHandledFragment selectedFragment);
    }
}
