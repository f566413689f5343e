/*
 * Reads a physical book aloud by watching it through the front camera with OpenCV and native image
 * code. Camera frames are copied into a shared Mat under the activity's monitor. A worker thread
 * turns each frame gray, rotates, mirrors and corrects it, then acts according to mMtchStatus.
 * Cover matching compares the image with the last saved cover; on a change it uploads the image so
 * the server can name a book, whose zip is downloaded and unpacked before its page data is loaded
 * into native code. Page matching maps the image to a page index and plays that page's audio.
 * OpenCV is started only once the camera and storage permissions are granted.
 */
package com.valvanix.myapp.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvanix.myapp.BaseActivity;
import com.valvanix.myapp.R;
import com.valvanix.myapp.net.Okhttp;
import com.valvanix.myapp.tool.SharedStore;
import com.valvanix.myapp.tool.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ReadBookActivity extends BaseActivity implements CameraBridgeViewBase.CvCameraViewListener2{
    static {
        // Loads the native library behind the four native methods below; it runs once when the
        // class is loaded, before any of them can be called.
        System.loadLibrary("image_process");
    }
    /**
     * Takes the native addresses of an input Mat and an output Mat, as from getNativeObjAddr(),
     * and writes the corrected image into the output; both Mats must stay unreleased during the
     * call.
     */
    public native void imgCorrect(long inputbAddr, long outputAddr);
    /**
     * Compares the image at the given Mat address with the image file at viewPath; processCover
     * treats true as the same cover.
     */
    public native boolean matchLastCover(long inputbAddr, String viewPath);
    /**
     * Loads a book's page data from its page_list.json; both callers only log the result.
     */
    public native boolean readMats(String jsonPath);
    /**
     * Returns a page index for the image; processPage treats 0 as no match and any other value as
     * page_<index>.
     */
    public native int pageMatch(long inputbAddr);

    /**
     * Enables the camera view once OpenCV reports success; any other status goes to the default
     * handler. initOpenCV also calls this directly when loading from the app succeeds.
     */
    private BaseLoaderCallback baseLoaderCallback = new BaseLoaderCallback(this){
        @Override
        public void onManagerConnected(int status){
            switch(status){
                case BaseLoaderCallback.SUCCESS:
                    mOpenCvCameraView.enableView();
                    break;
                default:
                    super.onManagerConnected(status);
            }
        }
    };

    private HomeBtnReceiver innerReceiver;
    /**
     * Stages of the worker loop: CoverMatch checks the cover, Upload and Download wait on the
     * server (Upload still runs page matching), and PageMatch maps frames to pages.
     */
    public enum MatchStatus{
        Status_PageMatch,
        Status_CoverMatch,
        Status_Upload,
        Status_Download,
    };

    private CameraBridgeViewBase mOpenCvCameraView;
    private TextView btn_back;
    private ProgressBar pb_main_download;
    private MediaPlayer mPlayer;
    private boolean changeBringht;
    /**
     * Latest camera frame, written by onCameraFrame and read by the worker; both hold the
     * activity's monitor while touching it.
     */
    private Mat mImage;
    private Thread myThread;
    /**
     * Set by the first frame and never cleared, so the worker waits only until one frame exists
     * and from then on processes the latest copy on every pass.
     */
    private boolean mCameraFrameReady = false;
    /**
     * The worker loops while this is true; onCameraViewStopped clears it and onCameraViewStarted
     * sets it again.
     */
    private boolean runFlag = true;
    /**
     * Last page index played; it is reset to 0 when a new book is chosen, so that book's first
     * matched page always plays.
     */
    private int lastMatchIdx = 0;
    /**
     * Consecutive misses from pageMatch; any match resets it to 0.
     */
    private int switchCount = 0;
    private String mBookId = "";
    private MatchStatus mMtchStatus;
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.readbook);
        findView();
        regBoardcast();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //设置屏幕一直处于开启状态
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Front camera, with this activity receiving each frame through onCameraFrame.
        mOpenCvCameraView = findViewById(R.id.java_surface_view);
        mOpenCvCameraView.setVisibility(SurfaceView.VISIBLE);
        mOpenCvCameraView.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_FRONT);
        mOpenCvCameraView.setCvCameraViewListener(this);
        pb_main_download = findViewById(R.id.pb_main_download);
        // If any permission is missing it is requested instead, and OpenCV is started later from
        // onRequestPermissionsResult.
        if(hasAllPermission()){
            initOpenCV();
        }
        // Removing the saved cover makes the first cover pass miss, so that image is uploaded.
        deleteCoverJpg();
        mMtchStatus = MatchStatus.Status_CoverMatch;

        if (!Okhttp.isNetworkConnected(this)){
            systemMp3Player(R.raw.network_not_available);
        } else {
            // Counts launches that played the location tip, so it plays while the count is below
            // 3: a stored 2 becomes 3 and plays, and the next launch skips it.
            int tipID = SharedStore.getInt(this,"locationtips");
            if(tipID < 3){
                SharedStore.saveInt(this,"locationtips",tipID + 1);
                systemMp3Player(R.raw.book_location_tips);
            }
        }
        mImage = new Mat();
        // Left in the NEW state here; onCameraViewStarted starts it.
        myThread = new Thread(new MyThread());
    }

    private void findView(){
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With the eye setting on, the current system brightness is saved under "bringht" so the
        // back key can restore it, and then the window is dimmed to 0.2.
        changeBringht = SharedStore.getBoolean(this, "eyesetting");
        if(changeBringht){
            int bri = Tools.getSystemBrightness(this);
            if(bri > 0){
                SharedStore.saveInt(this,"bringht", bri);
            }
            Tools.changeBrightness(this, 0.2f);
        }
    }

    /**
     * Listens for close-system-dialogs broadcasts so HomeBtnReceiver can finish on the home key;
     * onDestroy unregisters it.
     */
    private void regBoardcast(){
        innerReceiver = new HomeBtnReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(innerReceiver, intentFilter);
    }

    /**
     * Returns true only when camera, write-storage and read-storage are all granted. Otherwise it
     * requests just the missing ones with code 123 and returns false, leaving the outcome to
     * onRequestPermissionsResult.
     */
    private boolean hasAllPermission(){
        String[] permissions = {Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
        ArrayList<String> mPermissionList = new ArrayList<>();
        for(String item : permissions){
            if(ContextCompat.checkSelfPermission(this,item) != PackageManager.PERMISSION_GRANTED){
                mPermissionList.add(item);
            }
        }
        if(!mPermissionList.isEmpty()){
            String[] tmpList = new String[mPermissionList.size()];
            ActivityCompat.requestPermissions(this,mPermissionList.toArray(tmpList),123);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks again before starting OpenCV.
     */
    public void requestPermissionsResult(){
        if(hasAllPermission()){
            initOpenCV();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 123, the one hasAllPermission uses, is handled. An empty grantResults array
        // passes the loop and reaches the recheck, which requests again if anything is still
        // missing.
        switch (requestCode) {
            case 123:
                //检测是否所有权限申请通过，被拒绝时不再申请
                for(int result : grantResults){
                    if(result != PackageManager.PERMISSION_GRANTED){
                        return;
                    }
                }
                requestPermissionsResult();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back restores the saved brightness as a fraction, so a stored 80 becomes 0.8f; a stored
        // value of 0 or less leaves the brightness as it is.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(changeBringht){
                int bri = SharedStore.getInt(this, "bringht");
                if(bri > 0){
                    Tools.changeBrightness(this, bri / 100.0f);
                }
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops camera frames while paused, and onResume enables them again; audio is stopped and
        // its player released.
        if(mOpenCvCameraView != null){
            mOpenCvCameraView.disableView();
        }
        mp3Stop();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(mOpenCvCameraView != null){
            mOpenCvCameraView.enableView();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        try {
            // The receiver was registered in onCreate; any exception from unregistering is only
            // printed, so cleanup goes on.
            unregisterReceiver(innerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(mOpenCvCameraView != null){
            mOpenCvCameraView.disableView();
        }
        mp3Stop();
    }

    class HomeBtnReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // Only a close-dialogs broadcast whose reason extra is "homekey" finishes the
            // activity; a missing reason is ignored.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)){
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null){
                    if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)){
                        finish();
                    }
                }
            }
        }
    }

    private void initOpenCV(){
        // initDebug tries to load OpenCV from the app; if that fails, the asynchronous loader is
        // asked for the library and reports to baseLoaderCallback.
        if(!OpenCVLoader.initDebug()){
            String OpenCVVersion = "4.0.1";
            OpenCVLoader.initAsync(OpenCVVersion, this, baseLoaderCallback);
        } else {
            baseLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    public void onCameraViewStarted(int width, int height){
        // Sets runFlag before starting, so the new thread's loop runs.
        runFlag = true;
        // a finished thread cannot be started again, so use a fresh one after a restart
        if(myThread.getState() != Thread.State.NEW){
            myThread = new Thread(new MyThread());
        }
        myThread.start();
    }

    public void onCameraViewStopped(){
        // Clearing runFlag ends the loop after the current pass; the interrupt breaks a wait()
        // that has no frame yet.
        runFlag = false;
        myThread.interrupt();
    }

    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame){
        Mat mat_rgba = inputFrame.rgba();
        // Copies under the same lock the worker takes, so the worker never reads mImage mid-copy.
        // The first copy wakes the waiting worker, and the original frame is returned for display.
        synchronized (ReadBookActivity.this) {
            mat_rgba.copyTo(mImage);
            if(mCameraFrameReady == false) {
                mCameraFrameReady = true;
                ReadBookActivity.this.notify();
            }
            return mat_rgba;
        }
    }

    private void processPage(Mat firstMat){
        int idx = pageMatch(firstMat.getNativeObjAddr());
        Log.d("matchPage：","matchIdx=" + idx);
        // Misses count toward switching back: in PageMatch, every second consecutive miss
        // (switchCount 2, 4, ...) returns to CoverMatch so a new cover can be checked.
        if(idx == 0){
            switchCount++;
            if(switchCount % 2 == 0 && mMtchStatus == MatchStatus.Status_PageMatch){
                mMtchStatus = MatchStatus.Status_CoverMatch;
            }
        }else{
            switchCount = 0;
            // A match deletes the saved cover, so the next cover pass finds no file, cannot match,
            // and uploads.
            deleteCoverJpg();
            // Audio plays only when the page changes: with lastMatchIdx 3 and idx 5 it plays
            // page_5 of mBookId, and seeing 5 again plays nothing.
            if(idx != lastMatchIdx){
                lastMatchIdx = idx;
                String sMatIdx = "page_" + idx;
                mp3Player(mBookId, sMatIdx);
            }
        }
    }

    private void processCover(Mat firstMat){
        // The stored cover from an earlier pass is compared before the current image overwrites
        // it, so each pass compares consecutive cover images.
        String filePath = Okhttp.getRootDir() + "/capture_cover.jpg";
        File file = new File(filePath);
        boolean ret = false;
        if (file.exists()){
            ret = matchLastCover(firstMat.getNativeObjAddr(),filePath);
        }
        saveMatToJpg(firstMat,filePath);
        // A repeated cover resumes page matching for the current book; otherwise the image is
        // uploaded.
        if(ret){
            Log.d("matchPage：", "cover is same!");
            if(mMtchStatus == MatchStatus.Status_CoverMatch){
                mMtchStatus = MatchStatus.Status_PageMatch;
            }
        } else{
            if(mMtchStatus == MatchStatus.Status_CoverMatch){
                mMtchStatus = MatchStatus.Status_Upload;
            }
            String url = "http://api.example:8080/uploads";
            // The reply decides the next step. JSON with id and url, whose id resolves inside the
            // root directory, selects that book and starts the download with the optional token.
            // Every other outcome (failure, empty body, missing keys or bad JSON) moves Upload
            // back to PageMatch.
            Okhttp.upload(url, file, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                if(mMtchStatus == MatchStatus.Status_Upload){
                                    mMtchStatus = MatchStatus.Status_PageMatch;
                                }
                            }

                            @Override
                            public void onResponse(Call call, final Response response) throws IOException {
                                String result = response.body().string();
                                Log.d("matchPage：","onResponse" + result);
                                if(!TextUtils.isEmpty(result)){
                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        if(jsonObject.has("id") && jsonObject.has("url")
                                                && isInsideRootDir(jsonObject.optString("id"))){
                                            String bookId = jsonObject.optString("id");
                                            String downloadUrl = jsonObject.optString("url");
                                            String token = jsonObject.optString("token");
                                            // mBookId must be set before download, which builds
                                            // every path from it.
                                            mBookId = bookId;
                                            lastMatchIdx = 0;
                                            download(downloadUrl, token);
                                        }else{
                                            if(mMtchStatus == MatchStatus.Status_Upload){
                                                mMtchStatus = MatchStatus.Status_PageMatch;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if(mMtchStatus == MatchStatus.Status_Upload){
                                            mMtchStatus = MatchStatus.Status_PageMatch;
                                        }
                                    }
                                }else{
                                    if(mMtchStatus == MatchStatus.Status_Upload){
                                        mMtchStatus = MatchStatus.Status_PageMatch;
                                    }
                                }
                            }
                        });
        }
    }

    private void download(String url, String token){
        // An existing folder means the book was unpacked before, so its intro clip plays and its
        // page data loads at once. Otherwise the zip is fetched to <root>/<id>.zip and unpacked
        // into the root.
        if(mMtchStatus == MatchStatus.Status_Upload){
            mMtchStatus = MatchStatus.Status_Download;
        }
        String bookDir = Okhttp.getRootDir() + "/" + mBookId;
        File file = new File(bookDir);
        if(file.exists()){
            Log.d("matchPage：","book is exist!!!");
            String mp3 = "brief";
            mp3Player(mBookId, mp3);
            String jsonPath = Okhttp.getRootDir() + "/" + mBookId + "/page_list.json";
            boolean bRet = readMats(jsonPath);
            Log.d("matchPage：","readMats=" + bRet);
            if(mMtchStatus == MatchStatus.Status_Download){
                mMtchStatus = MatchStatus.Status_PageMatch;
            }
        } else {
            systemMp3Player(R.raw.have_new_book);
            final String zipPath = Okhttp.getRootDir() + "/" + mBookId + ".zip";
            Okhttp.download(url, token, zipPath, new Okhttp.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess() {
                            Log.d("matchPage：", "onDownloadSuccess");
                            // The intro clip and page data load only if unpacking succeeded, but
                            // the state returns to PageMatch either way, so matching does not stay
                            // blocked.
                            if(unZipFolder(zipPath)){
                                String mp3 = "brief";
                                mp3Player(mBookId, mp3);
                                String rootDir = Okhttp.getRootDir();
                                String jsonPath = rootDir + "/" + mBookId + "/page_list.json";
                                boolean bRet = readMats(jsonPath);
                                Log.d("matchPage：","readMats=" + bRet);
                            }
                            if(mMtchStatus == MatchStatus.Status_Download){
                                mMtchStatus = MatchStatus.Status_PageMatch;
                            }
                            // post runs the change on the UI thread that owns the view.
                            pb_main_download.post(new Runnable() {
                                @Override
                                public void run() {
                                    pb_main_download.setVisibility(View.INVISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onDownloading(final int progress) {
                            pb_main_download.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pb_main_download.getVisibility() == View.INVISIBLE) {
                                        pb_main_download.setVisibility(View.VISIBLE);
                                    }
                                    pb_main_download.setProgress(progress);
                                }
                            });
                        }

                        @Override
                        public void onDownloadFailed() {
                            Log.d("matchPage：", "onDownloadFailed");
                            if (mMtchStatus == MatchStatus.Status_Download) {
                                mMtchStatus = MatchStatus.Status_PageMatch;
                            }
                            pb_main_download.post(new Runnable() {
                                @Override
                                public void run() {
                                    pb_main_download.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
            );
        }
    }

    /**
     * Resolves both root and root/name to canonical paths and accepts name only when the result
     * lies under root plus a separator. For example, "abc" passes, "../abc" resolves outside and
     * fails, and "." resolves to root itself, which lacks the trailing separator and fails. Empty
     * names and IOExceptions give false.
     */
    private static boolean isInsideRootDir(String name){
        if(TextUtils.isEmpty(name)){
            return false;
        }
        try {
            String rootDir = Okhttp.getRootDir();
            File base = new File(rootDir + "/").getCanonicalFile();
            File target = new File(rootDir + "/" + name).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator stops a sibling such as root2 from passing a plain prefix
            // test against root.
            if(!basePath.endsWith(File.separator)){
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unpacks into the root directory and deletes the zip only after success; any exception is
     * logged and treated as failure, which leaves the zip in place.
     */
    private boolean unZipFolder(String zipPath){
        String rootDir = Okhttp.getRootDir();
        boolean zipRet = false;
        try {
           zipRet = Okhttp.unZipFolder(zipPath, rootDir);
        } catch (Exception e) {
            Log.d("matchPage:", "unZip failed!!!");
        }
        if(zipRet){
            Log.d("matchPage:", "unZip success!!!");
            File file = new File(zipPath);
            if (file.exists()){
                file.delete();
            }
        }
        return zipRet;
    }

    /**
     * Replaces fileName with a quality-100 JPEG of the Mat, converted through an ARGB_8888 bitmap
     * of the same width and height; a write error is only printed.
     */
    private void saveMatToJpg(Mat capMat,String fileName){
        File f = new File(fileName);
        if(f.exists()){
            f.delete();
        }

        Bitmap newBitMap = Bitmap.createBitmap(capMat.cols(), capMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(capMat, newBitMap);
        try (FileOutputStream out = new FileOutputStream(f))
        {
            newBitMap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the saved cover, so the next cover pass has nothing to match and uploads.
     */
    private void deleteCoverJpg(){
        String filePath = Okhttp.getRootDir() + "/capture_cover.jpg";
        File file = new File(filePath);
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * Releases any current player first, then plays <root>/<book>/<name>, choosing .amr over .mp3
     * when the .amr file exists. Any exception is swallowed, including the one from start() when
     * MediaPlayer.create returns null, so a missing clip just plays nothing.
     */
    private void mp3Player(String curBookId, String curPagMat){
        if(mPlayer != null){
            if(mPlayer.isPlaying()){
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }

        try {
            String rootDir = Okhttp.getRootDir();
            String mp3 = rootDir + "/" + curBookId + "/" + curPagMat + ".mp3";
            String amr = rootDir + "/" + curBookId + "/" + curPagMat + ".amr";
            File file = new File(amr);
            if(file.exists()){
                mp3 = amr;
            }
            mPlayer = MediaPlayer.create(this, Uri.parse(mp3));
            mPlayer.start();
        } catch (Exception e) { }
    }

    /**
     * Replaces the player in the same way, but plays a clip from the app's raw resources.
     */
    private void systemMp3Player(int mediaID){
        if(mPlayer != null){
            if(mPlayer.isPlaying()){
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        try {
            mPlayer = MediaPlayer.create(this, mediaID);
            mPlayer.start();
        } catch (Exception e) { }
    }

    /**
     * Stops and releases the player, so a later play call starts from null.
     */
    private void mp3Stop(){
        if(mPlayer != null){
            if(mPlayer.isPlaying()){
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Worker loop: waits for the first frame, then on each pass copies and prepares the latest
     * frame and dispatches it by mMtchStatus until runFlag is cleared.
     */
    class MyThread implements Runnable {
        public void run() {
            while (runFlag) {
                synchronized (ReadBookActivity.this) {
                    try {
                        while (mCameraFrameReady == false) {
                            Log.d("matchPage：","thread wait");
                            ReadBookActivity.this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // While downloading, the frame is skipped without any processing.
                if (mMtchStatus == MatchStatus.Status_Download) {
                    continue;
                }

                Mat bImage = new Mat();
                synchronized (ReadBookActivity.this) {
                    // The gray conversion runs under the lock because onCameraFrame may be
                    // rewriting mImage; later steps work on the private copy.
                    Imgproc.cvtColor(mImage, bImage,Imgproc.COLOR_RGBA2GRAY);
                }
                // Rotates 90 degrees counterclockwise and then mirrors left to right (flip code 1)
                // before native correction.
                Core.rotate(bImage, bImage,Core.ROTATE_90_COUNTERCLOCKWISE);
                Core.flip(bImage, bImage, 1);
                final Mat resultImg = new Mat();
                imgCorrect(bImage.getNativeObjAddr(), resultImg.getNativeObjAddr());
                // These are separate checks, so when processCover moves to PageMatch or Upload,
                // the same image is page-matched in the same pass.
                if (mMtchStatus == MatchStatus.Status_CoverMatch) {
                    Log.d("matchPage：", "mMtchStatus=" + mMtchStatus);
                    processCover(resultImg);
                }
                if(mMtchStatus == MatchStatus.Status_PageMatch || mMtchStatus == MatchStatus.Status_Upload){
                    Log.d("matchPage：","mMtchStatus=" + mMtchStatus);
                    processPage(resultImg);
                }
                // Frees the native memory of this pass's two Mats; a new pair is created on each
                // pass.
                bImage.release();
                resultImg.release();
            }
            Log.d("MyThread","matchPage finish processing thread");
        }
    }

}
