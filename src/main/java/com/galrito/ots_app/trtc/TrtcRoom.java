/*
 * Wraps one TRTCCloud shared instance for a single room session and bridges its video to two
 * Flutter textures. The constructor wires the listener, the texture registry, two render queues,
 * the camera renderer and the mute renderer. `enter()` starts joining; when the SDK reports entry,
 * `TrtcRoomListener` calls `createRender()`, which opens the camera, creates the local and remote
 * textures with their OpenGL renderers, and switches TRTC to custom capture. Camera and mute
 * frames both go through `onLocalFrame`, which feeds TRTC and the local queue. Frames from the one
 * active remote user feed the remote queue. `exit()` leaves the room and releases all rendering,
 * and `dispose()` also destroys the shared SDK instance.
 */
package com.galrito.ots_app.trtc;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;

import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.galrito.ots_app.camera.CameraRenderer;
import com.galrito.ots_app.gl.OpenGLRenderQueue;
import com.galrito.ots_app.gl.OpenGLRenderer;
import com.galrito.ots_app.render.MuteRender;

import io.flutter.view.TextureRegistry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 此类表示一个活动的直播间，对应于TRTCCloud中的一个room
 */
class TrtcRoom {
    private final String TAG = TrtcRoom.class.getName();

    /**
     * 默认像素存储格式（I420）
     */
    private final int pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420;
    /**
     * 默认视频数据缓冲区数据类型（字节数组）
     */
    private final int bufferType = 2;
    /**
     * 用户id
     */
    private String userId;
    /**
     * 用户签名
     */
    private String userSig;
    /**
     * 视频流
     * 用于显示本地camera的视图
     */
    private OpenGLRenderer localRender;
    /**
     * 视频流
     * 用于显示接收的远程连线视图
     */
    private OpenGLRenderer remoteRender;
    /**
     * Flutter框架uiThread的主线程消息处理对象
     */
    private Handler mainThreadHandler;
    /**
     * 摄像头的渲染纹理
     */
    private SurfaceTexture localTexture;
    /**
     * 摄像头的渲染纹理entry
     */
    private TextureRegistry.SurfaceTextureEntry localTextureEntry;
    /**
     * 摄像头的渲染纹理的id
     */
    private long localTextureId;
    /**
     * 连麦的渲染纹理
     */
    private SurfaceTexture remoteTexture;
    /**
     * 视频纹理entry
     */
    private TextureRegistry.SurfaceTextureEntry remoteTextureEntry;
    /**
     * 远程视频纹理id
     */
    private long remoteTextureId;
    /**
     * camera的纹理渲染队列
     */
    private OpenGLRenderQueue localRenderQueue;
    /**
     * remote的纹理渲染队列
     */
    private OpenGLRenderQueue remoteRenderQueue;
    /**
     * 纹理注册器
     */
    private TextureRegistry textureRegistry;
    /**
     * TRTC对象
     */
    private TRTCCloud trtcCloud;
    /**
     * camera renderer渲染任务
     */
    private CameraRenderer cameraRenderer;
    /**
     * camera的静音渲染任务
     */
    private MuteRender muteRender;
    /**
     * 当前正在连麦活动的远程视频对象
     */
    private String activeRemoteId;
    /**
     * 用于向flutter代码发送消息的对象
     */
    private TrtcMethodChannel methodChannel;
    /**
     * 是否正在直播视频
     */
    private boolean live;
    /**
     * 最近一次TRTC发送视频的时间戳
     */
    private long trtcLastVideoTime;

