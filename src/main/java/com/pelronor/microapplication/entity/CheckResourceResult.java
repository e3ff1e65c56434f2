/*
 * Carries the outcome of checking one resource: a status code from the class constants, an error
 * message, the resource path and number, and, optionally, the file MD5.
 */
package com.pelronor.microapplication.entity;

public class CheckResourceResult {


    public final static int CHECKRESOURCESUCCESS = 0;

    public final static int CHECKRESOURCEFAIL = -1;


    /**
     * ROMETEWIDGET and ROMETEURL reuse the values 0 and 1. No field in this class stores them, so
     * a caller tells them apart from the result codes only by where it uses them.
     */
    public final static int ROMETEWIDGET = 0;

    public final static int ROMETEURL = 1;



    private int result;//0为正常-1为失败
    private String errorMsg;//错误信息
    private String resourcePath;//资源路径
    private String resourceNum;
    /**
     * fileMD5 is set only by the five-argument constructor. There is no setter for it, and
     * toString leaves it out.
     */
    private String fileMD5;

    /**
     * Leaves result at the int default 0, which equals CHECKRESOURCESUCCESS, so a result that was
     * never set reads as success.
     */
    public CheckResourceResult() {
    }

    public CheckResourceResult(int result, String errorMsg, String resourcePath, String resourceNum) {
        this.result = result;
        this.errorMsg = errorMsg;
        this.resourcePath = resourcePath;
        this.resourceNum = resourceNum;
    }

    public CheckResourceResult(int result, String errorMsg, String resourcePath, String resourceNum, String fileMD5) {
        this.result = result;
        this.errorMsg = errorMsg;
        this.resourcePath = resourcePath;
        this.resourceNum = resourceNum;
        this.fileMD5 = fileMD5;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourceNum() {
        return resourceNum;
    }

    public void setResourceNum(String resourceNum) {
        this.resourceNum = resourceNum;
    }

    @Override
    public String toString() {
        return "CheckResourceResult{" +
                "result=" + result +
                ", errorMsg='" + errorMsg + '\'' +
                ", resourcePath='" + resourcePath + '\'' +
                ", resourceNum='" + resourceNum + '\'' +
                '}';
    }
}
