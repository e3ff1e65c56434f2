package com.pelronor.hybird.md.engine.entity;

/**
 * doFrameAnimation's options: the frame called name scales to scale and moves by translation
 * over duration ms, repeatCount more times.
 */
public class FrameAnimation {
    public String name;
    public long duration;
    public int curve;
    public int repeatCount;
    public MDPoint scale;
    public MDPoint translation;
}
