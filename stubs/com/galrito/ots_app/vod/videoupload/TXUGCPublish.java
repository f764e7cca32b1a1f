// Stand-in for Tencent's VOD upload module (TXUGCPublish) and the VOD cloud behind it, which can't
// be had here. It does the cloud's work on this machine: the video (and the cover, when given) is
// copied in chunks into a local folder that stands for VOD storage, <files>/vod unless the system
// property vod.storage names another, reporting progress after each chunk and then the stored
// copy's file:// URL. Callbacks come on the main thread.
package com.galrito.ots_app.vod.videoupload;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TXUGCPublish {
    private static final int CHUNK_SIZE = 64 * 1024;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final File storage;
    private final String userSig;
    private TXUGCPublishTypeDef.ITXVideoPublishListener listener;

    public TXUGCPublish(Context context, String userSig) {
        String setting = System.getProperty("vod.storage");
        this.storage = setting != null ? new File(setting) : new File(context.getFilesDir(), "vod");
        this.userSig = userSig;
    }

    public void setListener(TXUGCPublishTypeDef.ITXVideoPublishListener listener) {
        this.listener = listener;
    }

    /** Starts the upload on a thread of its own; the outcome comes through onPublishComplete. */
    public int publishVideo(TXUGCPublishTypeDef.TXPublishParam param) {
        new Thread(() -> upload(param), "TXUGCPublish").start();
        return 0;
    }

    private void upload(TXUGCPublishTypeDef.TXPublishParam param) {
        TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
        File video = param.videoPath == null ? null : new File(param.videoPath);
        File cover = param.coverPath == null || param.coverPath.isEmpty() ? null : new File(param.coverPath);
        if (param.signature == null || param.signature.isEmpty()) {
            result.retCode = 1;
            result.descMsg = "signature is empty";
        } else if (video == null || !video.isFile()) {
            result.retCode = 2;
            result.descMsg = "video file not found: " + param.videoPath;
        } else {
            try {
                long total = video.length() + (cover != null ? cover.length() : 0);
                String videoId = digest(video);
                File dir = new File(storage, videoId);
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
                File stored = new File(dir, video.getName());
                long uploaded = copy(video, stored, 0, total);
                if (cover != null) copy(cover, new File(dir, "cover_" + cover.getName()), uploaded, total);
                result.videoId = videoId;
                result.videoURL = Uri.fromFile(stored).toString();
                result.descMsg = "";
            } catch (IOException | NoSuchAlgorithmException e) {
                result.retCode = 3;
                result.descMsg = e.getMessage();
            }
        }
        mainHandler.post(() -> {
            if (listener != null) listener.onPublishComplete(result);
        });
    }

    /** Copies in chunks, reporting progress after each; returns the bytes uploaded so far. */
    private long copy(File from, File to, long uploaded, long total) throws IOException {
        byte[] buffer = new byte[CHUNK_SIZE];
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                uploaded += read;
                long progress = uploaded;
                mainHandler.post(() -> {
                    if (listener != null) listener.onPublishProgress(progress, total);
                });
            }
        }
        return uploaded;
    }

    /** The video's id: the first 16 hex digits of its content's SHA-256. */
    private static String digest(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[CHUNK_SIZE];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) > 0) sha.update(buffer, 0, read);
        }
        StringBuilder id = new StringBuilder();
        for (byte b : sha.digest()) id.append(String.format("%02x", b));
        return id.substring(0, 16);
    }
}
