// Stand-in for Tencent's TRTC SDK (com.tencent.trtc.TRTCStatistics): the statistics that
// onStatistics reports. See TRTCCloud.
package com.tencent.trtc;

import java.util.ArrayList;

public class TRTCStatistics {
    public int appCpu;
    public int systemCpu;
    public int rtt;
    public int upLoss;
    public int downLoss;
    public long sendBytes;
    public long receiveBytes;
    public ArrayList<TRTCLocalStatistics> localArray = new ArrayList<>();
    public ArrayList<TRTCRemoteStatistics> remoteArray = new ArrayList<>();

    /**
     * The SDK's per-stream statistics also give width and height, absent here.
     */
    public static class TRTCLocalStatistics {
        public int streamType;
        public int frameRate;
        public int videoBitrate;
        public int audioBitrate;
    }

    public static class TRTCRemoteStatistics {
        public String userId;
        public int streamType;
        public int frameRate;
        public int videoBitrate;
        public int audioBitrate;
    }
}
