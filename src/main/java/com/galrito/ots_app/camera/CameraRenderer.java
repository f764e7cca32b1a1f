/*
 * Turns a Camera2 device into a stream of YUV frames for a PreviewCallback. The constructor starts
 * a dedicated HandlerThread and scans every camera id, keeping a front and a back camera, each
 * with an orientation and an output size chosen by matchResolution. open() builds an ImageReader
 * of that size and asks the CameraManager to open the chosen camera with this object as state
 * callback. onOpened starts a repeating preview into the reader, and grabImage reorients each
 * frame with YuvUtil and hands it on. A one-permit semaphore orders open against the device
 * callbacks and close, and isFrontActive picks whose fields each step reads.
 */
package com.galrito.ots_app.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import com.libyuv.util.YuvUtil;
import com.galrito.ots_app.render.PreviewCallback;

import io.flutter.view.TextureRegistry;

import java.util.Collections;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraRenderer extends CameraDevice.StateCallback {
    private final String TAG = CameraRenderer.class.getName();

    private Context context;
    private TextureRegistry textureRegistry;
    private CameraManager cameraManager;
    private CameraDevice cameraFront;
    private CameraDevice cameraBack;
    private CaptureRequest.Builder captureRequestBuilder;
    private HandlerThread handlerThread;
    private Handler handler;
    private CameraCaptureSession cameraCaptureSession;
    /**
     * One permit: open() takes it and onOpened, onDisconnected or onError gives it back, so
     * close() blocks until a pending open has resolved; close() itself holds it only for the
     * teardown.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);
    /**
     * Set by open() as soon as the open request is accepted and again in onOpened; only close()
     * clears it.
     */
    private boolean alive = false;

    private boolean isFrontActive = true;

    private ImageReader imageReader;

    public static int BufferWidth = 480;
    public static int BufferHeight = 640;

    private PreviewCallback previewCallback;

    private String frontCameraId;
    private Integer frontOrientation;
    private int frontWidth;
    private int frontHeight;

    private String backCameraId;
    private Integer backOrientation;
    private int backWidth;
    private int backHeight;

    public CameraRenderer(Context context, TextureRegistry textureRegistry) {
        this.context = context;
        this.textureRegistry = textureRegistry;

        // Camera state callbacks, session callbacks and the image listener all run on this
        // thread's looper, not the caller's.
        handlerThread = new HandlerThread("CameraHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Initialisation errors are only logged, so a renderer with no usable front camera is
        // still constructed.
        try {
            initCamera();
        } catch (Exception e) {
            Log.e(TAG, "摄像头初始化失败：" + e.getMessage());
        }
    }

    private void initCamera() throws CameraAccessException {
        String[] camList = cameraManager.getCameraIdList();
        for (String camId : camList) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

            if (facing != null) {
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // break ends the whole scan, so cameras listed after one without a configuration
                // map are never examined.
                if (map == null) break;
                Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);

                if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    frontOrientation = frontOrientation == null ? 0 : frontOrientation;
                    Log.d(TAG, "取得前相机方向：" + frontOrientation + "/90");
                    // correction applied on top of the sensor orientation
                    int correct = 270;
                    // 90 plus 270 adds a full turn, so the result equals the sensor value for any
                    // input from 0 to 359: a sensor at 270 gives (270 + 90 + 270) % 360 = 270.
                    frontOrientation = (frontOrientation + 90 + correct) % 360;
                    Log.d(TAG, "修正前相机方向：" + frontOrientation);

                    for (Size size : sizes) {
                        Log.d(TAG, "前置相机分辨率：" + size.getWidth() + "x" + size.getHeight());
                    }

                    Size size = matchResolution(sizes, frontOrientation);
                    Log.d(TAG, "前置选中：" + size.getWidth() + "x" + size.getHeight());
                    frontWidth = size.getWidth();
                    frontHeight = size.getHeight();

                    frontCameraId = camId;
                }

                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    backOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    backOrientation = backOrientation == null ? 0 : backOrientation;
                    Log.d(TAG, "取得后相机方向：" + backOrientation + "/90");
                    int correct = 270;
                    backOrientation = (backOrientation + 90 + correct) % 360;
                    Log.d(TAG, "修正后相机方向：" + backOrientation);

                    for (Size size : sizes) {
                        Log.d(TAG, "后置相机分辨率：" + size.getWidth() + "x" + size.getHeight());
                    }

                    Size size = matchResolution(sizes, backOrientation);
                    Log.d(TAG, "后置选中：" + size.getWidth() + "x" + size.getHeight());
                    backWidth = size.getWidth();
                    backHeight = size.getHeight();

                    backCameraId = camId;
                }
            }
        }
        isFrontActive = true;
        // frontWidth stays 0 only when no front camera was seen, because matchResolution either
        // returns a size or throws on an empty list.
        if (frontWidth == 0) {
            throw new RuntimeException("找不到前相机适合的分辨率");
        }
    }

    /**
     * Returns the first size in list order that is at most 640 wide and not square: landscape when
     * the orientation is 90 or 270, portrait otherwise. If none fits it returns the last entry,
     * and an empty array throws. Example with orientation 90 and sizes 1920x1080, 640x640,
     * 640x480: 1920 is too wide and 640x640 is square, so 640x480 is chosen.
     */
    private Size matchResolution(Size[] sizes, Integer orientation) {
        for (Size size : sizes) {
            if (orientation == 90 || orientation == 270) {
                if (size.getWidth() > 640) continue;
                if (size.getWidth() == size.getHeight()) continue;
                if (size.getWidth() > size.getHeight()) return size;
            } else {
                if (size.getWidth() > 640) continue;
                if (size.getWidth() == size.getHeight()) continue;
                if (size.getWidth() < size.getHeight()) return size;
            }
        }
        return sizes[sizes.length - 1];
    }

    /**
     * True when the active camera's orientation is a quarter turn; grabImage then reports each
     * frame with width and height swapped.
     */
    private boolean needRotation() {
        return isFrontActive && (frontOrientation == 90 || frontOrientation == 270)
                || !isFrontActive && (backOrientation == 90 || backOrientation == 270);
    }

    private CameraDevice getCamera() {
        return isFrontActive ? cameraFront : cameraBack;
    }

    private void startPreview(CameraDevice device) throws CameraAccessException {
        Log.d(TAG, "开始预览");
        captureRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        captureRequestBuilder.addTarget(imageReader.getSurface());
        captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, isFrontActive ? frontOrientation : backOrientation);

        try {
            device.createCaptureSession(Collections.singletonList(imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // If onDisconnected cleared the device while the session was being configured,
                    // the session is dropped rather than stored.
                    if (getCamera() == null) return;
                    cameraCaptureSession = session;
                    if (captureRequestBuilder == null) return;
                    try {
                        Log.d(TAG, "设置循环采集");
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // No capture callback or handler is passed, so frames are observed only
                        // through the ImageReader listener.
                        session.setRepeatingRequest(captureRequestBuilder.build(), null, null);
                    } catch (Exception e) {
                        Log.e(TAG, "设置循环采集失败：" + e.getMessage());
                        close();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "捕获设置失败");
                }
            }, handler);
        } catch (Exception e) {
            Log.e(TAG, "打开相机采集失败：" + e.getMessage());
            close();
        }
    }

    @SuppressLint("MissingPermission")
    public void open(boolean front) throws CameraAccessException, InterruptedException {
        // Must be set before the reader is created, since getWidth and getHeight read the active
        // camera's size from it.
        isFrontActive = front;

        imageReader = ImageReader.newInstance(getWidth(), getHeight(), ImageFormat.YUV_420_888, 2);
        imageReader.setOnImageAvailableListener(this::grabImage, handler);
        // Waits up to 2.5 s for a pending open or close to finish before requesting the camera.
        if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
            throw new RuntimeException("相机正忙，无法操作");
        }
        // The lock is held until onOpened, onDisconnected or onError, unless the request fails.
        try {
            cameraManager.openCamera(isFrontActive ? frontCameraId : backCameraId, this, handler);
        } catch (Exception e) {
            cameraOpenCloseLock.release();
            throw e;
        }
        alive = true;
    }

    private void grabImage(ImageReader imageReader) {
        int orientation = isFrontActive ? frontOrientation : backOrientation;

        // try-with-resources closes the Image on every path, returning its buffer to the two-image
        // reader.
        try (Image image = imageReader.acquireLatestImage()) {
            if (image == null) return;

            int width = image.getWidth();
            int height = image.getHeight();
            byte[] data = YuvUtil.getImageData(image, 0);
            // A null image or null buffer drops that frame silently; any other exception,
            // including a missing previewCallback, is logged as a warning.
            if (data == null) return;

            data = YuvUtil.fix(orientation, width, height, data);

            if (needRotation()) {
                // Quarter-turn case: a 640x480 reader frame is reported as 480 wide and 640 high.
                previewCallback.onFrame(height, width, data);
            } else {
                previewCallback.onFrame(width, height, data);
            }
        } catch (Exception e) {
            Log.w(TAG, "加工帧数据出错：" + e.getMessage());
        }
    }

    @Override
    public void onOpened(CameraDevice cameraDevice) {
        // Returns the permit taken in open(); this must happen before startPreview, whose failure
        // path calls close().
        cameraOpenCloseLock.release();
        alive = true;
        Log.d(TAG, "相机采集开始");
        if (isFrontActive) {
            cameraFront = cameraDevice;
        } else {
            cameraBack = cameraDevice;
        }
        try {
            startPreview(cameraDevice);
        } catch (CameraAccessException e) {
            Log.e(TAG, "相机采集失败：" + e.getMessage());
        }
    }

    @Override
    public void onDisconnected(CameraDevice cameraDevice) {
        cameraOpenCloseLock.release();
        Log.d(TAG, "相机采集结束，断开设备");
        // Both references are cleared whichever camera dropped, and alive stays as it was until
        // close() runs.
        cameraFront = null;
        cameraBack = null;
        cameraDevice.close();
    }

    @Override
    public void onError(CameraDevice cameraDevice, int error) {
        cameraOpenCloseLock.release();
        Log.e(TAG, "相机采集错误：" + error);
        cameraDevice.close();
        // close() follows the device close to release the session and reader; it can acquire the
        // semaphore because the permit was returned first.
        close();
    }

    /**
     * Blocks without a timeout for the semaphore, then stops and closes the session, the active
     * device, the request target and the reader, in that order. Returns true when every step ran
     * and false when one threw, releasing the permit in both cases.
     */
    public boolean close() {
        try {
            cameraOpenCloseLock.acquire();
            if (cameraCaptureSession != null) {
                try {
                    cameraCaptureSession.stopRepeating();
                    cameraCaptureSession.abortCaptures();
                } catch(Exception ignored) { }
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }
            if (alive) {
                // Null after onDisconnected or onError before onOpened; the reader is closed anyway.
                CameraDevice cameraDevice = isFrontActive ? cameraFront : cameraBack;
                if (cameraDevice != null) cameraDevice.close();
            }

            if (captureRequestBuilder != null) {
                captureRequestBuilder.removeTarget(imageReader.getSurface());
                captureRequestBuilder = null;
            }
            if (imageReader != null) {
                // Detaching the listener first stops grabImage from being called on a closed
                // reader.
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
            }
            alive = false;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "相机渲染关闭失败：" + e.getMessage());
        } finally {
            cameraOpenCloseLock.release();
        }
        return false;
    }

    public boolean alive() {
        return alive;
    }

    public int getWidth() {
        return isFrontActive ? frontWidth : backWidth;
    }

    public int getHeight() {
        return isFrontActive ? frontHeight : backHeight;
    }

    /**
     * Width of frames as delivered to the callback: the reader height when the active orientation
     * is 90 or 270, otherwise the reader width; getImageHeight is its counterpart.
     */
    public int getImageWidth() {
        if (isFrontActive) {
            return frontOrientation == 90 || frontOrientation == 270 ?
                    getHeight() : getWidth();
        } else {
            return backOrientation == 90 || backOrientation == 270 ?
                    getHeight() : getWidth();
        }
    }

    public int getImageHeight() {
        if (isFrontActive) {
            return frontOrientation == 90 || frontOrientation == 270 ?
                    getWidth() : getHeight();
        } else {
            return backOrientation == 90 || backOrientation == 270 ?
                    getWidth() : getHeight();
        }
    }

    /**
     * Should be set before open(); grabImage reads it on the handler thread for every frame.
     */
    public void setPreviewCallback(PreviewCallback cb) {
        previewCallback = cb;
    }

    public boolean isFrontActive() {
        return isFrontActive;
    }
}
