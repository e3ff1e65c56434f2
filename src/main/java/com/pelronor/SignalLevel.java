package com.pelronor;

/**
 * Declared from weakest to strongest with UNKNOWN last, so ordinal order is meaningful only among
 * the first four.
 */
public enum SignalLevel {
    POOR, // 低
    MODERATE, // 中
    GOOD, // 高
    EXCELLENT, // 非常高
    UNKNOWN // 未知
}
