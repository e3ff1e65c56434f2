package com.pelronor;

import java.io.File;

public interface DownloadCallback{
    /**
     * 开始下载
     */
    void onStart();


    /**
     * 完成下载
     *
     * @param file 下载好的文件
     */
    void onSuccess(File file);


    /**
     * 下载失败
     *
     * @param th
     */
    void onError(Throwable th);
}
