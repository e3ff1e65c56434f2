package com.pelronor.hybird.md.engine.entity;

/**
 * An x/y pair of a frame animation (scale factors or translation pixels).
 */
public class MDPoint {
    public float x;
    public float y;
}
