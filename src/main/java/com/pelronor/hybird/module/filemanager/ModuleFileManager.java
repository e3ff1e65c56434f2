/*
 * Exposes file-system operations to pages in an MDWebview, each public method taking a JSON params
 * string and a callback id and resolving page paths through MDModlueUtil.getRealFilePath. Most
 * methods return their JSON result directly when the callback id is empty and otherwise deliver it
 * through excuteCallback or excuteCallbackOnMainThread, often split into a data part and an error
 * part. The open, read, write and close methods share state: open stores the file, an appending
 * FileOutputStream, its FileDescriptor and an integer id that the later calls must echo back as
 * fd.descriptor, so open has to run first. The asynchronous copy runs on a worker thread and
 * reports through the Handler, and callNative routes page calls through MD_ModuleFileManager.
 */
package com.pelronor.hybird.module.filemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.pelronor.hybird.md.engine.bridge.INativieMethod;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.filemanager.model.FileExistReq;
import com.pelronor.hybird.module.filemanager.model.FileExistRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件操作 继承自{@link MDModule}
 *
 */

public class ModuleFileManager extends MDModule implements INativieMethod {

    /**
     * Descriptor of the stream opened by open. read wraps a new FileInputStream around it, write
     * wraps a new FileOutputStream around it, and close sets it to null.
     */
    private FileDescriptor fd;
    /**
     * Appending stream created by open on the opened file. write replaces it with a stream over
     * fd, and close and clean close whichever stream it holds at that moment.
     */
    private FileOutputStream fos;
    /**
     * File most recently opened by open. read opens it again by path for its own byte reads rather
     * than reading through fd.
     */
    private File openedFile;
    /**
     * Id handed to the page by open, equal to fd.hashCode(). read, write and close only act when
     * the page's fd.descriptor equals this value, and close sets it to -1 so the old id stops
     * matching.
     */
    private int fileFD;

    /**
     * what-codes copyFile posts to handler after a background copy; handleMessage maps SUCCESS to
     * status true and FAILD to status false.
     */
    private static final int SUCCESS = 0;
    private static final int FAILD = 1;
    /**
     * Built with only a Callback, so the Handler is bound to the Looper of the thread that
     * constructs the module; background copies post here so the result is built away from the
     * worker thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Other message codes are ignored; for either copy result one JSON data object is
            // built, with no separate error part.
            if (msg.what == SUCCESS || msg.what == FAILD) {
                Map<String, Object> map = new HashMap<>();
                CallbackInfo callbackInfo = new CallbackInfo();
                // obtainMessage(what, obj) in copyFile stores the page's callback id as obj, so it
                // is read back here to address the reply.
                String callbackId = (String) msg.obj;
                callbackInfo.callbackId = callbackId;
                map.put("status", msg.what == SUCCESS);
                // On failure the code 2 and the copy-error message go into the same data map as
                // status false, matching what the blocking branch of copy returns.
                if (msg.what == FAILD) {
                    map.put("code", 2);
                    map.put("msg", "拷贝文件错误");
                }
                String data = MDGsonUtil.getInstance().toJson(map);
                callbackInfo.data = data;
                excuteCallbackOnMainThread(callbackInfo);
            }
            // Returning false lets the Handler's own handleMessage run afterwards; the message is
            // already fully handled here.
            return false;
        }
    });

    /**
     * All state the file methods use, such as mContext, comes from MDModule through this
     * constructor.
     */
    public ModuleFileManager(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
    }

