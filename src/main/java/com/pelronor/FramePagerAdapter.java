/*
 * Serves a list of native pages to a view pager by returning each page's fragment, and can remove
 * all those fragments from the manager at once.
 */
package com.pelronor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.pelronor.hybird.md.engine.window.IFrameGroupNativePage;

import java.util.List;

public class FramePagerAdapter extends FragmentStatePagerAdapter {

    public List<IFrameGroupNativePage> pages;
    public FragmentManager fragmentManager;
    public FragmentTransaction transaction;

    public FramePagerAdapter(FragmentManager fm, List<IFrameGroupNativePage> pages) {
        super(fm);
        this.fragmentManager = fm;
        this.pages = pages;
    }

    //删除所有页面中的fragment
    public void removePages() {
        // The transaction is created on the first call, kept in a field and committed
        // synchronously; null pages are skipped.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        for (int i = 0; i < this.pages.size(); i++) {
            IFrameGroupNativePage page = pages.get(i);
            if(page != null)
                transaction.remove(page.getFragment());
        }
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    public int getCount() {
        // A null page list is treated as empty.
        return pages == null ? 0 : pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position).getFragment();
    }

    /**
     * Builds the tag from the view id and item id: viewId 7 and id 2 give "android:switcher:7:2".
     */
    public static String makeFragmentTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;

    }
}
