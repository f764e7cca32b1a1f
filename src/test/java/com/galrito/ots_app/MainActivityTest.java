/*
 * Checks that a freshly built MainActivity answers an unknown method on each of its four channels
 * with the same formatted error, and that something was logged under the Analytics tag.
 */
package com.galrito.ots_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startOpensTheFourChannelsAndStartsAnalytics() {
        DartSide dart = new DartSide(false);
        for (String channel : new String[]{"trtc", "speech", "vod", "open_file"}) {
            assertEquals("error 接口 nope(void) 调用失败：无效的方法", dart.call(channel, "nope", null));
        }
        // Analytics logging happens during activity setup, with no channel call needed.
        assertFalse(ShadowLog.getLogsForTag("Analytics").isEmpty());
    }
}