    /**
     * 构造函数
     *
     * @param methodChannel methodChannel
     * @param userId        用户id
     * @param userSig       用户签名
     */
    TrtcRoom(TrtcMethodChannel methodChannel, String userId, String userSig) {
        // 保存用户id和签名
        this.userId = userId;
        this.userSig = userSig;
        // Starting the clock at construction means a frame within 66 ms of construction is neither
        // sent to TRTC nor announced to Flutter, though it is still queued for local rendering.
        this.trtcLastVideoTime = System.currentTimeMillis();
        // 保存methodChannel对象
        this.methodChannel = methodChannel;
        // 创建TRTC对象
        this.trtcCloud = TRTCCloud.sharedInstance(this.methodChannel.getContext());
        // 关联TRTC事件
        // The listener reads getMethodChannel() in its constructor, so methodChannel must already
        // be assigned here.
        this.trtcCloud.setListener(new TrtcRoomListener(this));
        // 取得纹理注册器
        this.textureRegistry = this.methodChannel.getRegistrar().textures();
        // 创建两个opengl渲染队列
        this.localRenderQueue = new OpenGLRenderQueue();
        // Each queue is later consumed by the OpenGLRenderer built on it in createRender. The mute
        // renderer below is given onLocalFrame as its sink, so mute frames follow exactly the
        // camera-frame path. `new Handler()` binds to the constructing thread's looper, so the
        // constructor must run on a looper thread; every Flutter notification is posted through
        // it.
        this.remoteRenderQueue = new OpenGLRenderQueue();
        // 获取camera渲染器对象
        cameraRenderer = new CameraRenderer(this.methodChannel.getContext(), this.textureRegistry);
        // 创建MuteRender对象
        muteRender = new MuteRender(this::onLocalFrame, CameraRenderer.BufferWidth, CameraRenderer.BufferHeight);
        // 取得主线程消息对象
        mainThreadHandler = new Handler();
        Log.e(TAG, "TRTC已初始化");
    }

    /**
     * 内部方法
     * 释放纹理对象
     */
    private void disposeRender() {
        // Releases in a fixed order: mute render, camera, local texture entry, local renderer,
        // then remote texture entry and remote renderer. Every field is nulled after release, so a
        // second call, or a call before createRender ran, skips what is already gone. Exceptions
        // from muteRender.close are swallowed so the remaining resources are still released.
        Log.d(TAG, "调用disposeRender()");
        if (muteRender != null) {
            try {
                muteRender.close();
            } catch (Exception ignored) {
            }
            muteRender = null;
            Log.d(TAG, "销毁muteRender");

        }
        if (cameraRenderer != null) {
            Log.d(TAG, "开始销毁cameraRenderer");
            cameraRenderer.close();
            cameraRenderer = null;
            Log.d(TAG, "销毁cameraRenderer");
        }
        if (localTextureEntry != null)
            localTextureEntry.release();
        localTextureEntry = null;
        if (localRender != null) {
            Log.d(TAG, "开始销毁localRenderer");
            localRender.dispose();
            localRender = null;
            Log.d(TAG, "销毁localRenderer");
        }
        Log.d(TAG, "开始释放 remoteTextureEntry");
        if (remoteTextureEntry != null)
            remoteTextureEntry.release();
        remoteTextureEntry = null;
        if (remoteRender != null) {
            Log.d(TAG, "开始销毁remoteRenderer");
            remoteRender.dispose();
            remoteRender = null;
            Log.d(TAG, "销毁remoteRenderer");
        }
        Log.d(TAG, "结束disposeRender()");
    }

    /**
     * 内部方法
     * 匹配最接近指定分辨率的TRTC分辨率常数
     *
     * @param width  指定分辨宽度
     * @param height 指定分辨高度
     * @return 最接近的TRTC分辨率常数
     */
    private int matchTRTCResolution(int width, int height) {
        // Aspect is width/height scaled by 1000 with integer division, so height must be nonzero.
        // For example, 1280x720 gives 1777.
        int aspect = 1000 * width / height;
        // 可选的分辨率：宽、高、TRTC分辨率常数
        final int[][] resolutions = {
                {120, 120, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_120_120},
                {160, 160, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_160},
                {270, 270, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_270_270},
                {480, 480, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_480},
                {160, 120, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_120},
                {240, 180, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_240_180},
                {280, 210, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_280_210},
                {320, 240, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_240},
                {400, 300, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_400_300},
                {480, 360, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_360},
                {640, 480, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_480},
                {160, 90, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_90},
                {256, 144, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_256_144},
                {320, 180, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_180},
                {480, 270, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_270},
                {640, 360, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360},
        };
        // An exact width/height match wins immediately; for example, 640x480 returns the 640_480
        // constant without any aspect test.
        for (int[] resolution : resolutions) {
            if (width == resolution[0] && height == resolution[1]) {
                return resolution[2];
            }
        }
        // 指定的宽高不能完全匹配，则过滤出宽高比完全相同的resolution
        List<int[]> fixList = new ArrayList<int[]>();
        // Aspect equality uses the same truncated integer ratio. For 1280x720 all five 16:9
        // entries (160x90 through 640x360) also compute to 1777 and are kept.
        for (int[] resolution : resolutions) {
            if (1000 * resolution[0] / resolution[1] == aspect) {
                fixList.add(resolution);
            }
        }
        // 按宽高之和从大到小排序
        Collections.sort(fixList, (o1, o2) -> {
            int m = o1[0] + o1[1];
            int n = o2[0] + o2[1];
            if (m > n) {
                return -1;
            } else if (m < n) {
                return 1;
            } else {
                return 0;
            }
        });
        // No entry has the same truncated aspect (for example, 1000x700 gives 1428), so the
        // fallback is 640x480.
        if (fixList.isEmpty())
            return TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_480;
        else
            return fixList.get(0)[2];
    }

