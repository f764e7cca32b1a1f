// Stand-in for Tencent's VOD upload module (TXUGCPublishTypeDef), which is shipped as source to
// copy into an app and talks to the VOD cloud; neither can be had here. See TXUGCPublish.
package com.galrito.ots_app.vod.videoupload;

public class TXUGCPublishTypeDef {
    public static class TXPublishParam {
        public String signature;
        public String videoPath;
        public String coverPath;
    }

    public static class TXPublishResult {
        public int retCode;
        public String descMsg;
        public String videoId;
        public String videoURL;
    }

    public interface ITXVideoPublishListener {
        void onPublishProgress(long uploadBytes, long totalBytes);

        void onPublishComplete(TXPublishResult result);
    }
}
