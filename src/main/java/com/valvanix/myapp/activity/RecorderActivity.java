/*
 * Runs a picture-book dubbing screen in which OpenCV back-camera frames are copied by
 * onCameraFrame into a shared Mat that a worker thread rotates, converts to grey and processes
 * according to mMtchStatus. In cover mode the frame is compared with the last saved cover capture
 * and, when it differs, uploaded. A reply carrying an id and url selects the book, whose folder is
 * reused or downloaded and unzipped before readMats loads its page data. In page mode the native
 * pageMatch picks a page whose audio is played and whose recording button writes a per-page .amr
 * file. mMtchStatus is shared by the UI thread, the worker and the network callbacks and moves
 * CoverMatch, Upload, Download, PageMatch, with Recorder entered from PageMatch and left back to
 * it, while upload, reply, download and unzip failures fall back to CoverMatch. OpenCV, and so the
 * camera and worker, only start once all four runtime permissions are granted.
 */
package com.valvanix.myapp.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvanix.myapp.BaseActivity;
import com.valvanix.myapp.R;
import com.valvanix.myapp.net.Okhttp;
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
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/*
 *权限：
 *1、相机；
 *2、读取SD卡；
 *3、写SD卡；
 *4、录音；
 *
 */
public class RecorderActivity extends BaseActivity implements CvCameraViewListener2 {

    /**
     * The single player shared by mp3Player, systemMp3Player and mp3Stop; each releases the
     * previous instance before creating another, so at most one sound plays at a time.
     */
    private MediaPlayer mPlayer = null; //播放器
    /**
     * Null whenever no recording was set up; amrStop relies on this to tell a delayed start that
     * never happened from a running recording.
     */
    private  MediaRecorder mRecorder = null; //录音

    private CameraBridgeViewBase mOpenCvCameraView; //UI摄像机

    private Button m_ButtonBack;    //返回按钮
    private TextView mTitleTxt;     //标题栏
    private TextView btn_right;

    private ProgressBar pb_main_download;
    private ImageView iv_anim;
    private ImageView iv_recorder;
    private TextView tv_recorder;
    private ImageView showimg;

    /**
     * Set by the record and stop buttons on the UI thread; the delayed start in the record handler
     * and onDestroy both use it to cancel a pending start.
     */
    private boolean isRecording = false;
    private HomeBtnReceiver innerReceiver;
    /**
     * Latest camera frame, written in onCameraFrame and read by the worker, both while holding the
     * activity's monitor.
     */
    private Mat mImage;
    /**
     * Worker's rotated copy of mImage; the upload reply copies it under the same monitor to show
     * the recognised cover.
     */
    private Mat mUseImage;

    static {
        System.loadLibrary("image_process");
    }

    public enum MatchStatus{
        Status_PageMatch,
        Status_CoverMatch,
        Status_Upload,
        Status_Download,
        Status_Recorder
    }

