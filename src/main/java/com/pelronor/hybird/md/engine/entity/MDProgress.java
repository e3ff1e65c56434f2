package com.pelronor.hybird.md.engine.entity;

/**
 * Loading indicator of a page (WindowParam.progress, read with gson): type "circle" shows a
 * spinner dialog with text while the page loads, "progressbar" a thin bar in color at the top of
 * the page.
 */
public class MDProgress {
    public String type;
    public String text;
    public String color = "#03a9f4";
}
