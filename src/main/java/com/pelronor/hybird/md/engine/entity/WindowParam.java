/*
 * Parameters for opening a window: url, scroll and bounce flags, animation, page params, layout,
 * child frames, navigation bar and more. Only name, url, animation, mdpageParams, realUrl and
 * navigationBar go into a parcel; any other field rebuilt through the Parcel constructor takes its
 * initializer or Java default, for example bounces true, delay 0, frames null, isNativePage false.
 */
package com.pelronor.hybird.md.engine.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * 打开Window 参数
 */
public class WindowParam implements Parcelable {

    public String name;
    public String url;
    public boolean bounces = true;
    public String bgColor;
    public boolean vScrollBarEnabled;
    public boolean hScrollBarEnabled;
    public boolean scaleEnabled;
    public boolean slidBackEnabled = true;
    public WindowAnimation animation;
    public JsonObject pageParam;
    public NativePage mNativePage;
    public String mdpageParams;  // --- App传给html的参数
    public Rect rect;
    public boolean reload;
    public boolean allowEdit;
    public FrameRelation frameRelation;
    /**
     * Child windows are nested WindowParam objects, but they are not written to a parcel.
     */
    public ArrayList<WindowParam> frames;
    public int index;
    public int preload;
    public String background;
    public NavigationBar navigationBar;
    public boolean scroll;
    public boolean scrollEnabled = true;
    public boolean hidden;
    public String realUrl;
    public boolean windowBounces;
    public int delay = 0;
    public Map<String, String> header;
    public MDProgress progress;

    public boolean isNativePage = false;

    public WindowParam() {
    }

    @Override
    public String toString() {
        // This text leaves out realUrl, navigationBar, header, progress, mNativePage,
        // windowBounces and isNativePage.
        return "WindowParam [name=" + name + ", url=" + url + ", bounces=" + bounces + ", bgColor=" + bgColor + ", vScrollBarEnabled=" + vScrollBarEnabled
                + ", hScrollBarEnabled=" + hScrollBarEnabled + ", scaleEnabled=" + scaleEnabled + ", slidBackEnabled=" + slidBackEnabled + ", animation=" + animation
                + ", pageParam=" + pageParam + ", mdpageParams=" + mdpageParams + ", rect=" + rect + ", reload=" + reload + ", allowEdit=" + allowEdit + ", frameRelation="
                + frameRelation + ", frames=" + frames + ", index=" + index + ", preload=" + preload + ", background=" + background + ", scroll="
                + scroll + ", scrollEnabled=" + scrollEnabled + ", hidden=" + hidden + ",delay=" + delay + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeParcelable(this.animation, flags);
        dest.writeString(this.mdpageParams);
        dest.writeString(this.realUrl);
        dest.writeParcelable(this.navigationBar, flags);
    }

    public WindowParam(Parcel in) {
        this.name = in.readString();
        this.url = in.readString();
        // Each nested value is read with its own class loader so readParcelable can find
        // WindowAnimation's and NavigationBar's CREATOR.
        this.animation = in.readParcelable(WindowAnimation.class.getClassLoader());
        this.mdpageParams = in.readString();
        this.realUrl = in.readString();
        this.navigationBar = in.readParcelable(NavigationBar.class.getClassLoader());
    }

    public static final Parcelable.Creator<WindowParam> CREATOR = new Creator<WindowParam>() {
        @Override
        public WindowParam[] newArray(int size) {
            return new WindowParam[size];
        }

        @Override
        public WindowParam createFromParcel(Parcel source) {
            return new WindowParam(source);
        }
    };
}
