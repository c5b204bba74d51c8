/*
 * Checks a server for a newer app version and downloads it. resolveJsonFileIsSuccess runs
 * resolveJSonFile on a pool thread, which fetches a JSON description, fills the static fields and
 * saves some of them through SpUtil. downloadApkFileInThread then fetches the apk named by
 * mApkFileName into external storage, updating the static total and currentProgress as it goes.
 * Both background wrappers post what 0 before the work and 1 or -1 after it to a LoadHandler built
 * from the listener. installNewApk opens the saved file, and AppInstallReceiver clears the update
 * flag and deletes it; because the static fields are shared, the check must succeed before
 * downloading or installing.
 */
package com.jalnovia.eye.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.jalnovia.eye.R;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.handler.LoadHandler;
import com.jalnovia.eye.listener.LoadListener;
import com.jalnovia.eye.task.ThreadPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能说明 ： 检查更新
 */
public class VersionUpdate {

    private static VersionUpdate instance = null;

    public static VersionUpdate getInstance() {
        // Created lazily under the class lock; the inner null check stops a second thread that
        // passed the outer check from creating another instance.
        if (instance == null) {
            synchronized (VersionUpdate.class) {
                if (instance == null) {
                    instance = new VersionUpdate();
                }
            }
        }
        return instance;
    }

    // Base address of the update server. A run points it elsewhere with the system property
    // eye.update.url (e.g. -Deye.update.url=http://127.0.0.1:8000/), a test by setting it.
    public static String SERVER_URL = System.getProperty("eye.update.url", "http://updates.example/update_Android/");
    // 下载总数
    public static long total = 0;
    // 当前进度
    public static int currentProgress = 0;
    // apk文件名
    public static String mApkFileName = "";
    // 版本名称
    public static String mVersionName = "";
    // 版本升级内容
    public static String mVersionFeature = "";
    // 版本发布时间
    public static String mVersionTime = "";
    //软件的大小
    public static String mApkFileSize = "";
    // 版本号
    public static int mVersionCode = -1;


