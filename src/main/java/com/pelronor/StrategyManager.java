package com.pelronor;

/**
 * Holds the Strategy that makes converters for parsed answers; init drops it.
 */
public class StrategyManager {

    private static volatile StrategyHolder.Strategy strategy;

    public static void init() {
        strategy = null;
    }

    public static void setStrategy(StrategyHolder.Strategy newStrategy) {
        strategy = newStrategy;
    }
}
