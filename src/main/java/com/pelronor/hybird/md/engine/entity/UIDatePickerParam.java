package com.pelronor.hybird.md.engine.entity;

/**
 * Options of openPicker: type "date", "time" or "date_time", the date shown first
 * ("yyyy-MM-dd HH:mm", "yyyy-MM-dd" or "HH:mm"; now when absent) and the title.
 */
public class UIDatePickerParam {
    public String type = "date";
    public String date;
    public String title;
}
