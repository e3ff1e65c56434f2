package com.pelronor.hybird.md.engine.entity;

/**
 * Options of toast: the text, how long it stays in milliseconds, and "top", "middle" or "bottom".
 */
public class UIToastParam {
    public String msg;
    public int duration = 2000;
    public String location = "bottom";
}
