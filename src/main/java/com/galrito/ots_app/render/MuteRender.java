/*
 * Builds one solid black I420 frame at construction and, while muted, hands that same buffer to a
 * PreviewCallback at a throttled rate on a background thread. The constructor starts the thread.
 * setMute toggles emission, and close or setClosed(true) ends the loop. isMute and isClosed are
 * volatile because other threads write them while the worker reads them.
 */
package com.galrito.ots_app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.libyuv.util.YuvUtil;

import java.nio.ByteBuffer;

/**
 * 生成一帧黑色的假视频数据（I420），在静音时按固定间隔回调给预览。
 */
public class MuteRender implements Runnable, AutoCloseable {
    private final String TAG = MuteRender.class.getName();
    private PreviewCallback previewCallback;
    private volatile boolean isMute;
    private Thread thread;
    private int intervalInMillis;
    private int imageWidth;
    private int imageHeight;
    private byte[] imageData;
    private long lastSendTime;
    private volatile boolean isClosed;

    public MuteRender(PreviewCallback previewCallback, int imageWidth, int imageHeight) {
        this.previewCallback = previewCallback;
        isMute = false;
        // 66 ms between frames gives about 15 frames per second (1000 / 66 ≈ 15.2).
        intervalInMillis = 66;
        lastSendTime = 0;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        imageData = buildImage();
        thread = new Thread(this, "MuteRender");
        // The worker starts here, so frames flow as soon as setMute(true) is called.
        thread.start();
    }

    private byte[] buildImage() {
        //采用安卓画板生成数据
        int pixelByteSize = 4;
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.argb(255, 0, 0, 0));
        Rect rect = new Rect(0, 0, imageWidth, imageHeight);
        canvas.drawRect(rect, paint);
        // ARGB_8888 uses 4 bytes per pixel, so 640x480 copies out 1,228,800 bytes.
        ByteBuffer dest = ByteBuffer.allocate(imageWidth * imageHeight * pixelByteSize);
        bitmap.copyPixelsToBuffer(dest);
        byte[] array = dest.array();
        Log.d(TAG, "生成图片ARGB大小为" + array.length);
        // I420 has a full Y plane plus quarter-size U and V: 640x480 gives 307,200 + 2 × 76,800 =
        // 460,800 bytes.
        int i420Length = imageWidth * imageHeight * 3 / 2;
        byte[] i420 = new byte[i420Length];
        YuvUtil.toI420(array, imageWidth, imageHeight, array.length, i420);
        Log.d(TAG, "生成图片I420大小为" + i420Length);
        return i420;
    }

    private void process() {
        // The worker polls every 10 ms while muted, and this check drops polls until the interval
        // has elapsed.
        if (System.currentTimeMillis() - lastSendTime < intervalInMillis) {
            return;
        }

        lastSendTime = System.currentTimeMillis();
        // The same array is passed every time, so edits by the receiver show in later frames.
        previewCallback.onFrame(imageWidth, imageHeight, imageData);
    }

    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void close() {
        // run() sees the flag only after its current sleep, which can last up to 3 s.
        isClosed = true;
    }

    public int getIntervalInMillis() {
        return intervalInMillis;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public boolean isMute() {
        return isMute;
    }

    @Override
    //如果同方法不要多次开启新线程。因为里面死循环，会起到完全占满CPU的作用。
    public void run() {
        while (!isClosed) {
            int sleepMillis = 200;
            // When not muted it waits 200 ms between checks. An exception from process or the
            // callback makes the next wait 3000 ms.
            if (isMute) {
                try {
                    process();
                    sleep(10);
                    continue;
                } catch (Exception e) {
                    Log.d(TAG, "视频静音线程崩溃，将在3s后重启：" + e.getMessage());
                    sleepMillis = 3000;
                }
            }
            sleep(sleepMillis);
        }
        Log.d(TAG, "视频静音线程结束");
    }

    public void setClosed(boolean closed) {
        isClosed = closed;
    }

    public void setIntervalInMillis(int intervalInMillis) {
        this.intervalInMillis = intervalInMillis;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }
}
