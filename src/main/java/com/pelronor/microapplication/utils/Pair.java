/*
 * An immutable holder for returning two values at once, such as the zip record search's buffer and
 * offset. Instances come only from of, because the constructor is private.
 */
package com.pelronor.microapplication.utils;

/**
 * Two values returned together.
 */
public final class Pair<A, B> {
    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
