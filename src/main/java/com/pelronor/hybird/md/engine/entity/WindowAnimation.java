/*
 * Animation settings for opening a window (type, subtype, duration, style), carried as a
 * Parcelable inside WindowParam. Unlike NavBtnInfo and NavigationBar, its Parcel constructor fills
 * in no defaults, so each field comes back exactly as it was written, including null strings.
 */
package com.pelronor.hybird.md.engine.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * animation参数
 */
public class WindowAnimation implements Parcelable {

    private String type;
    private String subType;
    private long duration;
    private int animationStyle;

    /**
     * Unset fields stay null or 0; an unset subType reads as "".
     */
    public WindowAnimation() {
    }

    public int getAnimationStyle() {
        return animationStyle;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Null is turned into "" only here; toString and writeToParcel still use the raw field.
     */
    public String getSubType() {
        return subType == null ? "" : subType;
    }

    public String getType() {
        return type;
    }

    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "WindowAnimation [type=" + type + ", subType=" + subType + ", duration=" + duration + ", animationStyle="
                + animationStyle + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order and types must match WindowAnimation(Parcel): string, string, long, int; reading
        // duration with a different type would shift every later value.
        dest.writeString(this.type);
        dest.writeString(this.subType);
        dest.writeLong(this.duration);
        dest.writeInt(this.animationStyle);
    }

    public WindowAnimation(Parcel in) {
        this.type = in.readString();
        this.subType = in.readString();
        this.duration = in.readLong();
        this.animationStyle = in.readInt();
    }

    /**
     * Used when WindowParam reads its animation with readParcelable.
     */
    public static final Parcelable.Creator<WindowAnimation> CREATOR = new Creator<WindowAnimation>() {
        @Override
        public WindowAnimation[] newArray(int size) {
            return new WindowAnimation[size];
        }

        @Override
        public WindowAnimation createFromParcel(Parcel source) {
            return new WindowAnimation(source);
        }
    };
}
