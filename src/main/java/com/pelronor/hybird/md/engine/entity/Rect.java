package com.pelronor.hybird.md.engine.entity;

/**
 * Place of a frame or frame group in its window, in the page's css px (read with gson).
 * w or h 0 fills the parent; a margin of 0 falls back to x or y.
 */
public class Rect {
    public int x;
    public int y;
    public int w;
    public int h;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
}
