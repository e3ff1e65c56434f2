/*
 * Debug logging that sends a message to a console logger chosen by target type and, when enabled,
 * appends it as a timestamped line to a per-day text file. Both switches are read from the
 * application instance once, when the class is first loaded. Crash-level messages go to a "crash"
 * directory and all others to a "log" directory, each resolved by getLogDir under external app
 * storage or internal storage. deleteOldLog builds a file name for the day given by dayOffset and
 * removes that file from the external storage root.
 */
package com.pelronor;

import android.content.Context;
import android.os.Environment;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogUtil {


    public Context context;
    public static final String TAG = "MDLIFE_Debuger" ;


    public static final int  TERMINAL=  0; //维 终端/DebugLog
    public static final int  LOGCAT=  1; //维 Logcat/内置Log
    public static final int  MONITORCENTER=  2; //维 监控中心

    //优先级别
    public static final int LEVEL_VERBOSE= 0;
    public static final int LEVEL_DEBUG= 1;
    public static final int LEVEL_INFO= 2;
    public static final int LEVEL_CRASH= 3;

    /**
     * Evaluated at class initialisation, so MDApplication.getInstance() must already be available
     * when LogUtil is first used. Later changes to the application's debug flag are not seen
     * unless this field is reassigned.
     */
    public static Boolean debugEnabled = MDApplication.getInstance().isShowDebug();
    public static Boolean logToFile = MDApplication.getInstance().isShowDebug();       //是否写入文件
    /**
     * Overwritten by writeToFile with the directory of the last written type.
     */
    public static String logDir = Environment.getExternalStorageDirectory() + "/MDLIFE/log";

    public static int dayOffset = 0; //删除的历史日志，0表示当日，1表示前一日
    public static String logFileName = "Log.txt";
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


    /**
     *
     * @param file_name 文件名,不用填
     * @param type  写到哪里？参照宏定义TERMINAL，LOGCAT，MONITORCENTER
     * @param content 要写的内容
     * @param level 写的东西的等级VERBOSE\DEBUG\INFO\CRASH
     */
    public static void log(String file_name, int type,String content, int level){
        // While debugging is off, nothing is printed or written, whatever the level.
        if (debugEnabled == false){
            return;
        }

        // TERMINAL and MONITORCENTER both go to DebugLog. Any other type value prints nothing, but
        // the message is still written to file below.
        switch (type) {
            case TERMINAL:
                DebugLog.log(level,file_name, content);
                break;
            case LOGCAT:
                MDLog.logByLevel(level,file_name, content);
                break;
            case MONITORCENTER:
                DebugLog.log(level,file_name, content);
                break;
        }
        if (logToFile == false) {
            return;
        }
        // Level 3 messages go to the crash directory and the rest to the log directory. The level
        // is written as its number, e.g. "3".
        if(level==LEVEL_CRASH){
            writeToFile(String.valueOf(level),file_name,content,"crash");
        }
        else{
            writeToFile(String.valueOf(level),file_name,content,"log");
        }

    }


    //获取要删除的历史日志日期
    public static Date getCleanupDate() {

        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Calendar is lenient by default, so going below day 1 rolls into the previous month: the
        // 1st with dayOffset 1 gives the last day of the prior month.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - dayOffset);
        return (calendar.getTime());
    }

    public static void writeToFile(String level, String module, String content, String type) {
        Date now = new Date();
        String logDate = dateFormat.format(now);

        //生成要写入的信息,内容格式：[时间]    [级别]    [模块]    [内容]
        String s = dateTimeFormat.format(now) + "    " + level + "    " + module + "    " +content ;

        final File root = Environment.getExternalStorageDirectory();
        logDir = getLogDir(MDApplication.getContext(),type);
        File file = new File(logDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        // One file per day inside the type directory, named by the date pattern followed by
        // logFileName, e.g. yyyy-MM-ddLog.txt.
        File logFile = new File(file.toString(), logDate + logFileName);
        //写日志记录
        if(!logFile.exists()){
            try {
                logFile.createNewFile();
            }catch (Exception e){

            }
        }

        try {
            // Opened in append mode so each call adds one line to the day's file. The
            // BufferedWriter is closed before the FileWriter it wraps, which flushes the line
            // first.
            FileWriter fileWriter = new FileWriter(logFile, true);
            BufferedWriter bufwrite = new BufferedWriter(fileWriter);
            bufwrite.write(s);
            bufwrite.newLine();
            bufwrite.close();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getLogDir(Context context,String type) {



        String path = "";
        //判断外部存储是否可用
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Uses the app-specific external files directory named by type, e.g. one ending in
            // files/crash. Otherwise it falls back to a type subdirectory of internal files.
            // Either way the directory is created if absent.
            File externalFilesDir = context.getExternalFilesDir(type);
            path = externalFilesDir.getAbsolutePath();
        } else {

            path = context.getFilesDir() + File.separator + type;
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }


    public static void deleteOldLog() {
        String logDay = dateFormat.format(getCleanupDate());
        File root = Environment.getExternalStorageDirectory();
        // The file name follows the same date-plus-logFileName pattern that writeToFile uses.
        File logFile = new File(root, logDay + logFileName);
        //删除旧日志文件（删除前检查）
        if(logFile.exists()){
            logFile.delete();
        }
    }


}
