package com.pelronor.hybird.md.engine.window;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * A fragment in an MDActivity, which it holds from onAttach.
 */
public class BaseFragment extends Fragment {
    protected MDActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MDActivity) {
            mActivity = (MDActivity) context;
        }
    }
}
