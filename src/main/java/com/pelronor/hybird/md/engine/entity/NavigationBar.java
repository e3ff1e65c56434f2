/*
 * Navigation bar settings for a window: title, text color, background and three optional buttons,
 * made Parcelable so they travel inside WindowParam. The background default comes from app config:
 * both constructors load ConfigInfo through MDConfigLoad when MDApplication has a context and take
 * appSetting.statusBarColor if it is non-empty, otherwise "#03a9f4". Buttons are written and read
 * as nested Parcelables in a fixed order.
 */
package com.pelronor.hybird.md.engine.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

public class NavigationBar implements Parcelable {
    public String title;
    public String textColor = "#FFFFFF";
    public String background = "#03a9f4";
    public NavBtnInfo leftBtn;
    public NavBtnInfo rightBtn;
    public NavBtnInfo closeBtn;

    /**
     * Field initializers have already set background to "#03a9f4", so it changes only for a
     * non-empty statusBarColor; with no context the blue default stays.
     */
    public NavigationBar() {
        if (MDApplication.getContext() != null) {
            // Config is loaded again on each construction rather than cached in this class.
            ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(MDApplication.getContext());
            if (configInfo != null && configInfo.appSetting != null && !TextUtils.isEmpty(configInfo.appSetting.statusBarColor)) {
                background = configInfo.appSetting.statusBarColor;
            }
        }
    }

    public String getBackground() {
        return background;
    }

    public NavBtnInfo getCloseBtn() {
        return closeBtn;
    }

    public NavBtnInfo getLeftBtn() {
        return leftBtn;
    }

    public NavBtnInfo getRightBtn() {
        return rightBtn;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTitle() {
        return title;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setCloseBtn(NavBtnInfo closeBtn) {
        this.closeBtn = closeBtn;
    }

    public void setLeftBtn(NavBtnInfo leftBtn) {
        this.leftBtn = leftBtn;
    }

    public void setRightBtn(NavBtnInfo rightBtn) {
        this.rightBtn = rightBtn;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "NavigationBar{" +
                "title='" + title + '\'' +
                ", textColor='" + textColor + '\'' +
                ", background='" + background + '\'' +
                ", leftBtn=" + leftBtn +
                ", rightBtn=" + rightBtn +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.textColor);
        dest.writeString(this.background);
        // writeParcelable accepts a null button and readParcelable returns null for it, so buttons
        // left unset survive the round trip as null.
        dest.writeParcelable(this.leftBtn, flags);
        dest.writeParcelable(this.rightBtn, flags);
        dest.writeParcelable(this.closeBtn, flags);
    }

    /**
     * readString overwrites the initializers, so textColor and background need the fallbacks
     * below.
     */
    public NavigationBar(Parcel in) {
        this.title = in.readString();
        this.textColor = in.readString();
        this.background = in.readString();
        // NavBtnInfo's class loader lets readParcelable find its CREATOR.
        this.leftBtn = in.readParcelable(NavBtnInfo.class.getClassLoader());
        this.rightBtn = in.readParcelable(NavBtnInfo.class.getClassLoader());
        this.closeBtn = in.readParcelable(NavBtnInfo.class.getClassLoader());

        if (MDTextUtil.isEmpty(this.textColor)) {
            this.textColor = "#FFFFFF";
        }

        // Unlike textColor, an empty background is filled only when MDApplication has a context;
        // with no context it keeps the value read, empty or not.
        if (MDTextUtil.isEmpty(this.background)) {
            if (MDApplication.getContext() != null) {
                ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(MDApplication.getContext());
                if (configInfo != null && configInfo.appSetting != null && !TextUtils.isEmpty(configInfo.appSetting.statusBarColor)) {
                    this.background = configInfo.appSetting.statusBarColor;
                } else {
                    this.background = "#03a9f4";
                }
            }
        }
    }

    public static final Creator<NavigationBar> CREATOR = new Creator<NavigationBar>() {
        @Override
        public NavigationBar createFromParcel(Parcel source) {
            return new NavigationBar(source);
        }

        @Override
        public NavigationBar[] newArray(int size) {
            return new NavigationBar[size];
        }
    };
}
