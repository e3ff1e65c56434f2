package com.pelronor;

/**
 * 空的接口类
 */
public interface Marker {
}
