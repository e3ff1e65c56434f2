/*
 * Drives the resource pipeline by hand on a device, one step per method: copy an asset zip into
 * the download directory as a ".download" file, rename it, unzip it into a "_temp" directory,
 * rename that directory, then check or delete the result. Most methods rebuild the same paths from
 * appletId and version instead of sharing them, so the steps only line up when each call gets the
 * same pair. The listings from browseFileList around each step show what it changed. The
 * MicroApplication used for downloading and unzipping is a static set only by getInstance, so
 * getInstance must run before downLoadTest or unzipTest.
 */
package com.pelronor.microapplication.test;

import android.app.Application;
import android.util.Log;

import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.MicResource;
import com.pelronor.microapplication.entity.UnZipResult;
import com.pelronor.microapplication.utils.DefaultZip;
import com.pelronor.microapplication.utils.HttpOperation;
import com.pelronor.microapplication.utils.LocalResourceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TestClass {

    private String resourceBasePath;
    private String downloadBasePath;
    private static final boolean isShowLog = true;
    private Application application;

    /**
     * Calls init at once, so both base paths are set before any other method runs. It does not set
     * microApplication.
     */
    public TestClass(Application application){
        this.application = application;
        init();
    }

    private static TestClass testClass;

    private static MicroApplication microApplication;

    /**
     * Double-checked lazy singleton. The Application is used only on the first call, and later
     * calls return the existing instance whatever they pass. microApplication is created in the
     * same locked block.
     */
    public static TestClass getInstance(Application application) {
        if (testClass == null) {
            synchronized (TestClass.class) {
                if (testClass == null) {
                    testClass = new TestClass(application);
                    microApplication = MicroApplication.getInstance(application);
                }
            }
        }
        return testClass;
    }

    public void init() {
        // Example: with a files directory of /data/files, resources go under /data/files/swgt and
        // downloads go under /data/files/download.
        resourceBasePath = application.getFilesDir().getPath() + File.separator
                + "swgt";
        downloadBasePath = application.getFilesDir().getPath() + File.separator
                + "download";
    }


    public void openFE(String appletId, String fileName, String version, MicroApplication.OpenFECallback callback) {


    }

    public void downLoadTest(String appletId, String version, String downloadUrl, final MicroApplication.ResultCallback callback) {
        MicResource micResource = new MicResource();
        micResource.setDownloadUrl(downloadUrl);
        micResource.setAppletId(appletId);
        micResource.setVersion(version);

        // With appletId "a1" and version "2" this is download/a1_2.zip. The data itself goes to
        // a1_2.zip.download, the same temp name that saveFileToPhone writes and rename starts
        // from.
        String saveFullPath = this.downloadBasePath + File.separator + micResource.getAppletId()+"_"+micResource.getVersion()+".zip";
        String tmpFullPath = saveFullPath + ".download";

        microApplication.downloadResource(micResource.getDownloadUrl(),tmpFullPath, callback);
    }

    /**
     * Downloads straight to fileName in the download directory, with no temp suffix.
     */
    public void downLoadTest(String fileName, String downloadUrl, final MicroApplication.ResultCallback callback) {
        String fullPath = this.downloadBasePath + File.separator + fileName;
        microApplication.downloadResource(downloadUrl,fullPath, callback);
    }

    public void verifyTest(String appletId,String version) {

        MicResource micResource = new MicResource();
        micResource.setAppletId(appletId);
        micResource.setVersion(version);

        String saveFullPath = this.downloadBasePath + File.separator + micResource.getAppletId()+"_"+micResource.getVersion()+".zip";

    }

    /**
     * Deletes a single file, or each direct child of a directory while keeping the directory
     * itself. A missing path does nothing. Nested directories that still hold files stay, because
     * File.delete removes only files and empty directories.
     */
    public void clearFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        //如果为文件夹
        if (file.isDirectory()) {
            for (File temp : file.listFiles()) {
                temp.delete();
            }
        } else {
            file.delete();
        }
    }

    public void unzipTest(String appletId,String version) {

        MicResource micResource = new MicResource();
        micResource.setAppletId(appletId);
        micResource.setVersion(version);

        // Unpacked resources live at swgt/appletId/version, for example swgt/a1/2, apart from the
        // zip in the download directory.
        String unZipPath = this.resourceBasePath + File.separator + micResource.getAppletId()+File.separator+micResource.getVersion();
        String saveFullPath = this.downloadBasePath + File.separator + micResource.getAppletId()+"_"+micResource.getVersion()+".zip";

        // Listing both roots before the unzip and again inside the callback shows what the unzip
        // added or removed.
        browseFileList("unzipTest start:", this.downloadBasePath);
        browseFileList("unzipTest start:", this.resourceBasePath);

        // The listener runs when MicroApplication reports the result, so the finish listings come
        // from there and not from the line after this call.
        microApplication.unzipResourceFile(micResource.getVersion()+"",unZipPath, saveFullPath, new MicroApplication.ZipListener() {

            @Override
            public void onZipResponse(UnZipResult unZipResult) {
                KLog("unzipTest", unZipResult.toString());
                browseFileList("unzipTest finish:", downloadBasePath);
                browseFileList("unzipTest finish:", resourceBasePath);
            }
        });

    }

    /**
     * Logs the tree under filepath down to three levels. Each top entry is logged with its name
     * and absolute path, and deeper entries are logged as parent->child pairs. A path that is not
     * a directory logs only the path line.
     */
    public void browseFileList(String method, String filepath) {

        File file = new File(filepath);
        KLog(method + " file path:", filepath);
        if (file.isDirectory()) {
            for (File temp : file.listFiles()) {
                KLog(method + " file:", temp.getName() + "/" + temp.getAbsolutePath());
                if (temp.isDirectory()) {
                    for (File temp2 : temp.listFiles()) {
                        Log.i(method + " file:", temp.getName() + "->" + temp2.getName());
                        if (temp2.isDirectory()) {
                            for (File temp3 : temp2.listFiles()) {
                                Log.i(method + " file:", temp2.getName() + "->" + temp3.getName());
                            }
                        }
                    }
                }
            }
        }
    }


    public void KLog(String tag, String log) {
        Log.i(tag, log);
    }

    /**
     * Seeds the download directory from the app assets so that the later steps can run without a
     * network download. The asset must be named appletId_version.zip.download, the same temp name
     * downLoadTest uses.
     */
    public void saveFileToPhone(String appletId, String version) {

        MicResource micResource = new MicResource();
        micResource.setAppletId(appletId);
        micResource.setVersion(version);

        String unZipPath = this.resourceBasePath + File.separator + micResource.getAppletId()+File.separator+micResource.getVersion();
        String saveFullPath = this.downloadBasePath + File.separator + micResource.getAppletId()+"_"+micResource.getVersion()+".zip";
        String tmpFullPath = saveFullPath + ".download";

        File file = new File(tmpFullPath);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The download root is created first, because createNewFile fails when the parent
        // directory is missing.
        File downLoadPath = new File(this.downloadBasePath);
        if (!downLoadPath.exists()) {
            downLoadPath.mkdirs();
        }

        // Copies only when the temp file is absent and createNewFile reports that it made it. An
        // existing file is left as it is, so a second call does nothing.
        if (!file.exists()) {
            try {
                boolean createFile = file.createNewFile();
                if (createFile) {
                    Log.i("save start:", date.format(new Date()));
                    InputStream mInputStream = application.getAssets().open(micResource.getAppletId()+"_"+micResource.getVersion()+".zip.download");
                    FileOutputStream mFileOutputStream = new FileOutputStream(file);
                    // 1 KB chunks. Only length bytes are written, since the last read may be short.
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    while ((length = mInputStream.read(buffer)) != -1) {
                        mFileOutputStream.write(buffer, 0, length);
                    }
                    mFileOutputStream.flush();
                    mInputStream.close();
                    mFileOutputStream.close();
                    Log.i("save end:", date.format(new Date()));
                    browseFileList("saveFileToPhone", this.downloadBasePath);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Passes the temp path and the bare final name, for example a1_2.zip, to
     * LocalResourceUtil.rename, and lists the download directory before and after.
     */
    public void rename(String appletId, String version) {

        MicResource micResource = new MicResource();
        micResource.setAppletId(appletId);
        micResource.setVersion(version);
        String saveFullPath = this.downloadBasePath + File.separator + micResource.getAppletId()+"_"+micResource.getVersion()+".zip";
        String tmpFullPath = saveFullPath + ".download";

        browseFileList("verify onSuccess:", this.downloadBasePath);
        LocalResourceUtil.rename(tmpFullPath,micResource.getAppletId()+"_"+micResource.getVersion()+".zip");
        browseFileList("rename verify:", this.downloadBasePath);

    }

    /**
     * Unpacks the downloaded zip with DefaultZip into swgt/appletId/version_temp rather than the
     * final directory. renameDir is the step that follows. A missing zip only prints a stack
     * trace.
     */
    public void unzip(String appletId, String version) {

        MicResource micResource = new MicResource();
        micResource.setAppletId(appletId);
        micResource.setVersion(version);

        String unZipPath = this.resourceBasePath + File.separator + micResource.getAppletId()+File.separator+micResource.getVersion();
        String saveFullPath = this.downloadBasePath + File.separator + micResource.getAppletId()+"_"+micResource.getVersion()+".zip";


        String temppath = unZipPath + "_temp";

        try {
            FileInputStream fileInputStream = new FileInputStream(saveFullPath);
            DefaultZip defaultZip = new DefaultZip();
            defaultZip.unzip(fileInputStream, temppath);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes the _temp directory that unzip wrote, together with the version as the new name, to
     * LocalResourceUtil.rename.
     */
    public void renameDir(String appletId, String version) {

        MicResource micResource = new MicResource();
        micResource.setAppletId(appletId);
        micResource.setVersion(version);

        String unZipPath = this.resourceBasePath + File.separator + micResource.getAppletId()+File.separator+micResource.getVersion();

        browseFileList("verify onSuccess:", this.downloadBasePath);
        LocalResourceUtil.rename(unZipPath + "_temp",micResource.getVersion()+"");
        browseFileList("rename verify:", this.downloadBasePath);
    }

    /**
     * Targets the appletId directory under the resource root and logs what
     * LocalResourceUtil.deleteDir returns. A missing directory logs nothing.
     */
    public void deleteDir(String appletId, long version){
        File file = new File(this.resourceBasePath + File.separator + appletId);
        if (file.exists()) {
            KLog("deleteDir", LocalResourceUtil.deleteDir(file) + "");
        }
    }

    /**
     * Logs what LocalResourceUtil.isExistsDir reports for swgt/appletId/version.
     */
    public void isExistDir(String appletId, String version) {

        MicResource micResource = new MicResource();
        micResource.setAppletId(appletId);
        micResource.setVersion(version);

        String unZipPath = this.resourceBasePath + File.separator + micResource.getAppletId()+File.separator+micResource.getVersion();
        KLog("isExistDir", LocalResourceUtil.isExistsDir(unZipPath) + "");
    }

    public void resourceAvailable(String resourceId) {
        String path = File.separator;

    }

    /**
     * Logs the value HttpOperation returns for pausing the named download task.
     */
    public void downloadPause(String downloadTask) {
        KLog("downloadPause", HttpOperation.getInstance().downloadPause(downloadTask) + "");
    }

    public void startDownloadPackage(MicResource mainPackage, MicroApplication.DownloadCallback callback) {
    }

}