    /**
     * 将Base64转成文件
     *
     * @param params
     * @param moduleCallback
     */
    public void saveBase64ToFile(String params, String moduleCallback) {
        // Parses params, rejects an empty base64 string, asks for the storage write permission,
        // then decodes and writes on a new thread. Every reply goes through excuteCallback with a
        // code: 0 saved, -1 exception (with the path), -2 empty input.
        try {
            JSONObject jsonObject = new JSONObject(params);
            String base64 = jsonObject.optString("base64");
            // The page path is resolved before any check, so the resolved value is what the worker
            // thread writes to and what the error reply echoes back.
            String path = MDModlueUtil.getRealFilePath(jsonObject.optString("path"), mContext);
            final JSONObject jsonRes = new JSONObject();
            // Empty input is answered at once with code -2, without asking for any permission or
            // starting a thread.
            if (TextUtils.isEmpty(base64)) {
                try {
                    jsonRes.put("code", -2);
                    jsonRes.put("msg", "base64为空");
                    excuteCallback(moduleCallback, jsonRes.toString(), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            // The denial listener below is empty, so when the permission is refused the page gets
            // no callback at all.
            setPermiss(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ByteArrayInputStream byteArrayInputStream = null;
                            FileOutputStream fileOutputStream = null;
                            BufferedInputStream bufferedInputStream = null;
                            BufferedOutputStream bufferedOutputStream = null;
                            try {
                                byte[] data;
                                // A data URL carries a header before the first comma, e.g.
                                // "data:image/png;base64,AAAA" decodes only "AAAA" with NO_WRAP; a
                                // string without a comma is decoded whole with DEFAULT.
                                if (base64.contains(",")) {
                                    data = Base64.decode(base64.split(",")[1], Base64.NO_WRAP);
                                } else {
                                    data = Base64.decode(base64, Base64.DEFAULT);
                                }
                                byteArrayInputStream = new ByteArrayInputStream(data);
                                bufferedInputStream = new BufferedInputStream(
                                        byteArrayInputStream);// 输入文件流
                                File file = new File(path);
                                // Missing parent directories are created first; a failing
                                // createNewFile is only logged, and the FileOutputStream that
                                // follows then raises the error that leads to code -1.
                                if (!file.exists()) {
                                    if (!file.getParentFile()
                                            .exists()) {
                                        file.getParentFile().mkdirs();
                                    }
                                    try {
                                        file.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // FileOutputStream(file) without the append flag truncates an
                                // existing file, so a second save to the same path replaces its
                                // contents.
                                fileOutputStream = new FileOutputStream(file);
                                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                                // Copies the decoded bytes in 1024-byte chunks; read returns -1
                                // once the in-memory stream is used up.
                                byte[] buffer = new byte[1024];
                                int length = bufferedInputStream.read(buffer);
                                while (length != -1) {
                                    bufferedOutputStream.write(buffer, 0, length);
                                    length = bufferedInputStream.read(buffer);
                                }
                                // The buffered stream is flushed before the success reply so the
                                // bytes have reached the file stream; the streams themselves are
                                // closed in the finally block.
                                bufferedOutputStream.flush();
                                try {
                                    jsonRes.put("code", 0);
                                    jsonRes.put("msg", "保存完成");
                                    excuteCallback(moduleCallback, jsonRes.toString(), null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                // Any exception, including a malformed base64 string rejected by
                                // Base64.decode, ends in a code -1 reply that carries the resolved
                                // path.
                                e.printStackTrace();
                                try {
                                    jsonRes.put("code", -1);
                                    jsonRes.put("msg", "异常信息");
                                    jsonRes.put("path", path);
                                    excuteCallback(moduleCallback, jsonRes.toString(), null);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                            } finally {
                                // Each stream is closed in its own try so a failure closing one
                                // still lets the others close.
                                if (bufferedOutputStream != null) {
                                    try {
                                        bufferedOutputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (fileOutputStream != null) {
                                    try {
                                        fileOutputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (bufferedInputStream != null) {
                                    try {
                                        bufferedInputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }).start();
                }

                // Left empty: a refused write permission produces no reply to the page.
                @Override
                public void onPermissionDenied(String[] deniedPermissions) {

                }
            });
        } catch (JSONException e) {
            // Only unparsable params reach here; the failure is logged and no callback is sent.
            e.printStackTrace();
        }
    }

    public void fileToBase64(String params, String moduleCallback) {
        // Resolves the path, asks for the storage read permission, then encodes the whole file on
        // a new thread and replies through excuteCallback with code 0 and the text in result, or
        // code -1 with a message.
        try {
            JSONObject jsonObject = new JSONObject(params);
            String path = jsonObject.optString("path");
            final String realPath = MDModlueUtil.getRealFilePath(path, mContext);
            // When the resolved path is empty nothing is started and no callback is sent.
            if (!TextUtils.isEmpty(realPath)) {
                setPermiss(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new PermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject resultObj = new JSONObject();
                                try {
                                    File file = new File(realPath);
                                    // A missing file is a normal reply with code -1 rather than an
                                    // exception.
                                    if (file.exists()) {
                                        String base64Str = encodeFileToBase64(file);
                                        resultObj.put("code", 0);
                                        resultObj.put("msg", "返回成功");
                                        resultObj.put("result", base64Str);
                                    } else {
                                        resultObj.put("code", -1);
                                        resultObj.put("msg", "文件不存在");
                                    }
                                    excuteCallback(moduleCallback, resultObj.toString(), null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        resultObj.put("code", -1);
                                        resultObj.put("msg", e.getLocalizedMessage());
                                        excuteCallback(moduleCallback, resultObj.toString(), null);
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                    }

                    // As with saveBase64ToFile, a refused permission produces no reply.
                    @Override
                    public void onPermissionDenied(String[] deniedPermissions) {

                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将文件转成base64 字符串
     *
     * @param file
     */
    public static String encodeFileToBase64(File file) {
        // Reads the whole file into a ByteArrayOutputStream in 1024-byte chunks, then encodes all
        // bytes at once, so memory use grows with the file size. Returns null when opening or
        // reading fails.
        FileInputStream fin = null;
        BufferedInputStream bin = null;
        ByteArrayOutputStream baos = null;
        BufferedOutputStream bout = null;
        try {
            fin = new FileInputStream(file);
            bin = new BufferedInputStream(fin);
            baos = new ByteArrayOutputStream();
            bout = new BufferedOutputStream(baos);
            byte[] buffer = new byte[1024];
            int len = bin.read(buffer);
            while (len != -1) {
                bout.write(buffer, 0, len);
                len = bin.read(buffer);
            }
            // 刷新此输出流并强制写出所有缓冲的输出字节
            bout.flush();
            // Base64.DEFAULT inserts line breaks and ends with a newline; trim drops the trailing
            // one, e.g. 3 bytes give 4 characters plus a newline and 4 characters are returned.
            // Breaks inside longer output remain.
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
                    .trim();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fin.close();
                bin.close();
                bout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * 创建文件夹
     *
     * @param params
     * @param callbackID
     * @return
     */
    public String createDir(String params, String callbackID) {
        // Creates the directory and its missing parents. Blocking calls get a single JSON object;
        // calls with a callback id get data and error parts through handleCallbackOnUi.
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(params);
        String path = paramMap.get("path");
        File pathdir = new File(MDModlueUtil.getRealFilePath(path, mContext));
        // Logs the resolved path at error level each time a directory is created.
        Log.e("path", MDModlueUtil.getRealFilePath(path, mContext));
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> map1 = new HashMap<>();
        // Status true is reported after calling mkdirs; the boolean mkdirs returns is not
        // consulted.
        if (!pathdir.exists()) {
            pathdir.mkdirs();
            map.put("status", true);
            String MapJson = MDGsonUtil.getInstance().toJson(map);
            if (TextUtils.isEmpty(callbackID)) {
                return MapJson;
            } else {
                handleCallbackOnUi(callbackID, MapJson, null);
            }
        } else {
            // An existing path is a failure with code 1. The blocking reply merges status, code
            // and msg into one object, while the callback reply sends status false as data and
            // code and msg as error.
            map.put("status", false);
            map1.put("code", 1);
            map1.put("msg", "文件夹已存在！");
            String MapJson = MDGsonUtil.getInstance().toJson(map);
            if (TextUtils.isEmpty(callbackID)) {
                map1.put("status", false);
                return MDGsonUtil.getInstance().toJson(map1);
            } else {
                handleCallbackOnUi(callbackID, MapJson, MDGsonUtil.getInstance().toJson(map1));
            }
        }
        return null;
    }

    /**
     * 删除文件夹及执行目录
     */
    public String rmdir(String params, String callbackID) {
        // The blocking branch returns the JSON from deleteFile(File); the callback branch calls
        // deleteFile(File, String), which deletes on the current thread and answers through
        // excuteCallbackOnMainThread, so rmdir itself then returns null.
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(params);
        String fspath = paramMap.get("path");
        File path = new File(MDModlueUtil.getRealFilePath(fspath, mContext));
        if (TextUtils.isEmpty(callbackID)) {
            // 阻塞删除文件
            return deleteFile(path);
        } else {
            // 异步删除文件
            deleteFile(path, callbackID);
        }
        return null;
    }

    /**
     * 删除文件（夹）异步回调
     *
     * @param file
     * @param callbackID
     */
    private void deleteFile(File file, String callbackID) {
        // Deletes a file or a whole tree and replies through the callback: data status false with
        // error code 1 when the path is missing, data status true when the path is gone
        // afterwards.
        CallbackInfo callbackInfo = new CallbackInfo();
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> map1 = new HashMap<>();
        callbackInfo.callbackId = callbackID;
        if (!file.exists()) {
            map.put("status", false);
            map1.put("code", 1);
            map1.put("msg", "找不到文件错误");
            String data = MDGsonUtil.getInstance().toJson(map);
            callbackInfo.data = data;
            String error = MDGsonUtil.getInstance().toJson(map1);
            callbackInfo.error = error;
            excuteCallbackOnMainThread(callbackInfo);
            return;
        }

        // A plain file is deleted directly; the directory branch below does not apply to it.
        if (file.isFile()) {
            file.delete();
        }

        // Children are removed through the blocking deleteFile(File), whose JSON results are
        // discarded, and the directory itself is deleted last because delete only succeeds on an
        // empty directory.
        if (file.isDirectory()) {
            File[] fileArr = file.listFiles();
            // An empty directory is removed here already; the loop then has nothing to visit and
            // the later delete call has no effect.
            if (fileArr == null || fileArr.length == 0) {
                file.delete();
            }
            for (File innerFile : fileArr) {
                deleteFile(innerFile);
            }
            file.delete();
        }

        // Success is reported only when the path no longer exists; if something could not be
        // removed, no callback is sent.
        if (!file.exists()) {
            Map<String, Object> successMap = new HashMap<>();
            successMap.put("status", true);
            callbackInfo.data = MDGsonUtil.getInstance().toJson(successMap);
            excuteCallbackOnMainThread(callbackInfo);
        }
    }

    /**
     * 删除文件（夹）阻塞式
     *
     * @param file
     * @return
     */
    private String deleteFile(File file) {
        // Blocking recursive delete. Returns status false with code 1 for a missing path and
        // status true when a directory is gone afterwards; for a plain file the method reaches its
        // final return of null.
        Map<String, Object> map = new HashMap<>();
        if (!file.exists()) {
            map.put("status", false);
            map.put("code", 1);
            map.put("msg", "找不到文件错误");
            return MDGsonUtil.getInstance().toJson(map);
        }

        if (file.isFile()) {
            file.delete();
        }

        // Depth-first: every child, file or directory, is deleted by a recursive call before the
        // directory itself, because delete only removes empty directories.
        if (file.isDirectory()) {
            File[] fileArr = file.listFiles();
            if (fileArr == null || fileArr.length == 0) {
                file.delete();
            }
            for (File innerFile : fileArr) {
                deleteFile(innerFile);
            }
            file.delete();

            if (!file.exists()) {
                Map<String, Object> map1 = new HashMap<>();
                map1.put("status", true);
                return MDGsonUtil.getInstance().toJson(map1);
            }
        }
        return null;
    }

    /*
     * 创建文件
     * @param params
     * @param callbackID
     * @return
     */
    public String createFile(String params, String callbackID) {
        // Creates an empty file, making missing parent directories first. Blocking calls get the
        // JSON directly; callback calls get data, or data and error parts for an existing file.
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(params);
        String fspath = paramMap.get("path");
        File file = new File(MDModlueUtil.getRealFilePath(fspath, mContext));
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackID;
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> map1 = new HashMap<>();
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                // Status is createNewFile's own result, so false means the file could not be
                // created even though the path was free a moment earlier.
                map.put("status", file.createNewFile());
                String data = MDGsonUtil.getInstance().toJson(map);
                if (TextUtils.isEmpty(callbackID)) {
                    return data;
                } else {
                    callbackInfo.data = data;
                    excuteCallbackOnMainThread(callbackInfo);
                }
            } catch (IOException e) {
                // An IOException is only logged; the method then returns null and sends no
                // callback.
                e.printStackTrace();
            }
        } else {
            // An existing file is answered like an existing directory in createDir: code 1, merged
            // into one object for blocking calls and split into data and error for callbacks.
            map.put("status", false);
            map1.put("code", 1);
            map1.put("msg", "文件已存在错误");
            String MapJson = MDGsonUtil.getInstance().toJson(map);
            if (TextUtils.isEmpty(callbackID)) {
                map1.put("status", false);
                return MDGsonUtil.getInstance().toJson(map1);
            } else {
                handleCallbackOnUi(callbackID, MapJson, MDGsonUtil.getInstance().toJson(map1));
            }
        }
        return null;
    }

    /**
     * Deletes either a file through deleteFile(String) or a tree through deleteDirectory(String)
     * and reports status, code and msg in one object.
     */
    public String remove(String params, String callbackId) {
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(params);
        String path = paramMap.get("path");
        String realPathFile = MDModlueUtil.getRealFilePath(path, mContext);
        File file = new File(realPathFile);

        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        HashMap<String, Object> map = new HashMap<>();
        boolean success = false;
        // For a missing path success stays false, so the branch after this chain overwrites code
        // and msg; the result is status false with code -1.
        if (!file.exists()) {
            map.put("status", false);
            map.put("code", 1);
            map.put("msg", "找不到文件错误");
        } else if (file.isFile()) {
            success = deleteFile(realPathFile);
        } else {
            success = deleteDirectory(realPathFile);
        }

        // Code 0 marks success and -1 failure; both paths put the same keys so the reply shape
        // does not depend on the outcome.
        if (success) {
            map.put("status", success);
            map.put("code", 0);
            map.put("msg", "删除成功");
        } else {
            map.put("status", success);
            map.put("code", -1);
            map.put("msg", "删除失败");
        }

        String data = MDGsonUtil.mapToJson(map).toString();

        // This method tests for null rather than emptiness, so an empty callback id goes through
        // excuteCallback and the method returns null.
        if (callbackId == null) {
            return data;
        } else {
            excuteCallback(callbackId, data, null);
            return null;
        }
    }


    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param dir 被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    public static boolean deleteDirectory(String dir) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!dir.endsWith(File.separator)) {
            // The separator is appended before File is built, e.g. "/a/b" becomes "/a/b/"; File
            // normalizes the trailing separator away again.
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
            System.out.println("删除目录失败：" + dir + "不存在！");
            return false;
        }
        boolean flag = true;
        // 删除文件夹中的所有文件包括子目录
        File[] files = dirFile.listFiles();
        // Children are removed depth-first; the first child that cannot be deleted stops the loop,
        // and the entries after it are left in place.
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag)
                    break;
            }
            // 删除子目录
            else if (files[i].isDirectory()) {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                    break;
            }
        }
        // When any child failed the directory itself is not attempted, since delete on a non-empty
        // directory would fail anyway.
        if (!flag) {
            System.out.println("删除目录失败！");
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            System.out.println("删除目录" + dir + "成功！");
            return true;
        } else {
            return false;
        }

    }

    /**
     * 删除单个文件
     *
     * @param filePath 被删除文件的文件路径
     * @return 单个文件删除成功返回true，否则返回false
     */
    public static boolean deleteFile(String filePath) {
        // Returns true only when the path exists, is a regular file and delete succeeds; a
        // directory or missing path returns false, and each outcome is printed to standard output.
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                System.out.println("删除单个文件" + filePath + "成功！");
                return true;
            } else {
                System.out.println("删除单个文件" + filePath + "失败！");
                return false;
            }
        } else {
            System.out.println("删除单个文件失败：" + filePath + "不存在！");
            return false;
        }
    }

    /**
     * 复制文件
     *
     * @param params   参数：oldPath 源文件URI，newPath 目标文件夹路径；
     * @param callback
     */
    public String copy(String params, String callback) {
        // Only newPath is resolved with getRealFilePath; oldPath is opened through
        // MDModlueUtil.getPathStream, and newPath names the target directory into which the
        // source's file name is copied.
        HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
        String oldPath = map.get("oldPath");
        String newPath = map.get("newPath");
        String realNewPath = MDModlueUtil.getRealFilePath(newPath, mContext);
        // A missing key produces only a log line and a null return, even for a call with a
        // callback id, so the page gets no reply.
        if (oldPath == null || realNewPath == null) {
            MDModlueUtil.log("oldPath或newPath为空");
            return null;
        }
        String fileName = oldPath.substring(oldPath.lastIndexOf(File.separator), oldPath.length());
        final File newFile = new File(realNewPath + File.separator + fileName);
        // Creates the target directory when needed, so newPath does not have to exist beforehand.
        if (!newFile.getParentFile().exists()) {
            newFile.getParentFile().mkdirs();
        }

        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callback;
        HashMap<String, Object> resultMap = new HashMap<>();

        final InputStream is = MDModlueUtil.getPathStream(oldPath, mContext);
        // A source that cannot be opened yields status false with code 1; this is the only reply
        // the callback path sends from this method.
        if (is == null) {
            resultMap.put("status", false);
            resultMap.put("code", 1);
            resultMap.put("msg", "找不到文件错误");
        } else if (callback != null) {
            // 异步拷贝
            new Thread() {
                @Override
                public void run() {
                    copyFile(is, newFile, handler, callback);
                }
            }.start();
        } else {
            // 阻塞拷贝
            boolean copyFlag = copyFile(is, newFile, null, null);
            if (copyFlag) {
                resultMap.put("status", true);
                resultMap.put("code", 0);
            } else {
                resultMap.put("status", false);
                resultMap.put("code", 2);
                resultMap.put("msg", "拷贝文件错误");
            }
        }
        // Blocking calls always return the result map as JSON; callback calls return null and
        // answer either below or later through the handler.
        if (callback == null) {
            JSONObject mapToJson = MDGsonUtil.mapToJson(resultMap);
            String result = mapToJson.toString();
            return result;
        } else {
            if (is == null) {
                callbackInfo.data = MDGsonUtil.mapToJson(resultMap).toString();
                excuteCallbackOnMainThread(callbackInfo);
            }
            return null;
        }
    }

    /**
     * 复制文件
     *
     * @param is
     * @param newFile
     * @param handler
     * @param callback
     */
    private boolean copyFile(InputStream is, File newFile, Handler handler, String callback) {
        // Copies the stream into newFile with a 5 * 1024 = 5120-byte buffer, truncating any
        // existing file. When both handler and callback are given the outcome is also posted as a
        // message; the boolean return serves blocking callers.
        byte[] b = new byte[5 * 1024];
        int length;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(newFile);
            while ((length = is.read(b)) != -1) {
                fos.write(b, 0, length);
            }
            // Both streams are closed before SUCCESS is posted, so the file is complete when the
            // page hears about it.
            fos.close();
            is.close();
            if (handler != null && callback != null) {
                handler.sendMessage(handler.obtainMessage(SUCCESS, callback));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (handler != null && callback != null) {
                handler.sendMessage(handler.obtainMessage(FAILD, callback));
            }
            return false;
        }
        return true;
    }

    /**
     * 复制文件夹
     *
     * @param fromFile 源文件夹
     * @param toFile   目标文件夹
     */
    public void copyDirectiory(File fromFile, File toFile) {
        // 创建目标文件夹
        toFile.mkdirs();
        // Creates the target tree first, then copies each regular file with copyFile(File, File)
        // and recurses into each subdirectory. A failure on one file is logged and the loop
        // continues with the next entry.
        File[] files = fromFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            // 如果当前项为文件则进行文件拷贝
            if (files[i].isFile()) {
                File source = files[i];
                File targetFile = new File(toFile.getAbsolutePath()
                        + File.separator + files[i].getName());
                try {
                    copyFile(source, targetFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // 如果当前项为文件夹则进行递归
            if (files[i].isDirectory()) {
                // Child paths are rebuilt from the parent paths and the entry name with "/", which
                // names the same entries as files[i] and a matching child of toFile.
                File sourcedir = new File(fromFile + "/" + files[i].getName());
                File targetDir = new File(toFile + "/" + files[i].getName());
                copyDirectiory(sourcedir, targetDir);
            }
        }
    }

    /**
     * 复制单个文件
     *
     * @param oldFile 原文件
     * @param newFile 复制后的文件
     * @throws IOException
     */
    public void copyFile(File oldFile, File newFile) throws IOException {

        // Buffered copy that truncates newFile; any IOException propagates to the caller. The
        // output is flushed before the streams are closed so buffered bytes reach the file.
        int read;

        FileInputStream fileInputStream = new FileInputStream(oldFile);

        BufferedInputStream inputBuffer = new BufferedInputStream(fileInputStream);

        FileOutputStream fileOutputStream = new FileOutputStream(newFile);

        BufferedOutputStream outputBuffer = new BufferedOutputStream(fileOutputStream);

        byte[] b = new byte[5 * 1024];

        while ((read = inputBuffer.read(b)) != -1) {
            outputBuffer.write(b, 0, read);
        }

        outputBuffer.flush();

        inputBuffer.close();

        outputBuffer.close();

        fileOutputStream.close();

        fileInputStream.close();

    }

    public String move(String params, String callback) {
        HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
        String oldPath = map.get("oldPath");
        String newPath = map.get("newPath");
        File oldFile = new File(MDModlueUtil.getRealFilePath(oldPath, mContext));
        File newFile = new File(MDModlueUtil.getRealFilePath(newPath, mContext));
        final CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callback;
        Map<String, Object> map1 = new HashMap<>();
        Map<String, Object> map2 = new HashMap<>();
        if (oldFile.exists()) {
            // The target directory is created before the source type is checked, so it exists even
            // when the move later fails.
            if (!newFile.exists()) {
                newFile.mkdirs();
            }
            if (oldFile.isFile()) {
                // A file is moved with moveFile; a false result is reported as code 1 with the
                // not-found message, whatever made the rename fail.
                if (moveFile(oldFile, newFile)) {
                    map1.put("status", true);
                    String data = MDGsonUtil.getInstance().toJson(map1);
                    if (TextUtils.isEmpty(callback)) {
                        return data;
                    } else {
                        callbackInfo.data = data;
                        excuteCallbackOnMainThread(callbackInfo);
                    }
                } else {
                    // Blocking calls get one object with status, code and msg; callback calls get
                    // status false as data and code and msg as error.
                    if (TextUtils.isEmpty(callback)) {
                        map1.put("status", false);
                        map1.put("code", 1);
                        map1.put("msg", "找不到文件错误");
                        return MDGsonUtil.getInstance().toJson(map1);
                    } else {
                        map1.put("status", false);
                        map2.put("code", 1);
                        map2.put("msg", "找不到文件错误");

                        String data = MDGsonUtil.getInstance().toJson(map1);
                        String error = MDGsonUtil.getInstance().toJson(map2);
                        callbackInfo.data = data;
                        callbackInfo.error = error;
                        excuteCallbackOnMainThread(callbackInfo);
                    }
                }
            } else if (oldFile.isDirectory()) {
                // A directory is moved entry by entry with moveDirectory, whose result depends
                // only on deleting the emptied source directory.
                if (moveDirectory(oldFile, newFile)) {
                    map1.put("status", true);
                    String data = MDGsonUtil.getInstance().toJson(map1);
                    if (TextUtils.isEmpty(callback)) {
                        return data;
                    } else {
                        callbackInfo.data = data;
                        excuteCallbackOnMainThread(callbackInfo);
                    }
                } else {
                    if (TextUtils.isEmpty(callback)) {
                        map1.put("status", false);
                        map1.put("code", 1);
                        map1.put("msg", "找不到文件错误");
                        return MDGsonUtil.getInstance().toJson(map1);
                    } else {
                        map1.put("status", false);
                        map2.put("code", 1);
                        map2.put("msg", "找不到文件错误");

                        String data = MDGsonUtil.getInstance().toJson(map1);
                        String error = MDGsonUtil.getInstance().toJson(map2);
                        callbackInfo.data = data;
                        callbackInfo.error = error;
                        excuteCallbackOnMainThread(callbackInfo);
                    }
                }
            }
        } else {
            // A missing source is answered with code 1 in the same two shapes as the failures
            // above.
            if (TextUtils.isEmpty(callback)) {
                map1.put("status", false);
                map1.put("code", 1);
                map1.put("msg", "找不到文件错误");
                return MDGsonUtil.getInstance().toJson(map1);
            } else {
                map1.put("status", false);
                map2.put("code", 1);
                map2.put("msg", "找不到文件错误");

                String data = MDGsonUtil.getInstance().toJson(map1);
                String error = MDGsonUtil.getInstance().toJson(map2);
                callbackInfo.data = data;
                callbackInfo.error = error;
                excuteCallbackOnMainThread(callbackInfo);
            }

        }
        return null;
    }

    /**
     * 移动文件
     *
     * @param file    源文件
     * @param dirFile 指定文件夹
     * @return true   移动成功 false  移动失败
     */
    public boolean moveFile(File file, File dirFile) {
        // Creates the target directory when needed and renames the file into it under the same
        // name; renameTo returns false instead of throwing, for example when the two paths are on
        // different file systems.
        if (!dirFile.exists())
            dirFile.mkdirs();
        return file.renameTo(new File(dirFile.getAbsolutePath()
                + File.separator + file.getName()));
    }

    /**
     * 移动文件夹
     *
     * @param file     源文件夹
     * @param targetDir 指定文件夹
     * @return true    移动成功 false  移动失败
     */
    public boolean moveDirectory(File file, File targetDir) {
        // Moves every file into targetDir and recurses into subdirectories with a matching child
        // of targetDir. The results of the individual moves are not checked; the return is the
        // final delete of the source, which fails while anything is left in it.
        if (!targetDir.exists())
            targetDir.mkdirs();
        File[] files = file.listFiles();
        for (File sourceFile : files) {
            if (sourceFile.isFile()) {
                moveFile(sourceFile, targetDir);
            } else if (sourceFile.isDirectory()) {
                moveDirectory(sourceFile, new File(targetDir.getAbsolutePath()
                        + File.separator + sourceFile.getName()));
            }
        }

        return file.delete();
    }

    /**
     * 重命名文件（夹）
     *
     * @param params
     * @param callback
     * @return
     */
    public String rename(String params, String callback) {
        // 传递参数,返回操作成功或失败
        HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
        String oldpath = map.get("oldPath");
        String newPath = map.get("newPath");
        File oldfile = null;
        File newFile = null;
        if (oldpath.startsWith("fs://") || oldpath.startsWith("wgt://")) {
            oldfile = new File(MDModlueUtil.getRealFilePath(oldpath, mContext));
        } else {
            oldfile = new File(oldpath);
        }
        if (newPath.startsWith("fs://") || newPath.startsWith("wgt://")) {
            newFile = new File(MDModlueUtil.getRealFilePath(newPath, mContext));
        } else {
            newFile = new File(newPath);
        }
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callback;
        Map<String, Object> map1 = new HashMap<>();
        Map<String, Object> map2 = new HashMap<>();
        if (oldfile.exists()) {
            // renameTo moves or renames in one step; no directories are created for newPath, so
            // its parent must already exist.
            if (oldfile.renameTo(newFile)) {
                map1.put("status", true);
                String data = MDGsonUtil.getInstance().toJson(map1);
                if (TextUtils.isEmpty(callback)) {
                    return data;
                } else {
                    callbackInfo.data = data;
                    excuteCallbackOnMainThread(callbackInfo);
                }
            } else {
                // Failure codes differ by mode: blocking calls get code 1 for both a failed rename
                // and a missing source, while callback calls get -1 for a failed rename and 2 for
                // a missing source.
                if (TextUtils.isEmpty(callback)) {
                    map1.put("status", false);
                    map1.put("code", 1);
                    map1.put("msg", "找不到回调错误");
                    return MDGsonUtil.getInstance().toJson(map1);
                } else {
                    map1.put("status", false);
                    map2.put("code", -1);
                    map2.put("msg", "重命名失败");
                    String data = MDGsonUtil.getInstance().toJson(map1);
                    String error = MDGsonUtil.getInstance().toJson(map2);
                    callbackInfo.data = data;
                    callbackInfo.error = error;
                    excuteCallbackOnMainThread(callbackInfo);
                }
            }
        } else {
            if (TextUtils.isEmpty(callback)) {
                map1.put("status", false);
                map1.put("code", 1);
                map1.put("msg", "找不到回调错误");
                return MDGsonUtil.getInstance().toJson(map1);
            } else {
                map1.put("status", false);
                map2.put("code", 2);
                map2.put("msg", "找不到文件错误");
                String data = MDGsonUtil.getInstance().toJson(map1);
                String error = MDGsonUtil.getInstance().toJson(map2);
                callbackInfo.data = data;
                callbackInfo.error = error;
                excuteCallbackOnMainThread(callbackInfo);
            }
        }
        return null;
    }

    /**
     * 读取目录
     *
     * @param params
     * @param callback
     * @return
     */
    public String ls(String params, String callback) {
        // Lists entry names only, in whatever order listFiles returns them. listFiles returns null
        // for a missing path, a plain file or an unreadable directory, and all of these are
        // reported as code 1.
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(params);
        String path = paramMap.get("path");
        File file = new File(MDModlueUtil.getRealFilePath(path, mContext));
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callback;
        List<String> arrayList = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> map1 = new HashMap<>();
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                arrayList.add(files[i].getName());
            }
            map.put("status", true);
            // The names go in the data key as a JSON array, e.g.
            // {"status":true,"data":["a.txt","sub"]}.
            map.put("data", arrayList);
            String data = MDGsonUtil.getInstance().toJson(map);
            if (TextUtils.isEmpty(callback)) {
                return data;
            } else {
                callbackInfo.data = data;
                excuteCallbackOnMainThread(callbackInfo);
            }
        } else {
            if (TextUtils.isEmpty(callback)) {
                map.put("status", false);
                map.put("code", 1);
                map.put("msg", "找不到文件错误");
                return MDGsonUtil.getInstance().toJson(map);
            } else {
                map.put("status", false);
                map1.put("code", 1);
                map1.put("msg", "找不到文件错误");
                String data = MDGsonUtil.getInstance().toJson(map);
                String error = MDGsonUtil.getInstance().toJson(map1);
                callbackInfo.data = data;
                callbackInfo.error = error;
                excuteCallbackOnMainThread(callbackInfo);
            }
        }
        return null;
    }


    /**
     * 打开文件返回 fd FileDescriptor
     *
     * @param params
     * @param callback
     * @return
     */
    public String open(String params, String callback) {
        // Opens an existing regular file for appending and publishes an id for its descriptor. The
        // flags adjust permission bits first: read sets readable, write sets writable, readwrite
        // sets writable for everyone; other values change nothing.
        HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
        String path = map.get("path");
        File file = new File(MDModlueUtil.getRealFilePath(path, mContext));
        String flags = map.get("flags");
        if (!TextUtils.isEmpty(flags)) {
            if (flags.equals("read")) {
                file.setReadable(true);
            } else if (flags.equals("write")) {
                file.setWritable(true);
            } else if (flags.equals("readwrite")) {
                // setWritable(true, false) grants write permission to all users rather than only
                // the owner.
                file.setWritable(true, false);
            }
        }
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callback;
        Map<String, Object> map1 = new HashMap<>();
        Map<String, Object> map2 = new HashMap<>();
        if (file.exists()) {
            if (file.isFile()) {
                try {
                    // Stores the file, stream and descriptor in the shared fields that read, write
                    // and close depend on; each call replaces the previous values.
                    openedFile = file;
                    // The second argument opens in append mode, so existing contents are kept and
                    // nothing is truncated.
                    fos = new FileOutputStream(file, true);
                    fd = fos.getFD();
                    map1.put("status", true);
                    // FileDescriptor's fields differ between runtimes; the page gets an id of this open descriptor
                    map1.put("fd", Collections.singletonMap("descriptor", fd.hashCode()));
                    String data = MDGsonUtil.getInstance().toJson(map1);
                    // Parses the serialized reply back to read the descriptor id into fileFD, so
                    // fileFD holds exactly the value the page receives.
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONObject fdJson = jsonObject.optJSONObject("fd");
                        int descriptor = fdJson.optInt("descriptor");
                        fileFD = descriptor;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(callback)) {
                        return data;
                    } else {
                        callbackInfo.data = data;
                        excuteCallbackOnMainThread(callbackInfo);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (file.isDirectory()) {
                // 如果是文件夹目录，返回 status 为 false
                map1.put("status", false);
                String data = MDGsonUtil.getInstance().toJson(map1);
                if (TextUtils.isEmpty(callback)) {
                    return data;
                } else {
                    callbackInfo.data = data;
                    excuteCallbackOnMainThread(callbackInfo);
                }
            }
        } else {
            // 文件不存在时返回找不到文件错误
            if (TextUtils.isEmpty(callback)) {
                map1.put("status", false);
                map1.put("code", 1);
                map1.put("msg", "找不到文件错误");
                return MDGsonUtil.getInstance().toJson(map1);
            } else {
                map1.put("status", false);
                map2.put("code", 1);
                map2.put("msg", "找不到文件错误");
                String data = MDGsonUtil.getInstance().toJson(map1);
                String error = MDGsonUtil.getInstance().toJson(map2);
                callbackInfo.data = data;
                callbackInfo.error = error;
                excuteCallbackOnMainThread(callbackInfo);
            }
        }
        return null;
    }


    /**
     * 关闭文件描述符
     *
     * @param params
     * @param callback
     * @return
     */
    public String close(String params, String callback) {
        // Closes the stream from open when the page's fd.descriptor matches fileFD, then clears fd
        // and fileFD so the old id is no longer accepted by read, write or close.
        HashMap<String, Object> map = new HashMap<>();
        HashMap<String, Object> map1 = new HashMap<>();
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callback;

        try {
            JSONObject jsonObject = new JSONObject(params);
            // optString returns a nested object as its JSON text, so fd may arrive either as an
            // object or as a JSON string; a missing descriptor defaults to -1, which never
            // matches.
            JSONObject fdJson = new JSONObject(jsonObject.optString("fd"));
            int descriptor = fdJson.optInt("descriptor", -1);
            if (descriptor != -1 && descriptor == fileFD) {
                // When the id matches but no stream exists, nothing is returned or sent.
                if (fos != null) {
                    try {
                        fos.close();
                        fos.flush();
                        fd = null;
                        fileFD = -1;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Status true is reported even if closing threw, since the IOException is only
                    // logged.
                    map.put("status", true);
                    String data = MDGsonUtil.mapToJson(map).toString();
                    if (TextUtils.isEmpty(callback)) {
                        return data;
                    } else {
                        callbackInfo.data = data;
                        excuteCallbackOnMainThread(callbackInfo);
                    }
                }
            } else {
                if (TextUtils.isEmpty(callback)) {
                    map.put("status", false);
                    map.put("code", 1);
                    map.put("msg", "找不到文件错误");
                    return MDGsonUtil.mapToJson(map).toString();
                } else {
                    map.put("status", false);
                    map1.put("code", 1);
                    map1.put("msg", "找不到文件错误");
                    String data = MDGsonUtil.mapToJson(map).toString();
                    String error = MDGsonUtil.mapToJson(map1).toString();
                    callbackInfo.data = data;
                    callbackInfo.error = error;
                    excuteCallbackOnMainThread(callbackInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void clean() {
        // Called when the module is torn down; after the parent's cleanup it closes any stream
        // left open by open or write.
        super.clean();
        if (fos != null) {
            try {
                fos.close();
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 读取文件
     *
     * @param params
     * @param callback
     * @return
     */
    public String read(String params, final String callback) {
        // Reads part of the file stored by open, after checking that the page's fd.descriptor
        // matches fileFD. offset defaults to 0 and length to the bytes available minus offset,
        // e.g. a 3000-byte file with offset 100 reads up to 2900 bytes.
        InputStream is = null;
        try {
            is = new FileInputStream(openedFile);
            JSONObject jsonObject = new JSONObject(params);
            JSONObject fdJson = new JSONObject(jsonObject.optString("fd"));
            int descriptor = fdJson.optInt("descriptor", -1);
            int offset = jsonObject.optInt("offset", 0);
            int length = jsonObject.optInt("length", is.available() - offset);
            // codingType defaults to utf-8 and is only used to build the reader below; the text
            // itself comes from new String(b, 0, n), which uses the platform default charset.
            String codingType = jsonObject.optString("codingType", "utf-8");

            CallbackInfo callbackInfo = new CallbackInfo();
            callbackInfo.callbackId = callback;

            Map<String, Object> map = new HashMap<>();
            Map<String, Object> map1 = new HashMap<>();


            if (descriptor != -1 && descriptor == fileFD) {
                StringBuffer sb = new StringBuffer(); // 声明 StringBuffer
                is.skip(offset);
                byte[] b = new byte[1024];
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fd), codingType));
                if (offset >= 0) {
                    String data = "";
                    if (length >= 0) {
                        // Whole 1024-byte chunks are read while another chunk still fits; e.g.
                        // length 2900 reads 1024, then 1024 (2048 + 1024 > 2900 stops), then a
                        // final read of min(852, 1024) = 852 bytes. A length below 1024, such as
                        // 500, skips the loop and reads 500 bytes at once.
                        boolean flag = false;// 标志变量，指示是否满足需要读取的字符数量
                        if (1024 > length) {
                            flag = true;
                        }
                        int count = 0;
                        while (!flag) { // 循环读取字节数组
                            int n = is.read(b, 0, 1024);
                            if (n == -1) { // 如果当前读取的数组长度已经读取完毕，则跳出循环
                                break;
                            }
                            count = count + n;
                            sb.append(new String(b, 0, n));// 使用字符串追加字节数组转换得到的字符串
                            if (count + 1024 > length) { // 如果已经读取的数组长度大于需要读取的字符数量
                                flag = true;
                            }
                        }
                        // The final read fetches only the remainder, capped at the buffer size, so
                        // the total does not exceed length.
                        if (count < length) {
                            int n = is.read(b, 0, Math.min(length - count, b.length));
                            if (n > 0) {
                                sb.append(new String(b, 0, n));
                            }
                        }
                        // trim removes leading and trailing whitespace, so the returned text can
                        // be shorter than length bytes.
                        data = sb.toString().trim(); //trim 去掉首尾空格
                    }
                    // A negative length skips the reading block and replies with status true and
                    // an empty data string.
                    is.close();
                    in.close();
                    map.put("status", true);
                    map.put("data", data);
                    String dataJson = MDGsonUtil.getInstance().toJson(map);
                    if (TextUtils.isEmpty(callback)) {
                        is.close();
                        return dataJson;
                    } else {
                        callbackInfo.data = dataJson;
                        excuteCallbackOnMainThread(callbackInfo);
                        is.close();
                        return null;
                    }
                } else {
                    // A negative offset is reported as code 2 with the parameter-error message.
                    if (TextUtils.isEmpty(callback)) {
                        map.put("status", false);
                        map.put("code", 2);
                        map.put("msg", "参数错误");
                        return MDGsonUtil.getInstance().toJson(map);
                    } else {
                        map.put("status", false);
                        map1.put("code", 2);
                        map1.put("msg", "参数错误");
                        String data = MDGsonUtil.getInstance().toJson(map);
                        String error = MDGsonUtil.getInstance().toJson(map1);
                        callbackInfo.data = data;
                        callbackInfo.error = error;
                        excuteCallbackOnMainThread(callbackInfo);
                    }
                }
            } else {
                // A descriptor that does not match fileFD, or is missing, is reported as code 1.
                if (TextUtils.isEmpty(callback)) {
                    map.put("status", false);
                    map.put("code", 1);
                    map.put("msg", "找不到文件错误");
                    return MDGsonUtil.getInstance().toJson(map);
                } else {
                    map.put("status", false);
                    map1.put("code", 1);
                    map1.put("msg", "找不到文件错误");
                    String data = MDGsonUtil.getInstance().toJson(map);
                    String error = MDGsonUtil.getInstance().toJson(map1);
                    callbackInfo.data = data;
                    callbackInfo.error = error;
                    excuteCallbackOnMainThread(callbackInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 以字符为单位读取文件，常用于读文本，数字等类型的文件
     *
     * @param file
     * @return
     */
    public static String readFileByChars(String path, int offset, int length) {
        // Reads the whole file as GBK text one character at a time, drops every carriage return so
        // "\r\n" becomes "\n", and echoes each kept character to standard output.
        File file = new File(path);
        String result = null;
        try {
            System.out.println("以字符为单位读取文件内容，一次读一个字节：");
            // 一次读一个字符
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), "GBK"));
            int tempchar;
            StringBuffer sb = new StringBuffer();
            while ((tempchar = reader.read()) != -1) {
                // 对于windows下，\r\n这两个字符在一起时，表示一个换行。
                // 但如果这两个字符分开显示时，会换两次行。
                // 因此，屏蔽掉\r，或者屏蔽\n。否则，将会多出很多空行。
                if (((char) tempchar) != '\r') {
                    System.out.print((char) tempchar);
                    sb.append((char) tempchar);
                }
                // result is set only inside the loop, so an empty file or a failure before the
                // first character returns null rather than an empty string.
                result = sb.toString();
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 向文件写入数据
     *
     * @param params
     * @param callback
     * @return
     */
    public String write(String params, String callback) {
        // Writes text through the descriptor from open when fd.descriptor matches fileFD. Unlike
        // read and close, fd must be a nested JSON object here, and a missing data key throws
        // JSONException, which is logged and yields null.
        try {
            // 解析params
            JSONObject jsonObject = new JSONObject(params);
            JSONObject jsonObjectFd = jsonObject.optJSONObject("fd");
            int descriptor = jsonObjectFd.optInt("descriptor", -1);
            String data = jsonObject.getString("data");
            // Empty data returns null at once and sends no callback.
            if (TextUtils.isEmpty(data)) {
                return null;
            }
            int offset = jsonObject.optInt("offset", 0);
            boolean overwrite = jsonObject.optBoolean("overwrite", false);
            String codingType = jsonObject.optString("codingType", "utf8");

            CallbackInfo callbackInfo = new CallbackInfo();
            callbackInfo.callbackId = callback;

            Map<String, Object> map = new HashMap<>();
            Map<String, Object> map1 = new HashMap<>();
            if (descriptor != -1 && descriptor == fileFD) {
                // A new stream is built over the descriptor stored by open, replacing the shared
                // fos, so close and clean later act on this stream.
                fos = new FileOutputStream(fd);

                // getBytes uses the platform default charset; codingType and overwrite are read
                // above but not consulted when writing.
                byte[] bytes = data.getBytes();
                // offset skips bytes of the data itself, not a file position, e.g. data "hello"
                // with offset 2 writes "llo".
                if (offset > 0) {
                    fos.write(bytes, offset, bytes.length - offset);
                } else {
                    fos.write(bytes);
                }
                fos.close();
                fos.flush();

                // Success is status true only; blocking calls receive the same JSON that callback
                // calls get as data.
                map.put("status", true);
                String MapJson = MDGsonUtil.getInstance().toJson(map);
                callbackInfo.data = MapJson;
                if (TextUtils.isEmpty(callback)) {
                    return callbackInfo.data;
                } else {
                    excuteCallbackOnMainThread(callbackInfo);
                }
            } else {
                // A mismatched descriptor yields code 1 with the not-found message; blocking calls
                // also get status false, while callback calls get only an error part and no data.
                map1.put("code", 1);
                map1.put("msg", "找不到文件错误");
                if (TextUtils.isEmpty(callback)) {
                    map1.put("status", false);
                    String MapJson = MDGsonUtil.getInstance().toJson(map1);
                    callbackInfo.error = MapJson;
                    return callbackInfo.error;
                } else {
                    String MapJson = MDGsonUtil.getInstance().toJson(map1);
                    callbackInfo.error = MapJson;
                    excuteCallbackOnMainThread(callbackInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /***
     * 判断文件存在性
     *
     * @param params   参数
     * @param callback 回调
     * @return
     */
    public String exist(String params, String callback) {
        // Empty params produce only a log line and a null return, with no callback even when an id
        // was given.
        if (TextUtils.isEmpty(params)) {
            MDModlueUtil.log("参数不能为空！");
            return null;
        }
        // The request is mapped onto FileExistReq, and the reply is built on FileExistRes with
        // exist, directory and the resolved real path.
        FileExistReq fileExistReq = MDJsonUtil.fromJson(params, FileExistReq.class);
        String realpath = MDModlueUtil.getRealFilePath(fileExistReq.getPath(), mContext);
        File file = new File(realpath);
        final FileExistRes fileExistRes = new FileExistRes();

        // An existing path that is neither a file nor a directory leaves exist and directory
        // unset.
        if (file.exists()) {
            if (file.isFile()) {
                fileExistRes.setExist(true);
                fileExistRes.setDirectory(false);
            } else if (file.isDirectory()) {
                fileExistRes.setExist(true);
                fileExistRes.setDirectory(true);
            }
        } else {
            fileExistRes.setExist(false);
        }
        fileExistRes.setRealpath(realpath);
        // As in remove, only a null callback selects the blocking reply; an empty id is sent
        // through excuteCallback.
        if (callback == null) {
            // 阻塞模式返回结果
            return fileExistRes.toString();
        } else {
            excuteCallback(callback, fileExistRes.toString(), null);
            return null;
        }

    }

    /**
     * @param
     * @param callbackID
     * @return
     */
    public String getMD5(String params, String callbackID) {
        // Returns a file's MD5 as md5Str. A directory gets code 2 and an empty md5Str, a missing
        // path code 1; blocking calls get the error object with status merged in, callback calls
        // get separate data and error parts.
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(params);
        String path = paramMap.get("path");
        File file = new File(MDModlueUtil.getRealFilePath(path, mContext));
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackID;
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> map1 = new HashMap<>();
        if (file.exists()) {
            if (file.isFile()) {
                // getFileMD5 returns null when reading fails, so md5Str can be null while status
                // is still true.
                String md5 = getFileMD5(file);
                map.put("status", true);
                map.put("md5Str", md5);
                String MapJson = MDGsonUtil.getInstance().toJson(map);
                callbackInfo.data = MapJson;
                if (TextUtils.isEmpty(callbackID)) {
                    return callbackInfo.data;
                } else {
                    excuteCallbackOnMainThread(callbackInfo);
                }
            } else if (file.isDirectory()) {
                map.put("status", false);
                map.put("md5Str", "");
                map1.put("code", 2);
                map1.put("msg", "路径为文件夹！");
                String data = MDGsonUtil.getInstance().toJson(map);
                callbackInfo.data = data;
                String error = MDGsonUtil.getInstance().toJson(map1);
                callbackInfo.error = error;
                if (TextUtils.isEmpty(callbackID)) {
                    map1.put("status", false);
                    map1.put("md5Str", "");
                    String MapJson = MDGsonUtil.getInstance().toJson(map1);
                    callbackInfo.error = MapJson;
                    return callbackInfo.error;
                } else {
                    excuteCallbackOnMainThread(callbackInfo);
                }
            }
        } else {
            map.put("status", false);
            map1.put("code", 1);
            map1.put("msg", "找不到文件错误");
            String data = MDGsonUtil.getInstance().toJson(map);
            callbackInfo.data = data;
            if (TextUtils.isEmpty(callbackID)) {
                map1.put("status", false);
                String MapJson = MDGsonUtil.getInstance().toJson(map1);
                callbackInfo.error = MapJson;
                return callbackInfo.error;
            } else {
                String MapJson = MDGsonUtil.getInstance().toJson(map1);
                callbackInfo.error = MapJson;
                excuteCallbackOnMainThread(callbackInfo);
            }
        }
        return null;
    }

    /**
     * 获取文件MD5值
     *
     * @param file 文件
     * @return 返回文件的MD5
     */
    public String getFileMD5(File file) {
        // Streams the file through MD5 in 1024-byte chunks so memory use stays constant. Returns
        // null for a path that is not a regular file or when reading fails.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // signum 1 makes the digest a non-negative number, and %032x pads with leading zeros, e.g.
        // a digest starting with byte 0x0a keeps its leading "0a", giving exactly 32 hex digits.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%032x", bigInt);

    }

    /**
     * 获取路径下的文件系统属性或某个文件的属性 getAttribute
     *
     * @param params
     * @param callback
     * @return
     */
    public String getAttribute(String params, String callback) {
        // Reports modification time in milliseconds since the epoch, size in bytes and type "file"
        // or "folder"; a missing path gets status false with the not-found message.
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(params);
        String path = paramMap.get("path");
        File file = new File(MDModlueUtil.getRealFilePath(path, mContext));
        if (file.exists()) {
            if (file.isFile()) {
                JSONObject jsonObject = new JSONObject();
                JSONObject attribute = new JSONObject();
                try {
                    attribute.put("modificationDate",
                            file.lastModified());
                    attribute.put("size", file.length());
                    attribute.put("type", "file");
                    jsonObject.put("status", true);
                    // For a file the attribute object is stored as its JSON text, so it arrives
                    // nested as a string; the folder branch nests it as an object.
                    jsonObject.put("attribute", attribute.toString());
                } catch (Exception e) {

                }
                if (TextUtils.isEmpty(callback)) {
                    return jsonObject.toString();
                } else {
                    handleCallbackOnUi(callback, jsonObject.toString(), null);
                }
            } else if (file.isDirectory()) {
                JSONObject jsonObject = new JSONObject();
                JSONObject attribute = new JSONObject();
                try {
                    attribute.put("modificationDate",
                            file.lastModified());
                    // A folder's size is the recursive total of the files beneath it from
                    // getFileSizes, not the size of the directory entry.
                    attribute.put("size", getFileSizes(file));
                    attribute.put("type", "folder");
                    jsonObject.put("status", true);
                    jsonObject.put("attribute", attribute);
                } catch (Exception e) {
                }
                if (TextUtils.isEmpty(callback)) {
                    return jsonObject.toString();
                } else {
                    handleCallbackOnUi(callback, jsonObject.toString(), null);
                }
            }
        } else {
            // Blocking calls get msg and status false in one object; callback calls get status
            // false as data and the message as error.
            JSONObject jsonObject = new JSONObject();
            JSONObject dataJson = new JSONObject();
            try {
                HashMap<String, Object> map1 = new HashMap<String, Object>();
                map1.put("status", false);
                dataJson.put("status", false);
                jsonObject.put("msg", "找不到文件错误");
                if (TextUtils.isEmpty(callback)) {
                    jsonObject.put("status", false);
                    return jsonObject.toString();
                } else {
                    handleCallbackOnUi(callback, dataJson.toString(), jsonObject.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Same packing as handleCallbackOnUi, but the CallbackInfo is passed to excuteCallback instead
     * of excuteCallbackOnMainThread.
     */
    private void handleCallback(String callbackId, String data, String error) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = data;
        callbackInfo.error = error;
        excuteCallback(callbackInfo);
    }


    /**
     * Packs an id, data and optional error into a CallbackInfo and passes it to
     * excuteCallbackOnMainThread; a null error leaves that field unset.
     */
    private void handleCallbackOnUi(String callbackId, String data, String error) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = data;
        callbackInfo.error = error;
        excuteCallbackOnMainThread(callbackInfo);
    }

    /**
     * 获取文件大小
     *
     * @param file
     * @return
     */

    private static long getFileSizes(File file) {
        // Sums getFileSize over every file beneath the directory, recursing into subdirectories.
        // Any exception, such as listFiles returning null, is swallowed and the sum so far is
        // returned; an empty directory gives 0.
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // 如果下面还有文件
                if (fileList[i].isDirectory()) {
                    size = size + getFileSizes(fileList[i]);
                } else {
                    size = size + getFileSize(fileList[i]);
                }
            }
        } catch (Exception e) {
        }

        return size;
    }


    /**
     * Uses FileInputStream.available(), an int, as the size of an existing file. A missing file is
     * created empty and logged, and 0 is returned; failures also return 0.
     */
    private static long getFileSize(File f) {
        long size = 0;
        try {
            if (f.exists()) {
                FileInputStream fis = null;
                fis = new FileInputStream(f);
                size = fis.available();
                fis.close();
            } else {
                f.createNewFile();
                Log.e("获取文件大小", "文件不存在!");
            }
        } catch (Exception e) {

        }
        return size;
    }


    /**
     * Picks the unit by binary thresholds 1024, 1048576 = 1024^2 and 1073741824 = 1024^3 and
     * formats with "#.00", e.g. 512 gives "512.00B" and 1536 gives "1.50K". The optional "#" digit
     * drops a leading zero, so 0 gives ".00B".
     */
    public String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "K";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "G";
        }
        return fileSizeString;
    }


    /**
     * 模块方法调用的唯一接口
     *
     * @param methodName
     * @param asynID
     * @param params
     * @return
     */
    @Override
    public String callNative(String methodName, String asynID, String params) {
        // Page calls arrive here by name and are routed through MD_ModuleFileManager with this
        // instance, the async id and the raw params string.
        return MD_ModuleFileManager.callNative(this, methodName, asynID, params);
    }

    /**
     * 给调用的方法分配线程模式
     *
     * @param methodName
     * @return UI_MODEL UI线程 ，其他 非UI线程
     */
    @Override
    public int threadModel(String methodName) {
        // The thread each method runs on is decided by MD_ModuleFileManager.threadModel from the
        // method name alone.
        return MD_ModuleFileManager.threadModel(methodName);
    }

}
