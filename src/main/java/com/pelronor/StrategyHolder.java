package com.pelronor;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Turns a value of type F (an answer's body) into a T.
 */
public interface StrategyHolder<F, T> {

    T convert(F value) throws IOException;

    /**
     * Makes the converter for a class of results.
     */
    interface Strategy {
        <T> StrategyHolder<ResponseBody, T> converterFor(Class<T> type);
    }
}
