package com.pelronor;

import java.util.concurrent.Executor;

/**
 * The executors of the request engine: getExecutor runs on the main thread (results and
 * listeners), getNetworkExecutor runs requests that bring no executor of their own.
 */
public interface Store {
    Executor getExecutor();

    Executor getNetworkExecutor();
}
