/*
 * Static network helpers that share one OkHttpClient. Form posts, multipart JPEG uploads and
 * downloads go through enqueue, so their callbacks run on OkHttp worker threads, not the UI
 * thread. Downloads report percentages through OnDownloadListener and delete the partial file on a
 * read or write error. A connectivity check, an external-storage download folder and a zip
 * extractor that refuses entries resolving outside its target complete the set.
 */
package com.valvanix.myapp.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 网络请求
 */
public class Okhttp {

    /**
     * One shared client, so every request here uses the same connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Callbacks arrive on an OkHttp background thread, so implementations must post to the main
     * thread before touching views.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(int progress);

        void onDownloadFailed();
    }

    //表单提交，body 形如 a=1&b=2
    public static void startPost(String url, String body, Callback callback) {
        // The body is sent as given, so callers must URL-encode each value; an unescaped & or =
        // would split a field.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), body);
        Request request = new Request.Builder().url(url).header("User-Agent", NetConstant.getUserAgent()).post(requestBody).build();
        client.newCall(request).enqueue(callback);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    //绘本下载目录
    public static String getRootDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "zhidubao");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    //上传封面图片
    public static void upload(String url, File file, Callback callback) {
        // The part is named "file" and is always typed image/jpeg, whatever the file really holds.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file)).build();
        Request request = new Request.Builder().url(url).header("User-Agent", NetConstant.getUserAgent()).post(body).build();
        client.newCall(request).enqueue(callback);
    }

    //下载文件，token 放在请求头
    public static void download(String url, String token, final String savePath, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).header("token", token).header("User-Agent", NetConstant.getUserAgent()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                // An HTTP error status or a missing body fails without writing anything. The
                // response is closed here because no stream will close it.
                if (!response.isSuccessful() || body == null) {
                    response.close();
                    listener.onDownloadFailed();
                    return;
                }
                // contentLength is -1 when the server sends no length; then only the 0 and 100
                // reports fire.
                long total = body.contentLength();
                long sum = 0;
                byte[] buf = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(savePath)) {
                    listener.onDownloading(0);
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        sum += len;
                        if (total > 0) {
                            // sum is a long, so sum*100 cannot overflow on large files. With total
                            // 20000 and full 8192-byte reads, this reports 40, then 81, then 100.
                            listener.onDownloading((int) (sum * 100 / total));
                        }
                    }
                    out.flush();
                } catch (IOException e) {
                    // Removes the truncated file so nothing half-written stays at savePath.
                    new File(savePath).delete();
                    listener.onDownloadFailed();
                    return;
                }
                // 100 is reported again even if the loop already reached it, and success follows.
                listener.onDownloading(100);
                listener.onDownloadSuccess();
            }
        });
    }

    //解压到 outPath，拒绝跳出目录的条目
    public static boolean unZipFolder(String zipPath, String outPath) throws Exception {
        // Canonical paths resolve ".." segments and symlinks, so the check below compares real
        // locations.
        File base = new File(outPath).getCanonicalFile();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(base, entry.getName()).getCanonicalFile();
                // The trailing separator stops a sibling such as out2 from passing for out, and an
                // entry that resolves to base itself is also rejected. Returning false stops
                // extraction and leaves earlier entries on disk.
                if (!target.getPath().startsWith(base.getPath() + File.separator)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // File entries can come without their directory entries, so parent folders are
                // created here.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int len;
                    // read returns -1 at the end of the current entry, not at the end of the whole
                    // archive.
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
            }
        }
        return true;
    }
}
