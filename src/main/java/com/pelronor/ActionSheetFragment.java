/*
 * Shows a bottom action sheet that is built entirely in code and laid over the host activity's
 * window. newInstance stores the texts in the arguments and the context in a static field, and
 * show adds the fragment in a posted transaction. onCreateView then builds the overlay, attaches
 * it to the decor view and slides the sheet up. The red and cancel buttons call their listener
 * where one is set and then dismiss, which posts the fragment's removal; onDestroyView slides the
 * sheet down and detaches the overlay half a second later. The canShow flag pairs show with
 * dismiss, and Builder bundles newInstance and show into one call.
 */
package com.pelronor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * IOS 风格的 ActionSheet
 * 所有参数必须在{@link Builder#show()} 之前设置
 * 使用 Builder 创建实例
 */

public class ActionSheetFragment extends Fragment {
    /**
     * The sliding column of buttons; buildSheet creates it, and animateIn and animateOut use its
     * measured height as the slide distance.
     */
    public LinearLayout sheet;
    public ItemClickListener itemListener;
    public DestructiveListener destructiveListener;
    public CancelListener cancelListener;
    /**
     * decorView is the host window's root view, which receives the overlay and whose height is
     * compared with the screen height while animating.
     */
    public View decorView, backgroundView;
    /**
     * Full-window layer behind the sheet; tapping any part of it not covered by a clickable child
     * dismisses the sheet.
     */
    public LinearLayout overlay;
    /**
     * Static, so it is shared by every instance; the latest newInstance call decides which context
     * all later views are created with.
     */
    public static Context appContext;

    /**
     * Bound to the looper of the thread that constructs the fragment; show posts its transaction
     * through it.
     */
    public Handler handler = new Handler();
    /**
     * True while the sheet is not shown; show sets it false and dismiss sets it true, and each
     * returns early on the other value, so repeated calls of either do nothing.
     */
    public boolean canShow = true;

    /**
     * A null title, cancel or destructive text, or a null item list, makes buildSheet leave that
     * section out.
     */
    public static ActionSheetFragment newInstance(Context context, String title, String cancelItem, String destructiveItem, ArrayList<String> buttons) {
        ActionSheetFragment actionSheetFragment = new ActionSheetFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("destructiveTitle", destructiveItem);
        bundle.putString("cancelTitle", cancelItem);
        bundle.putStringArrayList("items", buttons);
        bundle.putInt("type", 1);
        appContext = context;
        actionSheetFragment.setArguments(bundle);
        return actionSheetFragment;
    }

    /**
     * Both screen helpers read the default display's metrics in pixels; the animations compare
     * this height with the decor view's height.
     */
    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks the platform dimension up by name and returns 0 when the resource id is not found.
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * 获取底部虚拟按键栏的高度
     *
     * @return
     */
    public static int getNavigationBarHeight(Context context) {
        // Nonzero only when the platform dimension exists and hasNavigationBar also reports a bar.
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        //获取NavigationBar的高度
        return resourceId > 0 && hasNavigationBar(context) ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 是否存在虚拟按键/导航栏
     *
     * @return true 存在
     */
    public static boolean hasNavigationBar(Context context) {
        // Starts from the platform boolean config, then lets the system property override it: "1"
        // gives false, "0" gives true, and any other value keeps the config result.
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // SystemProperties is not public API, so it is reached by reflection; get is static,
            // so the receiver passed to invoke is ignored, and any failure is printed and leaves
            // the config result in place.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");

            if ("1".equals(navBarOverride)) { // no navigation bar
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNavigationBar;
    }

    public final void animateIn() {
        // Posted so that it runs after layout, when the sheet's and decor view's measured heights
        // are real rather than 0.
        sheet.post(new Runnable() {
            @Override
            public void run() {
                final int cancelPanelHeight = sheet.getMeasuredHeight();
                final int panelHeight = decorView.getMeasuredHeight();
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                valueAnimator.setDuration(300);
                valueAnimator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // The sheet was built INVISIBLE so it could be measured; it turns visible
                        // only once the slide begins.
                        sheet.setVisibility(View.VISIBLE);
                    }
                });
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ArgbEvaluator argbEvaluator = new ArgbEvaluator();

                        // With a navigation bar height of 120 and a sheet of 300, the first branch
                        // moves from (300+120)·1−120 = 300 down to −120, leaving the sheet lifted
                        // by the bar height; the second branch moves from 300 to 0.
                        if (getNavigationBarHeight(sheet.getContext()) > 0 && decorView.getMeasuredHeight() != getScreenHeight(sheet.getContext())) {
                            sheet.setTranslationY((cancelPanelHeight + getNavigationBarHeight(sheet.getContext())) * (1 - animation.getAnimatedFraction()) - getNavigationBarHeight(sheet.getContext()));
                        } else {
                            animation.getAnimatedFraction();
                            sheet.setTranslationY(cancelPanelHeight * (1 - animation.getAnimatedFraction()));
                        }
                    }
                });
                valueAnimator.start();
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the soft keyboard first so it does not stay over the sheet.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
        overlay = new LinearLayout(appContext);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(layoutParams);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.BOTTOM);
        overlay.setBackgroundColor(Color.parseColor("#e0000000"));

        // Sets the background drawable's alpha to 100 of 255, overriding the alpha given in the
        // color string.
        overlay.getBackground().setAlpha(100);

        buildSheet(overlay);
        // The overlay is added to the window's decor view rather than to a fragment container, so
        // it covers the whole window whatever container the fragment was added to.
        decorView = getActivity().getWindow().getDecorView();
        ((ViewGroup) decorView).addView(overlay);

        animateIn();

        // The sheet is not part of the view returned here; it lives only in the decor view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Slides the sheet out over 300 ms, and the overlay is removed after 500 ms so that the
        // slide can finish first.
        animateOut();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup)decorView).removeView(overlay);
            }
        },500);
    }

    /**
     * Mirrors animateIn: with the same 300 and 120 figures, the first branch goes from −120 to 300
     * and the second from 0 to 300.
     */
    public final void animateOut() {
        sheet.post(new Runnable() {
            @Override
            public void run() {

                final int cancelPanelHeight = sheet.getMeasuredHeight();
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                valueAnimator.setDuration(300);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ArgbEvaluator argbEvaluator = new ArgbEvaluator();
                        if (getNavigationBarHeight(sheet.getContext()) > 0 && decorView.getMeasuredHeight() != getScreenHeight(sheet.getContext())) {
                            sheet.setTranslationY((cancelPanelHeight + getNavigationBarHeight(sheet.getContext())) * (animation.getAnimatedFraction()) - getNavigationBarHeight(sheet.getContext()));
                        } else {
                            sheet.setTranslationY(cancelPanelHeight * (animation.getAnimatedFraction()));
                        }
                    }
                });
                valueAnimator.start();
            }
        });

    }


    /**
     * Builds, from top to bottom: an optional grey title, an optional red button and an optional
     * list, all inside a white content block, then an optional grey gap and cancel button below
     * it, and finally adds the sheet to the given container.
     */
    public final void buildSheet(LinearLayout container) {
        sheet = new LinearLayout(appContext);
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sheet.setLayoutParams(lp);
        // INVISIBLE rather than GONE, so the sheet still takes part in layout and gets a measured
        // height before it is shown.
        sheet.setVisibility(View.INVISIBLE);
        sheet.setGravity(Gravity.BOTTOM);
        sheet.setOrientation(LinearLayout.VERTICAL);
        LinearLayout content = new LinearLayout(appContext);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.setLayoutParams(layoutParams);
        content.setOrientation(LinearLayout.VERTICAL);
        int backgroundColor = Color.parseColor("#ffffffff");
        //设置背景色
        MDResourcesUtil.dipToPixels(10);

        content.setBackgroundColor(backgroundColor);
        // Clicks on the buttons and list rows are handled by those views, so only taps elsewhere
        // on the overlay reach this listener.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });



        String title = getArguments().getString("title");
        if (title != null) {
            TextView titleView = new TextView(appContext);
            ViewGroup.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MDResourcesUtil.dipToPixels(45));
            titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            titleView.setLayoutParams(titleParams);
            titleView.setText(title);
            titleView.setTextColor(Color.parseColor("#999999"));
            titleView.setTextSize(13);
            content.addView(titleView);
        }

        String destructiveItem = getArguments().getString("destructiveTitle");
        int type = getArguments().getInt("type");
        // newInstance always stores type 1; with any other type nothing is built and the sheet is
        // never added to the container.
        if (type == 1) {
            if (destructiveItem != null) {
                TextView destructiveButton = new TextView(appContext);
                ViewGroup.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MDResourcesUtil.dipToPixels(45));
                destructiveButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                destructiveButton.setLayoutParams(buttonParams);
                destructiveButton.setTextSize(16);
                destructiveButton.setTextColor(Color.WHITE);
                destructiveButton.setVisibility(View.VISIBLE);
                destructiveButton.setText(destructiveItem);
                destructiveButton.setVisibility(View.VISIBLE);
                destructiveButton.setBackgroundColor(Color.RED);
                destructiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (destructiveListener != null) {
                            destructiveListener.onDestructive();
                        }
                        dismiss();
                    }
                });
                content.addView(destructiveButton);
            }

            ArrayList<String> normalItems = getArguments().getStringArrayList("items");
            if (normalItems != null) {
                ListView listView = new ListView(appContext);
                ViewGroup.LayoutParams lvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                listView.setLayoutParams(lvParams);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext, android.R.layout.simple_list_item_1, normalItems);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // dismiss is called only inside this check, so tapping a row with no item
                        // listener leaves the sheet open.
                        if (itemListener != null) {
                            itemListener.onItemClick2(position);
                            dismiss();
                        }
                    }
                });
                content.addView(listView);
            }

            // The content block goes in before the gap and the cancel button, which keeps cancel
            // at the bottom edge.
            sheet.addView(content);

            String cancelTitle = getArguments().getString("cancelTitle");
            if (cancelTitle != null) {
                TextView topMarginView = new TextView(appContext);
                ViewGroup.LayoutParams vLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MDResourcesUtil.dipToPixels(10));
                topMarginView.setLayoutParams(vLayoutParams);
                topMarginView.setBackgroundColor(Color.parseColor("#F4F4F4"));
                sheet.addView(topMarginView);

                TextView cancelButton = new TextView(appContext);
                ViewGroup.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MDResourcesUtil.dipToPixels(45));
                cancelButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                cancelButton.setLayoutParams(buttonParams);
                cancelButton.setTextColor(Color.BLACK);
                cancelButton.setTextSize(16);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(cancelTitle);
                cancelButton.setBackgroundColor(Color.WHITE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cancelListener != null) {
                            cancelListener.onCancel();
                        }
                        dismiss();
                    }
                });
                sheet.addView(cancelButton);
            }

            container.addView(sheet);
        }
    }

    public final void show(final FragmentManager manager, final String tag) {
        // Refuses to show when the manager is destroyed or the sheet is already showing.
        if (manager.isDestroyed() || !canShow) {
            return;
        }
        // Cleared before the post, so a second show call made before the runnable runs is
        // rejected.
        canShow = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(ActionSheetFragment.this, tag);
                // Allows the add to be committed even after the activity has saved its state,
                // instead of throwing.
                ft.commitAllowingStateLoss();
            }
        });
    }

    public final void dismiss() {
        if (canShow) {
            return;
        } else {
            canShow = true;
        }
        // Posted on the calling thread's looper, so the removal happens after the current click
        // handling ends; removing the fragment leads to onDestroyView and the slide-out.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getChildFragmentManager().popBackStack();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(ActionSheetFragment.this);
                ft.commitAllowingStateLoss();
            }
        });

    }

    //------------------Builder
    public static Builder builder(FragmentManager manager) {
        return new Builder(manager);
    }

    /**
     * Collects texts, listeners and a tag, then show creates a new fragment each time it is
     * called.
     */
    public static class Builder {
        public String tag = "ActionSheetFragment";
        public Context context;
        public String title;
        public String cancelTitle;
        public String destructiveTitle;
        public ArrayList<String> items;
        public int[] itemIds;
        public ItemClickListener itemListener;
        public DestructiveListener destructiveListener;
        public CancelListener cancelListener;
        public FragmentManager fragmentManager;

        public Builder(FragmentManager manager) {
            fragmentManager = manager;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCancelTitle(String cancelTitle) {
            this.cancelTitle = cancelTitle;
            return this;
        }

        public Builder setDestructiveTitle(String destructiveTitle) {
            this.destructiveTitle = destructiveTitle;
            return this;
        }

        /**
         * The context given here becomes the static context that every view of the sheet is built
         * with, so it should be set before show.
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setButtons(ArrayList<String> items) {
            this.items = items;
            return this;
        }

        public Builder setItemIds(int[] ids) {
            this.itemIds = ids;
            return this;
        }

        public Builder setItemClickListener(ItemClickListener listener) {
            itemListener = listener;
            return this;
        }

        public Builder setDestructiveListener(DestructiveListener listener) {
            this.destructiveListener = listener;
            return this;
        }

        public Builder setCancelListener(CancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * Listeners are set on the fragment before it is added, so they are in place when the
         * clicks are wired up.
         */
        public void show() {
            ActionSheetFragment actionSheetFragment = newInstance(context, title, cancelTitle, destructiveTitle, items);
            actionSheetFragment.setItemClickListener(itemListener);
            actionSheetFragment.setCancelListener(cancelListener);
            actionSheetFragment.setDestructiveListener(destructiveListener);
            actionSheetFragment.show(fragmentManager, tag);
        }
    }

    //------interface
    public interface ItemClickListener {
        /**
         * Receives the zero-based row index within the items list.
         */
        void onItemClick2(int position);
    }

    public interface DestructiveListener {
        void onDestructive();
    }

    public interface CancelListener {
        void onCancel();
    }


    public void setItemClickListener(ItemClickListener listener) {
        this.itemListener = listener;
    }

    public void setDestructiveListener(DestructiveListener listener) {
        this.destructiveListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
    }


    /**
     * Rounds to the nearest pixel: at density 2.75, 10 dip gives 27.5 + 0.5 = 28.
     */
    public static int dipToPx(Context context, float dipValue) {
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }


}
