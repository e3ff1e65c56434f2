/*
 * Fragment showing download progress: it inflates a layout with a ripple background, a circular
 * progress bar, a hidden resume button and a back arrow. The host pushes progress through
 * updateProgress and can reveal the resume button with setResumeListener; both need the view to
 * exist first. The back arrow finishes the activity with a slide animation.
 */
package com.pelronor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pelronor.hybird.md.engine.ui.mob.progressbar.CircleProgressBar;
import com.pelronor.hybird.md.engine.ui.mob.ripple.RippleBackground;
import com.pelronor.mdmodule.R;

public class LoadingFragment extends Fragment {
    public RippleBackground rippleView;
    public CircleProgressBar progressBar;
    public String title;
    /**
     * Read only while the view is being inflated, so setSubContent has to run before onCreateView
     * to take effect.
     */
    public String subContent;
    public Button resumeButton;
    public ImageView backArrow;

    public void setTitle(String title) {
        this.title = title;
    }


    public void setSubContent(String subContent) {
        this.subContent = subContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContent(inflater);
        initialize();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public final void initialize() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public static LoadingFragment newInstance() {
        LoadingFragment instance = new LoadingFragment();
        return instance;
    }

    public final View inflateContent(LayoutInflater inflater) {
        // Inflated without a parent, so the root's layout parameters come from the container this
        // view is later added to.
        View view = inflater.inflate(R.layout.fragment_loading_widget, null);
        rippleView = (RippleBackground) view.findViewById(R.id.content);
        rippleView.startRippleAnimation();
        progressBar = (CircleProgressBar) view.findViewById(R.id.circle_progress);
        progressBar.setProgress(0);
        progressBar.setMainContentSize(84);
        progressBar.setSubContent(subContent);
        progressBar.setSubContentSize(48);
        resumeButton = view.findViewById(R.id.resume_download);
        resumeButton.setVisibility(View.GONE);

        backArrow = view.findViewById(R.id.iv_back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.down_from_out,R.anim.down_from_out);
            }
        });

        return view;
    }

    /**
     * Needs a positive total: 300 of 1200 gives 0.25, shown as 25 and "25%".
     */
    public void updateProgress(long progress, long  total) {
        float main = ((float) progress / total);
        int result = (int) (main * 100);
        progressBar.setProgress(result);
        progressBar.setMainContent(result + "%");
    }

    /**
     * Uses resumeButton, which exists only after onCreateView; a tap calls the listener and then
     * hides the button again.
     */
    public void setResumeListener(ResumeListener listener) {
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResume();
                resumeButton.setVisibility(View.GONE);
            }
        });
        resumeButton.setVisibility(View.VISIBLE);
    }

    public interface ResumeListener{
        void onResume();
    }
}
