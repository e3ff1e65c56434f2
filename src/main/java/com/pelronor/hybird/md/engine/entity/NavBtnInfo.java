/*
 * Describes one navigation bar button (kind, image type, label, image path, model type) and makes
 * it Parcelable so NavigationBar can carry it as a nested value. Fields start with defaults such
 * as "img", "back" and "close", and the Parcel constructor puts the same defaults back for any
 * field MDTextUtil.isEmpty reports as empty, so a button rebuilt from a parcel looks like a fresh
 * one for every field that was left blank.
 */
package com.pelronor.hybird.md.engine.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelronor.hybird.md.engine.util.MDTextUtil;

public class NavBtnInfo implements Parcelable {
    public String type = "img";
    public String imgType = "back";
    public String text = "返回";
    public String imgPath = "";
    public String modelType = "close";
    public NavBtnInfo() {
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getImgType() {
        return imgType;
    }

    public String getModelType() {
        return modelType;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setImgType(String imgType) {
        this.imgType = imgType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "NavBtnInfo{" +
                "type='" + type + '\'' +
                ", imgType='" + imgType + '\'' +
                ", text='" + text + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in NavBtnInfo(Parcel): type, imgType, text,
        // imgPath, modelType; swapping two lines here or there mixes up the fields.
        dest.writeString(this.type);
        dest.writeString(this.imgType);
        dest.writeString(this.text);
        dest.writeString(this.imgPath);
        dest.writeString(this.modelType);
    }

    /**
     * readString overwrites the field initializers, so the defaults have to be restored explicitly
     * after reading.
     */
    public NavBtnInfo(Parcel in) {
        this.type = in.readString();
        this.imgType = in.readString();
        this.text = in.readString();
        this.imgPath = in.readString();
        this.modelType = in.readString();
        if (MDTextUtil.isEmpty(this.type)) {
            this.type = "img";
        }
        if (MDTextUtil.isEmpty(this.imgType)) {
            this.imgType = "back";
        }
        if (MDTextUtil.isEmpty(this.text)) {
            this.text = "返回";
        }
        // The replacement value is "" itself, so this only changes imgPath when isEmpty also
        // counts a non-"" value, such as null, as empty.
        if (MDTextUtil.isEmpty(this.imgPath)) {
            this.imgPath = "";
        }

        if (MDTextUtil.isEmpty(this.modelType)) {
            this.modelType = "close";
        }
    }

    /**
     * Used when NavigationBar calls readParcelable for its three buttons.
     */
    public static final Creator<NavBtnInfo> CREATOR = new Creator<NavBtnInfo>() {
        @Override
        public NavBtnInfo createFromParcel(Parcel source) {
            return new NavBtnInfo(source);
        }

        @Override
        public NavBtnInfo[] newArray(int size) {
            return new NavBtnInfo[size];
        }
    };

}
