// Stand-in for the Fragmentation library's ISupportFragment (me.yokeyword.fragmentation, served by no
// reachable registry): exactly the methods MDFragment overrides; the window stack runs on androidx fragments.
package me.yokeyword.fragmentation;

import android.os.Bundle;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public interface ISupportFragment {

    void putNewBundle(Bundle newBundle);

    SupportFragmentDelegate getSupportDelegate();

    ExtraTransaction extraTransaction();

    void onEnterAnimationEnd(Bundle savedInstanceState);

    void setFragmentResult(int resultCode, Bundle bundle);

    void onFragmentResult(int requestCode, int resultCode, Bundle data);

    void onLazyInitView(Bundle savedInstanceState);

    boolean onBackPressedSupport();

    FragmentAnimator onCreateFragmentAnimator();

    void onNewBundle(Bundle args);

    void setFragmentAnimator(FragmentAnimator fragmentAnimator);

    FragmentAnimator getFragmentAnimator();

    void onSupportVisible();

    void onSupportInvisible();

    boolean isSupportVisible();

    void post(Runnable runnable);
}
