/*
 * A single shared instance records microphone audio to an AMR file and reports its length.
 * startRecord creates the recorder and the file path. stopReord then stops the recorder and
 * measures the file with a MediaPlayer, or cancel stops the recorder and deletes the file.
 * isPrepare, mMediaRecorder and mCurrentFilePath carry this state between calls. getVoiceLevel
 * reads the recorder's amplitude while a recording runs, and a single listener learns when
 * recording has started.
 */
package com.pelronor.hybird.md.engine.device;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * 类描述: 音频管理工具类
 */
public class MDAudioManager {

    private static MDAudioManager audioManager;

    private MediaRecorder mMediaRecorder;

    AudioStateListene mListener;

    private String mCurrentFilePath;

    private boolean isPrepare;

    private MDAudioManager() {

    }


    public static MDAudioManager getInstance() {

        // Created lazily, with the null check repeated inside the lock so two threads cannot both
        // construct an instance.
        if (audioManager == null) {
            synchronized (MDAudioManager.class) {
                if (audioManager == null) {
                    audioManager = new MDAudioManager();
                }
            }
        }
        return audioManager;
    }

    /**
     * 设置监听接口
     */
    public void addOnAudioStateListene(AudioStateListene listener) {
        // Only one listener is kept, and a new one replaces the previous one.
        mListener = listener;
    }


    public void removeAudioStateListene(AudioStateListene listener) {
        // Clears the listener only when the caller passes the one currently set, so a stale remove
        // cannot drop a newer listener.
        if (mListener == listener) {
            mListener = null;
        }
    }

    /**
     * 开始录音
     */
    public void startRecord(String filePath) {
        try {
            // Stays false until start succeeds, so getVoiceLevel returns 1 for a failed or pending
            // start.
            isPrepare = false;
            File file = new File(filePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            mCurrentFilePath = file.getAbsolutePath();

             /*
            * 配置MediaRecorder()录音参数
            * */
            mMediaRecorder = new MediaRecorder();
            //输出文件
            mMediaRecorder.setOutputFile(file.getAbsolutePath());
            //设置音频来源
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //设置输出格式
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            //设置音频编码
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mMediaRecorder.prepare();
            mMediaRecorder.start();
            isPrepare = true;
            if (mListener != null) {
                mListener.wellPrepared();
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止录音
     */
    public long stopReord() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // 停止得太早，还没有音频数据：文件不完整，删除
                e.printStackTrace();
                new File(mCurrentFilePath).delete();
                mCurrentFilePath = null;
            }
            // The recorder is reset and dropped, so a later getVoiceLevel throws inside its try
            // and returns 1.
            mMediaRecorder.reset();
            mMediaRecorder = null;
        }
        // Duration comes from MediaPlayer, in milliseconds, read back from the file that was just
        // written.
        double recordTime = getAudioTime();
        return (long)recordTime;
    }

    /**
     * 取消录音--删除文件
     */
    public void cancel() {
        // Stops the recorder first so the file is released, then deletes it and clears the path.
        stopReord();
        if (mCurrentFilePath != null) {
            File file = new File(mCurrentFilePath);
            file.delete();
            mCurrentFilePath = null;
        }
    }

    /**
     * 随机生成文件名
     */
    private String generateFileName() {
        return UUID.randomUUID().toString() + ".amr";
    }

    /**
     * 获取音频时长
     */
    private double getAudioTime() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(mCurrentFilePath);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        double duration = mediaPlayer.getDuration();// 获取音频的时间
        mediaPlayer.release();
        return duration;
    }

    /**
     * 获取语音等级
     */
    public int getVoiceLevel(int maxLevel) {
        // Scales the amplitude (0 to 32767) to 1..maxLevel. For example, with maxLevel 7,
        // amplitude 32767 gives 7*32767/32768 = 6, plus 1 is 7, and amplitude 0 gives 1.
        if (isPrepare) {
            try {
                //mMediaRecorder.getMaxAmplitude 最大值为 32767
                return maxLevel * mMediaRecorder.getMaxAmplitude() / 32768 + 1;
            } catch (Exception e) {

            }
        }
        return 1;
    }

    /**
     * 获取录音文件的绝对路径
     */
    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }

    /**
     * 初始化当前録音文件为空
     */
    public void setCurrentFilePath() {
        // Clears the path without deleting the file, so a later cancel leaves that file in place.
        mCurrentFilePath = null;
    }
}
