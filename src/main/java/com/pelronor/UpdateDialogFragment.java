/*
 * Dialog offering a resource-package update described by a MicResource passed in the arguments.
 * onViewCreated binds the views first, then onActivityCreated reads the arguments, applies the
 * theme and sets button visibility. Update mode 1 is handled as forced: there is no cancel or
 * close, an exit button finishes every activity, and back goes to the home screen. Confirm starts
 * MicroApplication's main-package download. Its callback posts to the UI thread either a success
 * toast followed by an app restart, or a failure toast that restores the buttons. Progress events
 * swap the buttons for the progress bar.
 */
package com.pelronor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.lzy.okgo.model.Progress;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.update_app.view.NumberProgressBar;
import com.pelronor.mdmodule.R;
import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.MicResource;

public class UpdateDialogFragment extends DialogFragment implements View.OnClickListener {

    public TextView updateInfoView;
    public TextView titleView;
    public UpdateInfo updateInfo;
    public MicResource micResource;
    public Button confirmButton;
    public Button cancelButton;
    public Button exitButton;
    public NumberProgressBar progressBar;
    public ImageView closeIcon;
    public LinearLayout closeContainer;
    /**
     * Set by initData when update mode is 1, and read by the back-key listener installed in
     * onStart.
     */
    public boolean forceExit;
    public ImageView topImage;
    public TextView ignoreView;
    /**
     * Used when the arguments carry no theme_color.
     */
    public int defaultThemeColor = 0xffe94339;
    /**
     * Used when the arguments carry no top_resId.
     */
    public int defaultTopResId = R.mipmap.lib_update_app_top_bg;

    /**
     * The arguments must carry a serialized MicResource under "micResource", because initData
     * reads it without checking. createInstance below builds the fragment in exactly the same way.
     */
    public static UpdateDialogFragment newInstance( Bundle bundle){
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        if( bundle!=null)
            fragment.setArguments(bundle);

        return fragment;
    }

