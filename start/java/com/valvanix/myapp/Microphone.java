/*
 * Replaces MediaRecorder.stop under Robolectric for tests whose @Config lists it, as AppStart
 * does. The parent shadow updates the recorder's state first, and then the file is written.
 */
package com.valvanix.myapp;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 启动时手机的麦克风：应用开始的录音停止时，在它给的输出文件里写下一秒的 AMR 声音（50 帧），
 * 并记下 "[recorded] 路径"，由 AppStart 在这一步之后打印。
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes());
            for (int i = 0; i < 50; i++) {
                byte[] frame = new byte[13];    // 4.75 kbit/s 的一帧：帧头和 12 字节
                frame[0] = 0x04;
                out.write(frame);
            }
        } catch (IOException e) {
            // stop declares no checked exception, so a write failure is rethrown unchecked from
            // the app's stop call.
            throw new IllegalStateException(e);
        }
        AppStart.heard.add("[recorded] " + getOutputPath());
    }
}