    /**
     * 本地视频帧 CAMERA 传递过来的视频帧数据：
     * 1、发送camera实时视频给TRTC用户（摄像机视图）
     * 2、发送camera实时视频给Flutter显示（本地连麦视图）
     *
     * @param width  宽度
     * @param height 高度
     * @param data   视频帧数据
     */
    private void onLocalFrame(int width, int height, byte[] data) {
        // 当前时间已经大于上一次发送66毫秒
        if (System.currentTimeMillis() - trtcLastVideoTime >= 66) {
            // Throttles only the TRTC send and the Flutter notification to at most one per 66 ms,
            // roughly 15 fps, matching the 15 fps encoder setting in createRender. The local
            // render queue still receives every frame. The frame reaches TRTC only while live.
            trtcLastVideoTime = System.currentTimeMillis();
            // 已经直播了
            if (isLive()) {
                // 构建自定义视频帧对象
                TRTCCloudDef.TRTCVideoFrame frame = new TRTCCloudDef.TRTCVideoFrame();
                // The same pixelFormat and bufferType fields are used when registering the remote
                // render listener in acceptRemote, so both directions use one frame layout.
                frame.pixelFormat = pixelFormat;
                frame.bufferType = bufferType;
                frame.data = data;
                frame.width = width;
                frame.height = height;
                frame.timestamp = 0;
                // 传递给TRTC库
                trtcCloud.sendCustomVideoData(frame);
            }
            // 通知Flutter渲染本地纹理
            this.mainThreadHandler.post(() ->
                    this.methodChannel.sendLocalRender(this.userId, width, height, null, localTextureId));
        }
        // 放入渲染队列
        localRenderQueue.render(data, width, height);
        // 是本地用户活动中
        live = true;
    }