    public static UpdateDialogFragment createInstance( Bundle bundle){
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        if( bundle!=null)
            fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Must run before initData, which reads every field set here. The title text set here replaces
     * the layout's own.
     */
    public void bindViews(View view) {
        updateInfoView = view.findViewById(R.id.tv_update_info);
        titleView = view.findViewById(R.id.tv_title);
        titleView.setText("检测到资源更新");

        confirmButton = view.findViewById(R.id.btn_ok);
        cancelButton = view.findViewById(R.id.btn_cancel);
        exitButton = view.findViewById(R.id.btn_exit);
        progressBar = view.findViewById(R.id.npb);
        closeIcon = view.findViewById(R.id.iv_close);
        closeContainer = view.findViewById(R.id.ll_close);
        topImage = view.findViewById(R.id.iv_top);
        ignoreView = view.findViewById(R.id.tv_ignore);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // onActivityCreated follows onViewCreated in the fragment lifecycle, so the views are
        // already bound when initData uses them.
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close) {
            dismiss();
        } else if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_exit) {
            // The exit button closes the whole app by finishing every activity on the
            // application's stack.
            MDApplication.getInstance().getStack().finishAllActivities();
        } else if (id == R.id.btn_ok) {
            MicroApplication.DownloadCallback callback = new MicroApplication.DownloadCallback() {
                @Override
                public void onUpdateRes(int code,String msg, int updateMode, String resourcePath, String resourceName) {
                    // Code 0 means success. In both outcomes, the toast and view changes are
                    // posted to the UI thread with runOnUiThread.
                    if (code==0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "更新成功，即将重启应用", Toast.LENGTH_SHORT).show();
                                // A Handler with no looper argument binds to the current thread's
                                // looper, here the UI thread. The restart therefore runs about
                                // 1000 ms after the toast.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCallbackParams.restartApp(getContext());
                                    }
                                },1000);

                            }
                        });
                    }else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "更新失败", Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.GONE);
                                // On failure, forced mode offers only retry and exit, while
                                // optional mode restores retry, cancel and close.
                                if (micResource.getUpdateMode() == 1) {
                                    cancelButton.setVisibility(View.GONE);
                                    closeContainer.setVisibility(View.GONE);
                                    confirmButton.setVisibility(View.VISIBLE);
                                    exitButton.setVisibility(View.VISIBLE);
                                } else {
                                    exitButton.setVisibility(View.GONE);
                                    confirmButton.setVisibility(View.VISIBLE);
                                    closeContainer.setVisibility(View.VISIBLE);
                                    cancelButton.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onUpdating(int phase, @Nullable Object object, int updateMode) {
                    // Only LOADING phases that carry a Progress object update the bar. The first
                    // such event hides all three buttons and shows the bar.
                    if (phase == Progress.LOADING && object instanceof Progress){
                        if (progressBar.getVisibility()!= View.VISIBLE){
                            progressBar.setVisibility(View.VISIBLE);
                            confirmButton.setVisibility(View.GONE);
                            cancelButton.setVisibility(View.GONE);
                            exitButton.setVisibility(View.GONE);
                        }

                        Progress progress = (Progress) object;

                        // Rounded percentage: 1,234 of 5,000 bytes gives 24.68, which becomes 25.
                        progressBar.setProgress((int) Math.round(progress.currentSize*1.0/progress.totalSize*100));
                        progressBar.setMax(100);
                    }
                }

            };

            // Downloads the resource read in initData and reports back through the callback above.
            MicroApplication.getInstance(getActivity().getApplication()).startDownloadMainPackage(micResource,callback);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops the window title and applies the UpdateAppDialog style.
        setStyle(DialogFragment.STYLE_NO_TITLE,R.style.UpdateAppDialog);

    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lib_update_app_dialog, container );
    }

    @Override
    public void onStart() {
        super.onStart();

        // Outside touches never close the dialog. What back does depends on forceExit.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // forced update: back key sends the user to the home screen instead of closing the dialog
                    if (forceExit) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        return true;
                    }
                    // In optional mode, returning false lets the dialog handle back normally and
                    // close.
                    return false;
                }
                return false;

            }
        });

        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams params = window.getAttributes();

        // Fixes the height at 80% of the screen height, e.g. a 2,000 px screen gives 1,600 px. The
        // width is left as it was.
        params.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels*0.8f);

        window.setAttributes(params);
    }

    @Override
    public void onViewCreated(View view,  @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    public void initData() {
        // Update mode 1 is the forced mode throughout this class.
        micResource = (MicResource) getArguments().getSerializable("micResource");

        if (micResource.getUpdateMode() == 1){
            forceExit = true;
        }


        applyThemeFromArgs();

        // The ignore option is always hidden here, whatever the mode.
        ignoreView.setVisibility(View.GONE);
        updateInfoView.setText(micResource.getContent());
        // Forced mode hides cancel and the close area, and optional mode hides exit. The progress
        // bar keeps its layout visibility until download progress arrives.
        if(micResource.getUpdateMode() == 1){
            cancelButton.setVisibility(View.GONE);
            closeContainer.setVisibility(View.GONE);
        }else {
            exitButton.setVisibility(View.GONE);
        }

        // Only closeIcon gets a listener, so taps elsewhere in closeContainer do nothing.
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        closeIcon.setOnClickListener(this);

    }

    public final void applyThemeFromArgs() {
        int themeColor;
        int topResId;

        // -1 marks a missing value, so a color argument that is itself -1 also falls back to the
        // default.
        themeColor = getArguments().getInt("theme_color",-1);
        topResId =  getArguments().getInt("top_resId",-1);


        // Each value falls back on its own, e.g. only top_resId given yields the default color
        // with that image.
        if (-1==topResId){
            if(-1==themeColor){
                applyTheme(defaultThemeColor,defaultTopResId);
            }else {
                applyTheme(themeColor,defaultTopResId);
            }
        }else {
            if(-1==themeColor){
                applyTheme(defaultThemeColor,topResId);
            }else {
                applyTheme(themeColor,topResId);
            }
        }
    }

    /**
     * All three buttons get a state drawable built from 4 dp converted to pixels and the color.
     * Their text is black on colors ColorUtils.isLightColor reports as light, and white otherwise.
     */
    public final void applyTheme(@ColorInt int color,int topResId){

        topImage.setImageResource(topResId);
        confirmButton.setBackgroundDrawable(DrawableStyles.buildStateDrawableWithColor(DensityUtils.dp2px(4,getActivity()),color));
        cancelButton.setBackgroundDrawable(DrawableStyles.buildStateDrawableWithColor(DensityUtils.dp2px(4,getActivity()),color));
        exitButton.setBackgroundDrawable(DrawableStyles.buildStateDrawableWithColor(DensityUtils.dp2px(4,getActivity()),color));
        progressBar.setProgressTextColor(color);
        progressBar.setReachedBarColor(color);
        confirmButton.setTextColor(ColorUtils.isLightColor(color)?Color.BLACK:Color.WHITE);
        cancelButton.setTextColor(ColorUtils.isLightColor(color)?Color.BLACK:Color.WHITE);
        exitButton.setTextColor(ColorUtils.isLightColor(color)?Color.BLACK:Color.WHITE);
    }
}
