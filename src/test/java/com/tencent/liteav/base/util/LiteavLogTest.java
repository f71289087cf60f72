/*
 * Checks under Robolectric, whose ShadowLog captures android.util.Log output, that a named
 * throttle drops a repeat within one second while another name still logs.
 */
package com.tencent.liteav.base.util;

import static org.junit.Assert.assertEquals;

import com.tencent.liteav.base.throttle.Throttlers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LiteavLogTest {
    @Test
    public void throttleDropsASecondMessageWithinTheSecond() {
        final Throttlers throttlers = new Throttlers();
        LiteavLog.i(throttlers.get("setZoom"), "T", "%s cancelled", "setZoom");
        LiteavLog.i(throttlers.get("setZoom"), "T", "%s cancelled", "setZoom");
        LiteavLog.i(throttlers.get("updateTorch"), "T", "%s cancelled", "updateTorch");
        // Two entries: the first setZoom and the updateTorch call; the second setZoom fell within
        // the second.
        assertEquals(2, ShadowLog.getLogsForTag("T").size());
    }
}
