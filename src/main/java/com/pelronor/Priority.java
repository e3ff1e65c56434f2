package com.pelronor;

/**
 * Order in which queued requests leave the shared network executor: IMMEDIATE first, LOW last.
 */
public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