    // 解析服务器上面软件的版本信息
    public void resolveJsonFileIsSuccess(final LoadListener listener, final Context context) {

        final Handler handler = new LoadHandler(listener);
        // The Runnable never calls the listener directly; everything it reports goes through this
        // handler as messages.
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                boolean result = resolveJSonFile(handler, context, listener);
                Message msg = Message.obtain();
                Bundle b = new Bundle();
                // The outcome travels twice: as the boolean under "result" in the bundle and as
                // what 1 or -1.
                b.putSerializable("result", result);
                msg.setData(b);
                if (result) {
                    msg.what = 1;
                } else {
                    msg.what = -1;
                }
                handler.sendMessage(msg);
            }
        });
    }


    // 解析服务器上面软件的版本信息
    public boolean resolveJSonFile(Handler handler, Context context,
                                   LoadListener listener) {

        boolean status = false;
        // 软件版本信息文件的地址
        String versionInfoUrl = SERVER_URL + context.getResources().getString(R.string.app_name) + "/" + context.getResources().getString(R.string.app_name) + "_versionInfo" + ".exe";
        // The address is SERVER_URL, app_name, a slash, app_name again and "_versionInfo.exe",
        // e.g. for app_name Eye it ends in Eye/Eye_versionInfo.exe.
        try {
            StringBuilder stringJson = new StringBuilder();
            // 1.创建Http中的客户端
            HttpClient client = new DefaultHttpClient();

            // 连接超时的时间
            HttpParams params = client.getParams();
            // Waits at most 3 seconds to connect and 5 seconds between reads; a timeout is caught
            // by the outer catch and yields false.
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 5000);

            // 2.创建HttpGet请求
            HttpGet httpget = new HttpGet(versionInfoUrl);
            // 3.客户端发送请求
            HttpResponse response = client.execute(httpget);
            int code = response.getStatusLine().getStatusCode();
            // Any status other than 200 yields false without parsing anything.
            if (code == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(entity.getContent(), "UTF-8"),
                            8192);
                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null)
                            stringJson.append(line + "\n");
                    } finally {
                        reader.close();
                    }
                }
                // With a null entity stringJson stays empty, so the JSONObject constructor below
                // throws and the result is false.
                String language = context.getResources().getConfiguration().locale.getLanguage();
                try {
                    // A missing key or wrong type throws JSONException and yields false, but
                    // fields assigned before the failing key keep their new values.
                    JSONObject jsonObject = new JSONObject(stringJson.toString());
                    // 版本号
                    mVersionCode = jsonObject.getInt("versionCode");
                    // 软件名称
                    mApkFileName = jsonObject.getString("apkFileName");
                    // 软件发布时间
                    mVersionTime = jsonObject.getString("apkReleaseTime");
                    // 版本名称
                    mVersionName = jsonObject.getString("versionName");
                    //软件的大小
                    mApkFileSize = jsonObject.getString("apkSize");
                    // 版本升级内容
                    JSONObject item = (JSONObject) jsonObject.getJSONArray("versionFeature").get(0);
                    // Only the first element of versionFeature is read; a language outside the
                    // listed cases, such as fr, falls back to the en text.
                    switch (language) {
                        case "en":
                            mVersionFeature = item.getString("en");
                            break;
                        case "it":
                            mVersionFeature = item.getString("it");
                            break;
                        case "pt":
                            mVersionFeature = item.getString("pt");
                            break;
                        case "ru":
                            mVersionFeature = item.getString("ru");
                            break;
                        case "zh":
                            mVersionFeature = item.getString("zh");
                            break;
                        default:
                            mVersionFeature = item.getString("en");
                            break;
                    }
                    // Only these four values are stored through SpUtil; mVersionCode and
                    // mApkFileName live only in the static fields.
                    SpUtil.getInstance(context).setVersionName(mVersionName);
                    SpUtil.getInstance(context).setVersionFeature(mVersionFeature);
                    SpUtil.getInstance(context).setVersionTime(mVersionTime);
                    SpUtil.getInstance(context).setApkSize(mApkFileSize);
                    status = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    status = false;
                }
            } else {
                status = false;
            }
        } catch (Exception e) {
            // Network errors, timeouts and other runtime failures end here and yield false.
            e.printStackTrace();
            status = false;
        }
        return status;
    }

    // 下载服务器上面新版本的软件
    public void downloadApkFileInThread(final LoadListener listener, final Context context) {
        final Handler handler = new LoadHandler(listener);
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // Same message pattern as the version check, but without the result bundle.
                handler.sendEmptyMessage(0);
                boolean result = downloadApkFile(context, handler);
                Message msg = Message.obtain();
                if (result) {
                    msg.what = 1;
                } else {
                    msg.what = -1;
                }
                handler.sendMessage(msg);
            }
        });
    }

    // 下载服务器上面新版本的软件
    private boolean downloadApkFile(Context context, Handler handler) {
        boolean flag = false;
        // Built from mApkFileName, so it only points at a real file after resolveJSonFile has
        // filled that field.
        String apkUrl = SERVER_URL + context.getResources().getString(R.string.app_name) + "/" + mApkFileName + ".exe";
        // No timeouts are set on this client, unlike the version check.
        HttpClient client = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(apkUrl);
        // Cleared first so readers of the progress fields do not see values left from an earlier
        // download.
        total = 0;
        currentProgress = 0;
        try {
            HttpResponse response = client.execute(getRequest);

            int code = response.getStatusLine().getStatusCode();
            if (code == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // getContentLength returns a negative value when the size is unknown, which
                    // the progress formula below handles.
                    long fileLength = entity.getContentLength();// 存储当前文件的大小
                    InputStream is = entity.getContent();

                    String storageState = Environment.getExternalStorageState();
                    // Without mounted external storage the stream is never read and the method
                    // returns false.
                    if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                        // 软件下载至手机的路径
                        File file = apkFile(mApkFileName);
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            int ch = 0;
                            byte[] buf = new byte[1024];
                            // Stops at end of stream or when another thread sets
                            // Constants.isStopVersionUpdate, which is checked once per 1 KB chunk.
                            while ((ch = is.read(buf)) > 0 && !Constants.isStopVersionUpdate) {
                                fos.write(buf, 0, ch);
                                total += ch;
                                // Example: 512000 of 1024000 bytes gives 51200000 / 1024000 = 50;
                                // with an unknown length it stays 0.
                                currentProgress = fileLength > 0 ? (int) ((total * 100) / fileLength) : 0;
                            }
                            // A stopped transfer resets progress and clears the flag so the next
                            // download is not cancelled at once; the partial file is removed.
                            if (Constants.isStopVersionUpdate) {
                                total = 0;
                                currentProgress = 0;
                                Constants.isStopVersionUpdate = false;
                                //删除未下载完的apk软件
                                deleteApkFile(context);
                            }
                        } finally {
                            // Both streams are closed whether the copy finished, was stopped or
                            // threw.
                            fos.close();
                            is.close();
                        }
                        // Also reached after a stopped transfer, so a cancelled download still
                        // reports true.
                        flag = true;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    // 安装下载后的软件
    public void installNewApk(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Points at the same path downloadApkFile wrote, derived from mApkFileName.
        intent.setDataAndType(Uri.fromFile(apkFile(mApkFileName)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    //删除下载的文件
    public static void deleteApkFile(Context context) {
        // Uses the name stored through SpUtil, not mApkFileName, so the two must agree for the
        // right file to be deleted.
        String apkFileName = SpUtil.getInstance(context).getApkName();
        File apkFile = apkFile(apkFileName);
        if (apkFile.exists()) {
            apkFile.delete();
        }
    }

    /** The downloaded apk in the external storage folder, named by the last part of apkFileName. */
    private static File apkFile(String apkFileName) {
        // Only the last path segment is kept, e.g. apkFileName a/b becomes b.apk directly under
        // the external storage directory.
        return new File(Environment.getExternalStorageDirectory(), new File(apkFileName).getName() + ".apk");
    }

    //接收应用安装广播
    public static class AppInstallReceiver extends BroadcastReceiver {
        public AppInstallReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Does this for any intent it receives; the intent's contents are not checked.
            SpUtil.getInstance(context).setIsNeedVersionUpdate(false);//表明已经安装了apk更新软件，在重新启动程序后不会出现更新界面
            //删除下载的apk软件
            deleteApkFile(context);
        }
    }
}
