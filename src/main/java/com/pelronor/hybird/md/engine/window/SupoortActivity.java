package com.pelronor.hybird.md.engine.window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;

import me.yokeyword.fragmentation.ISupportFragment;

/**
 * Activity side of the window stack: Back goes first to the window in front
 * (ISupportFragment.onBackPressedSupport), and when that does not take it, to
 * onBackPressedSupport.
 */
public abstract class SupoortActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        ISupportFragment top = getTopSupportFragment();
        if (top != null && top.onBackPressedSupport()) {
            return;
        }
        onBackPressedSupport();
    }

    /**
     * Back that no window took: pops the top window, or finishes with the last one.
     */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            finish();
        }
    }

    /**
     * Closes the top window.
     */
    public void pop() {
        getSupportFragmentManager().popBackStack();
    }

    private ISupportFragment getTopSupportFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof ISupportFragment && fragment.isAdded() && !fragment.isHidden()) {
                return (ISupportFragment) fragment;
            }
        }
        return null;
    }
}