    /**
     * Every transition checks the expected current stage before changing it, so a late network
     * callback cannot overwrite a stage it did not start from.
     */
    private MatchStatus mMtchStatus; //匹配状态
    /**
     * Turned true by the first frame; the worker waits on the activity monitor until then.
     */
    private boolean mCameraFrameReady = false;
    /**
     * A Thread can be started only once, so onCameraViewStarted replaces this one whenever it is
     * no longer NEW.
     */
    private Thread myThread;
    private boolean runFlag = true;
    /**
     * 0 stands for the book's brief (cover) and is set on each new book; other values are the page
     * last reported by pageMatch and choose both the replay check and the recording file name.
     */
    private int lastMatchIdx = 0;
    /**
     * Empty until an upload reply names a book; used as the folder name under the root directory
     * for audio, recordings and page data.
     */
    private String mBookId = ""; //当前书籍的ID

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorder);

        findView();
        regBoardcast(); //注册广播
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 不锁屏

        mOpenCvCameraView = findViewById(R.id.java_surface_view); //openCV UI摄像机
        mOpenCvCameraView.setVisibility(SurfaceView.VISIBLE);
        mOpenCvCameraView.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
        mOpenCvCameraView.setCvCameraViewListener(this);

        // When a permission is missing the request is sent and OpenCV start-up is deferred to
        // onRequestPermissionsResult.
        if (hasAllPermission()){
            initOpenCV(); //初始化摄像机组件
        }

        // Removing the capture from an earlier run makes the first processed frame count as a new
        // cover, so it is always uploaded.
        deleteCoverJpg();

        mMtchStatus = MatchStatus.Status_CoverMatch;

        if (!Okhttp.isNetworkConnected(this)){
            systemMp3Player(R.raw.network_not_available);
        }

        // These start empty; copyTo and rotate size them to the frame on first use.
        mImage = new Mat();
        mUseImage = new Mat();

        // Created but not started; onCameraViewStarted starts it once the camera delivers frames.
        myThread = new Thread(new RecorderActivity.MyThread());
    }

    /*********************************************************
     * 函数名称：findView
     *
     * 函数功能：UI控件实例化，设置点击、焦点等消息响应函数
     *********************************************************/
    private void findView() {
        mTitleTxt = findViewById(R.id.title);
        mTitleTxt.setText("绘本配音");
        m_ButtonBack = findViewById(R.id.btn_left);
        btn_right = findViewById(R.id.btn_right);
        iv_anim = findViewById(R.id.iv_anim);
        iv_recorder = findViewById(R.id.iv_recorder);
        tv_recorder = findViewById(R.id.tv_recorder);
        showimg = findViewById(R.id.showimg);
        setImageSize();
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setText("");
        Drawable right_drawable = getResources().getDrawable(R.drawable.btn_right_del);
        btn_right.setBackground(right_drawable);
        m_ButtonBack.setVisibility(View.VISIBLE);
        m_ButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mBookId stays empty until a server reply recognises a cover, so there is no
                // folder to clean yet.
                if (mBookId.length() == 0){
                    showMessage("请先识别绘本才能删除");
                }else{
                    deleteAmrFile(mBookId);
                }
            }
        });

        pb_main_download = findViewById(R.id.pb_main_download);

        iv_recorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording is only offered once a book is recognised and pages are being matched.
                if (mMtchStatus != MatchStatus.Status_PageMatch){
                    showMessage("请先识别绘本才能配音");
                }else{
                    isRecording = true;
                    setBtnRecorder(isRecording);

                    if (mMtchStatus == MatchStatus.Status_PageMatch){
                        mMtchStatus = MatchStatus.Status_Recorder;
                    }
                    // The prompt plays first and recording starts 200 ms later so the prompt is
                    // not captured; entering Recorder status also makes the worker skip frames,
                    // keeping lastMatchIdx and the target file fixed while recording.
                    systemMp3Player(R.raw.start_record);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isRecording){ //200 毫秒内已点停止或已离开时不再开始
                                recorderStart();
                            }
                        }
                    },200);
                }
            }
        });

        iv_anim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag before amrStop also cancels a start still waiting in the 200
                // ms delay, in which case amrStop finds no recorder.
                isRecording = false;
                setBtnRecorder(isRecording);

                // Returns to page matching only if recording was really entered, so stopping never
                // overrides Upload or Download.
                if (mMtchStatus == MatchStatus.Status_Recorder){
                    mMtchStatus = MatchStatus.Status_PageMatch;
                }
                amrStop();
            }
        });
    }

    private void setImageSize(){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screen_w = dm.widthPixels;
        int screen_h = dm.heightPixels;
        // Only screens shorter than 2030 px get the image shrunk to 80 % and centred; for example
        // a 1000 px wide image on a 1080 px screen becomes 800 px with 140 px side margins. The
        // scaling uses the width and height set in showimg's layout params.
        if (screen_h < 2030){
            LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) showimg.getLayoutParams();
            int img_w = p1.width * 8 / 10;
            int img_h = p1.height * 8 / 10;
            ViewGroup.MarginLayoutParams p0 = new ViewGroup.MarginLayoutParams(p1);//复制showimg当前的布局参数
            int mar = (screen_w - img_w) / 2;
            p0.leftMargin = mar;
            p0.rightMargin = mar;
            p0.topMargin  = 20;
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(p0);//根据height、width、topMargin、bottomMargin的值，leftMargin的值等构造LayoutParams
            p2.width = img_w;
            p2.height = img_h;
            showimg.setLayoutParams(p2);//设置showimg布局p2

            showimg.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**************************************************************
     *  函数名称：regBoardcast
     *  功能描述：注册广播接收消息
     **************************************************************/
    private void regBoardcast() {
        innerReceiver = new HomeBtnReceiver();
        // The system sends this action when the Home key is pressed, with reason "homekey"; the
        // receiver finishes the activity, and onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(innerReceiver, intentFilter);
    }

    /**************************************************************
     *  函数名称：setBtnRecorder
     *  功能描述：录音按钮设置动画
     **************************************************************/
    private void setBtnRecorder(boolean isRecord){
        Tools.printLog("==recorder===" + isRecord);
        if (isRecord){
            iv_anim.setVisibility(View.VISIBLE);
            iv_recorder.setVisibility(View.GONE);
            tv_recorder.setText("停止录音");
        }else{
            iv_anim.setVisibility(View.GONE);
            iv_recorder.setVisibility(View.VISIBLE);
            tv_recorder.setText("开始录音");
        }
        //设置动画
        setAnim(isRecord);
    }

    private void setAnim(boolean isRecord){
        AnimationDrawable anim = (AnimationDrawable) iv_anim.getBackground();
        if (anim != null){
            // Starts only when not already running, but stops whenever isRecord is false; for
            // example (running, true) does nothing while (running, false) stops.
            if (!anim.isRunning() || !isRecord){
                if (isRecord){
                    anim.start();
                }else{
                    anim.stop();
                }
            }
        }
    }

    private boolean hasAllPermission() {
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };
        ArrayList<String> toApplyList = new ArrayList<>();
        for (String perm : permissions) {
            // Only missing permissions are collected, so a fully granted app sends no request.
            if (ContextCompat.checkSelfPermission(RecorderActivity.this, perm) != PackageManager.PERMISSION_GRANTED) {
                toApplyList.add(perm);
                // 进入到这里代表没有权限.
            }
        }
        if (!toApplyList.isEmpty()) {
            String[] tmpList = new String[toApplyList.size()];
            // Request code 123 is the one onRequestPermissionsResult checks; returning false makes
            // callers wait for that result before starting OpenCV.
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
            return false;
        }
        return true;
    }

    public void requestPermissionsResult(){
        // Checked again because the user may have granted only part of the list.
        if (hasAllPermission()){
            initOpenCV(); //初始化摄像机组件
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123) {
            // A single denial ends the flow without asking again, so the camera stays off until
            // the activity is recreated.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) return; //被拒绝时不再申请
            }
            requestPermissionsResult();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disabling the view stops the camera, which calls onCameraViewStopped and ends the worker
        // loop.
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
        mp3Stop(); //释放播放器
    }

    @Override
    public void onResume() {
        super.onResume();


        // Restarts the camera after a pause; on first launch enableView is also called from the
        // OpenCV loader callback.
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.enableView();

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // Guarded because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        try{
            unregisterReceiver(innerReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
        mp3Stop(); //释放播放器
        // Clearing the flag stops a 200 ms delayed start from recording after teardown; amrStop
        // then releases any running recorder.
        isRecording = false;
        amrStop(); //正在录音时停止并释放录音
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        switch (keyCode) {
            // Back finishes the activity and the event is consumed; every other key takes the
            // default path.
            case KeyEvent.KEYCODE_BACK: { // 取消键
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, keyevent);
    }

    private BaseLoaderCallback  baseLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                // Enabling the view opens the camera, which leads to onCameraViewStarted and the
                // worker thread.
                case BaseLoaderCallback.SUCCESS:
                {
                    mOpenCvCameraView.enableView();
                    break;
                }

                default:
                {
                    // Non-success statuses are left to the base callback's own handling.
                    super.onManagerConnected(status);
                    break;
                }
            }
        }
    };

    private void initOpenCV(){
        // initDebug uses OpenCV libraries packaged with the app; when that fails the async loader
        // with version "4.0.1" is used, otherwise the success callback is called directly on this
        // thread.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("4.0.1", this, baseLoaderCallback);
        } else {
            baseLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    public void recorderStart(){
        String rootdir = Okhttp.getRootDir();
        // Index 0 records the brief, e.g. root/<id>/brief.amr, and page 3 records
        // root/<id>/page_3.amr; mp3Player prefers these .amr files over the book's .mp3 of the
        // same name.
        if (lastMatchIdx == 0){
            String recorderPath = rootdir + "/" + mBookId + "/brief.amr";
            amrRecorder(recorderPath);
        }else{
            String recorderPath = rootdir + "/" + mBookId + "/page_"+lastMatchIdx+".amr";
            amrRecorder(recorderPath);
        }
    }

    /*****************************************************************************************************************
     ********************************************相机各事件响应函数****************************************************
     ****************************************************************************************************************/

    class MyThread implements Runnable{
        @Override
        public void run(){
            // runFlag is cleared by onCameraViewStopped; it is checked once per pass.
            while(runFlag){
                synchronized (RecorderActivity.this){
                    try{
                        // wait releases the monitor so onCameraFrame can copy a frame and notify;
                        // once the flag is true the worker no longer waits.
                        while (!mCameraFrameReady){
                            Log.d("matchPage：", "thread wait");
                            RecorderActivity.this.wait();
                        }
                    }catch (InterruptedException e){
                        // An interrupt from onCameraViewStopped ends the wait; the rest of this
                        // pass still runs before runFlag is checked again.
                        e.printStackTrace();
                    }
                }

                // Downloading and recording skip processing, so no upload starts and lastMatchIdx
                // cannot change meanwhile.
                if (mMtchStatus == MatchStatus.Status_Download) continue;
                if (mMtchStatus == MatchStatus.Status_Recorder) continue;

                synchronized (RecorderActivity.this){
                    // Holding the monitor keeps onCameraFrame from overwriting mImage
                    // mid-rotation; width and height swap, e.g. a 640x480 frame becomes 480x640.
                    Core.rotate(mImage, mUseImage, Core.ROTATE_90_CLOCKWISE); //旋转90度，并赋值给mUseImage
                }
                // A fresh grey Mat per pass, released at the end of the pass to free its native
                // memory.
                Mat mGray = new Mat();
                Imgproc.cvtColor(mUseImage, mGray, Imgproc.COLOR_RGBA2GRAY); //转灰度图
                // In Upload status neither branch runs, so passes do nothing until the reply moves
                // the stage.
                if (mMtchStatus == MatchStatus.Status_CoverMatch) {
                    Log.d("matchPage：", "mMtchStatus=" + mMtchStatus);
                    processCover(mGray);
                }
                if (mMtchStatus == MatchStatus.Status_PageMatch){
                    Log.d("matchPage：", "mMtchStatus=" + mMtchStatus);
                    processPage(mGray);
                }
                mGray.release();
            }
            Log.d("MyThread", "matchPage finish processing thread");
        }
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        runFlag = true;
        // 线程只能启动一次，相机重新启动时需要新建线程
        if (myThread.getState() != Thread.State.NEW) {
            myThread = new Thread(new RecorderActivity.MyThread());
        }
        myThread.start();
    }

    @Override
    public void onCameraViewStopped() {
        // The interrupt wakes a worker still waiting for the first frame so it can see runFlag.
        runFlag = false;
        myThread.interrupt();
    }

    @Override
    public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
        Mat rgba = inputFrame.rgba(); //取一帧

        synchronized (this){
            rgba.copyTo(mImage); //相机会复用这一帧的内存，复制一份给处理线程
            if (!mCameraFrameReady){
                mCameraFrameReady = true;
                // Only the first frame needs to wake the worker, since the flag is never cleared
                // afterwards.
                this.notify();
            }
        }
        // Returning the frame unchanged shows the plain camera preview.
        return rgba;
    }

    private void processPage(Mat mat){
        // A result of 0 is treated as no page found.
        int matchIdx = pageMatch(mat.getNativeObjAddr());
        Log.d("matchPage：", "matchIdx=" + matchIdx);
        // Only a newly seen page reacts: with lastMatchIdx 2, a result of 2 does nothing, while 5
        // plays page_5 and shows the frame.
        if (matchIdx != 0 && matchIdx != lastMatchIdx){
            lastMatchIdx = matchIdx;
            String fileName = "page_"+matchIdx;
            mp3Player(mBookId, fileName);
            final Mat shown = mUseImage.clone(); //处理线程还会改写 mUseImage
            // The bitmap is built and shown on the UI thread, as views must be updated there;
            // ARGB_8888 matches the four-channel RGBA mUseImage.
            showimg.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap newBitMap = Bitmap.createBitmap(shown.cols(), shown.rows(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(shown, newBitMap);
                    showimg.setImageBitmap(newBitMap);
                }
            });
        }
    }

    private void processCover(Mat mat){
        String rootdir = Okhttp.getRootDir();
        String coverPath = rootdir + "/capture_cover.jpg";
        boolean isSame = false;
        File file = new File(coverPath);
        // Comparison only happens when an earlier capture exists; the first pass of a session
        // always counts as a new cover.
        if(file.exists()){
            isSame = matchLastCover(mat.getNativeObjAddr(), coverPath); //判断是否相同的封面
        }

        // The current frame always replaces the capture, so the next pass is compared with this
        // one and a cover held still is uploaded only once.
        saveMatToJpg(mat, coverPath);

        if (isSame){
            Log.d("matchPage：", "cover is same!");
            return;
        }else{
            // Moving to Upload stops further cover processing until the reply or failure sets the
            // stage again.
            if (mMtchStatus == MatchStatus.Status_CoverMatch){
                mMtchStatus = MatchStatus.Status_Upload;
            }
        }

        String url = "http://upload.example:8080/uploads";
        // Sends the JPEG just written by saveMatToJpg, since file points at the same path.
        Okhttp.upload(url, file, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Going back to CoverMatch lets the next differing frame trigger another upload.
                if (mMtchStatus == MatchStatus.Status_Upload){
                    mMtchStatus = MatchStatus.Status_CoverMatch;
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.d("matchPage：", "onResponse" + json);
                if (TextUtils.isEmpty(json) == false){
                    try {
                        JSONObject jo = new JSONObject(json);
                        // The id must resolve inside the root directory because it is used
                        // directly as a folder name for reads, writes and deletes.
                        if (jo.has("id") && jo.has("url") && isInsideRootDir(Okhttp.getRootDir(), jo.optString("id"))){
                            String id = jo.optString("id");
                            String downloadUrl = jo.optString("url");
                            String token = jo.optString("token");
                            mBookId = id;
                            // Resetting to 0 makes the next recording the brief and any page count
                            // as new.
                            lastMatchIdx = 0;
                            final Mat shown = new Mat();
                            // The worker rewrites mUseImage under this monitor, so the copy is
                            // taken while holding it.
                            synchronized (RecorderActivity.this){ //处理线程还会改写 mUseImage
                                mUseImage.copyTo(shown);
                            }
                            showimg.post(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap newBitMap = Bitmap.createBitmap(shown.cols(), shown.rows(), Bitmap.Config.ARGB_8888);
                                    Utils.matToBitmap(shown, newBitMap);
                                    showimg.setImageBitmap(newBitMap);
                                }
                            });
                            download(downloadUrl, token);
                        }else{
                            if (mMtchStatus == MatchStatus.Status_Upload){
                                mMtchStatus = MatchStatus.Status_CoverMatch;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mMtchStatus == MatchStatus.Status_Upload){
                            mMtchStatus = MatchStatus.Status_CoverMatch;
                        }
                    }
                }else{
                    if (mMtchStatus == MatchStatus.Status_Upload){
                        mMtchStatus = MatchStatus.Status_CoverMatch;
                    }
                }

            }
        });
    }

    private void download(String url, String token){
        // Entering Download makes the worker skip frames until the book is ready or the download
        // fails.
        if (mMtchStatus == MatchStatus.Status_Upload){
            mMtchStatus = MatchStatus.Status_Download;
        }

        String rootdir = Okhttp.getRootDir();
        String bookDir = rootdir + "/" + mBookId;
        File bookFile = new File(bookDir);
        // An existing folder is reused: the brief plays, page_list.json is loaded and page
        // matching starts with no network call.
        if (bookFile.exists()){
            Log.d("matchPage：", "book is exist!!!");
            String fileName = "brief";
            mp3Player(mBookId, fileName);
            String pagelistPath = rootdir + "/" + mBookId + "/page_list.json";
            boolean isRead = readMats(pagelistPath);
            Log.d("matchPage：", "readMats=" + isRead);
            if (mMtchStatus == MatchStatus.Status_Download){
                mMtchStatus = MatchStatus.Status_PageMatch;
            }
            return;
        }

        systemMp3Player(R.raw.have_new_book);
        // The zip is saved as root/<id>.zip and extracted into the root; later reads expect it to
        // create the root/<id> folder.
        String downloadPath = rootdir + "/" + mBookId + ".zip";
        Okhttp.download(url, token, downloadPath, new Okhttp.OnDownloadListener() {

            @Override
            public void onDownloadSuccess() {
                Log.d("matchPage：", "onDownloadSuccess");
                // After extraction the same steps as the existing-folder case run: brief audio,
                // page data, then PageMatch.
                boolean unZipOk = unZipFolder(downloadPath);
                if (unZipOk){
                    String fileName = "brief";
                    mp3Player(mBookId, fileName);
                    String rootdir = Okhttp.getRootDir();
                    String pagelistPath = rootdir + "/" + mBookId + "/page_list.json";
                    boolean isRead = readMats(pagelistPath);
                    Log.d("matchPage：", "readMats=" + isRead);
                    if (mMtchStatus == MatchStatus.Status_Download){
                        mMtchStatus = MatchStatus.Status_PageMatch;
                    }
                }else{
                    // A failed extraction returns to cover matching so the book can be recognised
                    // again.
                    if (mMtchStatus == MatchStatus.Status_Download){
                        mMtchStatus = MatchStatus.Status_CoverMatch;
                    }
                }

                pb_main_download.post(new Runnable() {
                    @Override
                    public void run() {
                        pb_main_download.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onDownloading(int progress) {
                // Progress arrives off the UI thread, so view changes are posted; the bar is made
                // visible on the first update.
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
                // Back to cover matching so a later frame can trigger a new upload.
                if (mMtchStatus == MatchStatus.Status_Download){
                    mMtchStatus = MatchStatus.Status_CoverMatch;
                }
                pb_main_download.post(new Runnable() {
                    @Override
                    public void run() {
                        pb_main_download.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    private boolean unZipFolder(String downloadPath){
        String rootdir = Okhttp.getRootDir();
        boolean isOk = false;
        try {
            // Any exception counts as failure and is only logged.
            isOk = Okhttp.unZipFolder(downloadPath, rootdir);
        } catch (Exception e) {
            Log.d("matchPage:", "unZip failed!!!");
        }
        // The archive is deleted only after a successful extraction; a failed one stays on disk.
        if (isOk){
            Log.d("matchPage:", "unZip success!!!");
            File file = new File(downloadPath);
            if (file.exists()){
                file.delete();
            }
        }
        return isOk;
    }

    private void saveMatToJpg(Mat mat, String path){
        File file = new File(path);
        // Any old file is removed first so a failed write does not leave the previous image
        // behind.
        if (file.exists()){
            file.delete();
        }
        // matToBitmap accepts one-, three- or four-channel 8-bit Mats, so the grey frame is
        // expanded into an ARGB bitmap of the same size.
        Bitmap newBitMap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, newBitMap);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 gives the least lossy JPEG for the later cover comparison.
            newBitMap.compress(Bitmap.CompressFormat.JPEG,100,out);
            out.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static boolean isInsideRootDir(String rootdir, String name){
        try {
            // Canonical paths resolve "." , ".." and symbolic links before the check.
            File base = new File(rootdir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // Appending the separator makes root /a accept /a/x but reject /a2/x; a name like
            // "../b" resolves to /b and fails.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void deleteCoverJpg(){
        String rootdir = Okhttp.getRootDir();
        String coverPath = rootdir + "/capture_cover.jpg";
        File file = new File(coverPath);
        if (file.exists()){
            file.delete();
        }
    }

    /*****************************************************************************************************************
     ********************************************声音播放控制函数******************************************************
     ****************************************************************************************************************/

    private void mp3Player(String bookid, String filename) {
        // The previous player is stopped and released first so no two sounds overlap.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        try {
            String rootdir = Okhttp.getRootDir();
            String tmpPathMp3 = rootdir + "/" + bookid + "/" + filename + ".mp3";
            String tmpPathAmr = rootdir + "/" + bookid + "/" + filename + ".amr";
            File tmpFile = new File(tmpPathAmr);
            // A user's recording takes precedence over the book's bundled mp3 of the same base
            // name.
            if (tmpFile.exists()){
                tmpPathMp3 = tmpPathAmr;
            }
            // If create returns null, the start call throws, the empty catch swallows it and
            // mPlayer stays null, so nothing plays.
            mPlayer = MediaPlayer.create(this, Uri.parse(tmpPathMp3));

            mPlayer.start();
        } catch (Exception e) {

        }
    }

    private void systemMp3Player(int resid) {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        try {
            // Plays a prompt bundled in the app's raw resources rather than a book file.
            mPlayer = MediaPlayer.create(this, resid);
            mPlayer.start();
        } catch (Exception e) {

        }
    }

    private void mp3Stop() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void amrRecorder(String path){
        Log.d("recorderProcess:", "start");
        // A new recorder per recording; the setters follow the order MediaRecorder requires:
        // source, output format, encoder, output file, then prepare and start.
        mRecorder = new MediaRecorder();
        try{
            //设置音频录制的声音源为麦克风
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //设置录制音频的输出格式为默认格式
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            //设置音频的编码格式为amr   MediaRecorder.AudioEncoder.AMR_NB
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(path);

            mRecorder.prepare();
            mRecorder.start();
        }catch(IllegalStateException e){
            Log.d("recorder failed：", e.getMessage());
        }catch(IOException e){
            Log.d("recorder failed：", e.getMessage());
        }
    }

    private void amrStop(){
        Log.d("recorderProcess:", "stop");
        // 录音尚未开始（延时启动前就停止）
        if (mRecorder == null) return;
        try{
            // stop throws a RuntimeException when no valid audio was captured, e.g. an immediate
            // stop; the catch resets and releases so mRecorder is always null afterwards.
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        } catch(RuntimeException e){
            Log.d("recorder", e.toString());
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void deleteAmrFile(String bookid){
        Log.d("recorderProcess:", "deleteAmrFile");
        String rootdir = Okhttp.getRootDir();
        String dirPath = rootdir + "/" + bookid;
        File file = new File(dirPath);
        // A book that was never downloaded has no folder and nothing to delete.
        if (file.exists() == false) return;
        File allfile[] = file.listFiles();
        if (allfile != null && allfile.length > 0){
            for (File f:allfile) {
                String fileName = f.getName();
                // Any name containing ".amr" is deleted, e.g. brief.amr and page_2.amr, after
                // which mp3Player falls back to the book's mp3 files.
                int index = fileName.indexOf(".amr");
                if (index != -1){
                    Log.d("deleteAmrFile:", fileName);
                    f.delete();
                }
            }
        }
    }

    /******************************************************************************************************************
     **********************************************广播消息处理函数*****************************************************
     *****************************************************************************************************************/
    // 内部类
    class HomeBtnReceiver extends BroadcastReceiver {
        /**
         * Extras key that ACTION_CLOSE_SYSTEM_DIALOGS uses to carry its reason.
         */
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        /**
         * Reason value sent when the Home key closes system dialogs.
         */
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    // Other reasons, such as the recent-apps key, leave the activity running.
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        finish();//finish掉这个activity
                    }
                }
            }
        }
    }

    /**
     * Result is the matched page index, with 0 handled by processPage as no match.
     */
    public native int pageMatch(long matAddr);
    /**
     * processCover skips the upload when this returns true for the current grey frame and the
     * saved capture path.
     */
    public native boolean matchLastCover(long matAddr, String path);
    /**
     * Called with the book's page_list.json path before page matching; its result is only logged.
     */
    public native boolean readMats(String path);

}