    /**
     * 远程视频帧：
     *
     * @param userId     用户id
     * @param streamType 没用
     * @param frame      视频帧数据
     */
    private void onRemoteFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) {
        // 不是当前活动的远程用户
        if (!userId.equals(activeRemoteId))
            return;
        // 放入纹理渲染队列
        remoteRenderQueue.render(frame.data, frame.width, frame.height);
        // 通知Flutter渲染远程纹理
        this.mainThreadHandler.post(() -> {
            // Posted to the main thread because the method channel is used there; the lambda
            // captures the frame, so width and height are read when the post runs.
            this.methodChannel.sendRemoteRender(userId, frame.width, frame.height, null, remoteTextureId);
        });
    }

    /**
     * 接收远程视频
     *
     * @param userId 用户id
     */
    void acceptRemote(String userId) {
        // Replacing activeRemoteId makes onRemoteFrame, muteRemoteAudio and onUserExit ignore any
        // previously accepted user from now on. startRemoteView gets no view because frames arrive
        // through the render listener registered below and are drawn into the remote texture.
        Log.d(TAG, "启动拉流开始：" + userId);
        // 保留接收的视频用户id
        activeRemoteId = userId;
        // 设置填充方式
        trtcCloud.setRemoteViewFillMode(userId, 1);
        // 关联视图，表示接收远程连线的实时视频
        trtcCloud.startRemoteView(userId, null);
        // 设置远程视频帧回调函数
        trtcCloud.setRemoteVideoRenderListener(userId, pixelFormat, bufferType, this::onRemoteFrame);
        Log.d(TAG, "启动拉流结束");
    }

    /**
     * 创建
     *
     * @return 是否成功
     */
    boolean createRender() {
        // 启动camera
        try {
            // 捕获摄像头的视频帧
            cameraRenderer.setPreviewCallback(this::onLocalFrame);
            // True selects the front camera, as the toggle in switchCamera shows. If opening
            // fails, the method returns before any texture is created, and the listener reports
            // error -1314.
            cameraRenderer.open(true);
        } catch (Exception e) {
            Log.e(TAG, "摄像头打开失败：" + e.getMessage());
            return false;
        }
        // 取得摄像头渲染纹理
        localTextureEntry = textureRegistry.createSurfaceTexture();
        // The entry's id is what Flutter uses to show this texture; it is sent with every local
        // render notification.
        localTexture = localTextureEntry.surfaceTexture();
        // 设置默认预览尺寸
        localTexture.setDefaultBufferSize(CameraRenderer.BufferWidth, CameraRenderer.BufferHeight);
        // 创建opengl渲染器
        localRender = new OpenGLRenderer(localTexture, localRenderQueue, "OpenGLRender-Local");
        // Until this assignment runs, local notifications carry the default id 0.
        localTextureId = localTextureEntry.id();
        // 指定TRTC使用资定义视频数据代替SDK内部的数据采集功能
        trtcCloud.enableCustomVideoCapture(true);
        // 启用麦克风
        trtcCloud.startLocalAudio();
        // 设置发送视频编码参数
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        // 15 fps agrees with the 66 ms throttle in onLocalFrame; bitrate is in kbps.
        encParam.videoFps = 15;
        encParam.videoResolutionMode = 1;
        encParam.videoBitrate = 800;
        // 分辨率设置依赖摄像头的图像尺寸
        encParam.videoResolution = matchTRTCResolution(cameraRenderer.getImageWidth(), cameraRenderer.getImageHeight());
        Log.d(TAG, "取得最佳分辨率：" + encParam.videoResolution);
        trtcCloud.setVideoEncoderParam(encParam);
        // 发送进入了房间的信息给其它人
        trtcCloud.sendCustomCmdMsg(1, "enter".getBytes(StandardCharsets.UTF_8), true, false);
        // 取得视频渲染纹理
        remoteTextureEntry = textureRegistry.createSurfaceTexture();
        // The remote texture uses the camera buffer size as its default, whatever size remote
        // frames later have.
        remoteTexture = remoteTextureEntry.surfaceTexture();
        // 设置默认预览尺寸
        remoteTexture.setDefaultBufferSize(CameraRenderer.BufferWidth, CameraRenderer.BufferHeight);
        // 创建视频流opengl渲染器
        remoteRender = new OpenGLRenderer(remoteTexture, remoteRenderQueue, "OpenGLRender-Remote");
        // onRemoteFrame sends this id to Flutter, so remote frames received before this point
        // carry id 0.
        remoteTextureId = remoteTextureEntry.id();
        // 是本地用户活动中
        live = true;
        // Marks the room live so onLocalFrame starts pushing frames to TRTC.
        return true;
    }

    /**
     * 销毁
     */
    void dispose() {
        // 退出房间
        exit();
        // 清除事件通知
        trtcCloud.setListener(null);
        // After this, every other method of this class would dereference a null trtcCloud, so
        // dispose must be the last call on the room.
        trtcCloud = null;
        // The shared instance is process-wide, so this also tears down the SDK state for any other
        // holder of sharedInstance.
        TRTCCloud.destroySharedInstance();
        Log.e(TAG, "TRTC已销毁");
    }

    /**
     * 启用音量提示
     *
     * @param interval 间隔：回调房间内所有用户音量大小的时间间隔，单位为毫秒。0为关闭
     */
    void enableAudioVolumeEvaluation(int interval) {
        trtcCloud.enableAudioVolumeEvaluation(interval);
    }

    /**
     * 进入房间
     *
     * @param sdkAppId 应用id
     * @param roomId   房间id
     */
    void enter(int sdkAppId, int roomId) {
        // Entering completes asynchronously; success arrives as TrtcRoomListener.onEnterRoom,
        // which then calls createRender.
        Log.d(TAG, "TRTC进入琴房 " + roomId);
        // 设置参数
        TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();
        trtcParams.sdkAppId = sdkAppId;
        trtcParams.roomId = roomId;
        trtcParams.userId = userId;
        trtcParams.userSig = userSig;
        // 调用进入琴房方法
        trtcCloud.enterRoom(trtcParams, 0);
    }

    /**
     * 退出房间
     */
    void exit() {
        // 退出直播
        live = false;
        // 退出语音
        //该方法不会销毁麦克风资源，接口调用成功后，SDK 会关闭采集，但麦克风的资源这时由系统管理，
        //假如接下来 App 需要操作其他音频类 App，比如播放音乐，那么第三方的音乐类 App 将可以正常播放。
        trtcCloud.stopLocalAudio();
        // 停止camera
        trtcCloud.stopLocalPreview();
        // 退出琴行
        trtcCloud.exitRoom();
        // 销毁纹理
        disposeRender();
    }

    /**
     * 是否正在直播
     *
     * @return 本地是否正在直播
     */
    boolean isLive() {
        return live;
    }

    /**
     * 是否静音本地声音
     */
    void muteLocalAudio(boolean mute) {
        trtcCloud.muteLocalAudio(mute);
    }

    /**
     * 停止摄像机
     *
     * @param mute 是否静音
     */
    void muteLocalVideo(boolean mute) {
        // 静音
        if (mute) {
            // 关闭camera
            if (cameraRenderer.alive())
                cameraRenderer.close();
            // 传播本地用户静音的图像
            muteRender.setMute(true);
        } else {
            // 不再静音
            muteRender.setMute(false);
            // 打开camera
            if (!cameraRenderer.alive()) {
                // Reopens the camera with the same facing it had before muting. On failure the
                // error goes to Flutter as -1301 instead of being thrown; the mute flag has
                // already been cleared by then.
                try {
                    cameraRenderer.open(cameraRenderer.isFrontActive());
                } catch (Exception e) {
                    Log.e(TAG, "相机启动失败:" + e.getMessage());
                    methodChannel.sendError(-1301, "摄像头启动失败：" + e.getMessage(), "");
                }
            }
        }
    }

    /**
     * 静音远程用户声音
     *
     * @param userId 用户id
     * @param mute   是否静音
     */
    void muteRemoteAudio(String userId, boolean mute) {
        // 不是当前活动的远程用户
        if (!userId.equals(activeRemoteId))
            return;
        // 静音
        trtcCloud.muteRemoteAudio(userId, mute);
    }

    /**
     * 用户离开房间
     *
     * @param userId 用户id
     * @param reason 原因
     */
    void onUserExit(String userId, int reason) {
        // 不是当前活动用户离开了房间
        if (!userId.equals(activeRemoteId))
            return;
        // 停止拉流
        trtcCloud.stopRemoteView(userId);
        // 清空远程进入用户的id
        activeRemoteId = null;
    }

    /**
     * 发送CMD消息
     *
     * @param cmdId 消息id
     * @param msg   消息内容
     */
    void sendCustomCmdMsg(int cmdId, String msg) {
        // A null message is sent as an empty payload rather than rejected.
        if (msg == null)
            msg = "";
        // The two flags request reliable and ordered delivery; the "enter" notice in createRender
        // uses reliable but unordered.
        trtcCloud.sendCustomCmdMsg(cmdId, msg.getBytes(StandardCharsets.UTF_8), true, true);
    }

    /**
     * 设置音频输出方式
     * AUDIO_ROUTE_SPEAKER：SDK 会将通话切换到扬声器播放
     * AUDIO_ROUTE_EARPIECE：SDK 会将通话切换到听筒播放
     * 注意：该接口只对通话音量类型生效，在其他音量类型下切换不会生效。
     *
     * @param route 输出方式
     */
    void setAudioRoute(int route) {
        Log.d(TAG, "设置音频输出为：" + route);
        trtcCloud.setAudioRoute(route);
    }

    /**
     * 设置磨皮和美白程度
     *
     * @param beautyStyle beautyStyle：磨皮算法：光滑， 自然。
     * @param beauty      beauty：磨皮程度，取值范围 0-9；0 表示关闭。
     * @param white       white：美白程度，取值范围 0-9；0 表示关闭。
     * @param ruddiness   ruddiness：红润程度，取值范围 0-9；0 表示关闭。
     */
    void setBeautyStyle(int beautyStyle, int beauty, int white, int ruddiness) {
        trtcCloud.setBeautyStyle(beautyStyle, beauty, white, ruddiness);
    }

    /**
     * 设置网络流控相关参数
     *
     * @param preference  弱网下的流畅性和清晰度偏好：
     *                    QOS_PREFERENCE_SMOOTH：弱网下保流畅，分辨率可能会主动下调，画面会比较模糊，但会优先保证流畅性和稳定性。
     *                    QOS_PREFERENCE_CLEAR：弱网下保清晰，画面会优先保持清晰，可能会出现卡顿。
     * @param controlMode SDK 内部的流控机制，选择云端流控的时候需要配合后台配置。
     *                    QOS_CONTROL_MODE_CLIENT：客户端自行控制，只由 SDK 自身进行controlMode 速度控制。
     *                    QOS_CONTROL_MODE_SERVER：客户端辅助控制，关键决策参考云端下发的控制指令。
     */
    void setNetworkQosParam(int preference, int controlMode) {
        final TRTCCloudDef.TRTCNetworkQosParam qosParam = new TRTCCloudDef.TRTCNetworkQosParam();
        qosParam.preference = preference;
        qosParam.controlMode = controlMode;
        trtcCloud.setNetworkQosParam(qosParam);
    }

    /**
     * 设置视频编码器相关参数
     *
     * @param videoResolution     视频分辨率，以横屏模式的宽高为准。
     *                            比如：360*640，则应该设置为 TRTCVideoResolution_640_360。
     * @param videoResolutionMode 分辨率模式：
     *                            TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE：横屏分辨率；
     *                            TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT：竖屏分辨率。
     * @param videoFps            视频采集帧率（FPS）。
     *                            推荐帧率：5、10、15、20、25、30。
     * @param videoBitrate        视频上行码率（kbps）。
     */
    void setVideoEncoderParam(int videoResolution, int videoResolutionMode, int videoFps, int videoBitrate) {
        final TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        encParam.videoResolution = videoResolution;
        encParam.videoResolutionMode = videoResolutionMode;
        encParam.videoFps = videoFps;
        encParam.videoBitrate = videoBitrate;
        trtcCloud.setVideoEncoderParam(encParam);
    }

    /**
     * 设置水印
     *
     * @param bitmap     水印的Bitmap
     * @param xOffset    水印在画面中的x偏移比重（0-1之间）
     * @param yOffset    水印在画面中的y偏移比重（0-1之间）
     * @param ratioWidth 水印的宽度占视频画面宽度的比重（0-1之间）
     */
    void setWatermark(Bitmap bitmap, double xOffset, double yOffset, double ratioWidth) {
        // Each double is narrowed to float through its decimal string; for example, 0.1 becomes
        // "0.1" and then 0.1f.
        float x = Float.parseFloat(String.valueOf(xOffset));
        float y = Float.parseFloat(String.valueOf(yOffset));
        float ratio = Float.parseFloat(String.valueOf(ratioWidth));
        // The watermark is applied only to the big (main) video stream.
        trtcCloud.setWatermark(bitmap, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, x, y, ratio);
    }

    /**
     * 切换camera
     */
    void switchCamera() {
        // The camera is closed first, then reopened with the opposite facing, so isFrontActive
        // must still report the previous facing after close. A failure is reported to Flutter as
        // -1314 rather than thrown.
        cameraRenderer.close();
        try {
            if (cameraRenderer.isFrontActive())
                cameraRenderer.open(false);
            else
                cameraRenderer.open(true);
        } catch (Exception e) {
            Log.e(TAG, "相机切换失败:" + e.getMessage());
            methodChannel.sendError(-1314, "摄像头切换失败：" + e.getMessage(), "");
        }
    }

    /**
     * 取得methodChannel对象
     *
     * @return MethodChannel 对象
     */
    TrtcMethodChannel getMethodChannel() {
        // TrtcRoomListener's constructor reads this, so it must be non-null before the listener is
        // created.
        return methodChannel;
    }

    /**
     * 取得远程会议用户id
     *
     * @return 远程会议用户
     */
    String getActiveRemoteId() {
        // TrtcRoomListener.onStatistics uses this to choose which remote stream's figures to
        // report.
        return activeRemoteId;
    }
}
