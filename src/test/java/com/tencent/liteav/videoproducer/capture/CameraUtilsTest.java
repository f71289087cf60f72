/*
 * Checks CameraUtils' pure helpers with worked numbers: preview size matching against a list of
 * two 16:9 sizes and one 4:3, aspect checks, frame-rate range choice and exposure index mapping.
 */
package com.tencent.liteav.videoproducer.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.liteav.base.util.Rotation;
import com.tencent.liteav.base.util.Size;
import com.tencent.liteav.videoproducer.common.FpsRange;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CameraUtilsTest {
    private static final List<Size> SIZES = Arrays.asList(new Size(1920, 1080), new Size(1280, 720),
            new Size(640, 480));

    @Test
    public void findBestMatchedPreviewSizeTurnsTheWantedSizeAndPrefersItsAspectRatio() {
        // ROTATION_90 turns 720x1280 into 1280x720; both 16:9 sizes are candidates and 1280x720 is
        // the smallest at least that large.
        assertEquals("1280x720", CameraUtils.findBestMatchedPreviewSize(SIZES, Rotation.ROTATION_90, 720, 1280, 1)
                .toString());
        // Not turned: 720x1280 has no size of its aspect ratio and none as large, so the largest.
        assertEquals("1920x1080", CameraUtils.findBestMatchedPreviewSize(SIZES, Rotation.NORMAL, 720, 1280, 1)
                .toString());
        // 4:3 is wanted: only 640x480 has that ratio, though 1280x720 is at least as large.
        assertEquals("640x480", CameraUtils.findBestMatchedPreviewSize(SIZES, Rotation.ROTATION_270, 360, 480, 1)
                .toString());
        // Null sizes return the wanted size turned for ROTATION_90, 1080x1920.
        assertEquals("1080x1920", CameraUtils.findBestMatchedPreviewSize(null, Rotation.ROTATION_90, 1920, 1080, 1)
                .toString());
        // An empty list with NORMAL gives the wanted size unchanged.
        assertEquals("720x480", CameraUtils.findBestMatchedPreviewSize(Collections.emptyList(), Rotation.NORMAL,
                720, 480, 1).toString());
    }

    @Test
    public void findBestMatchedPreviewSizeByClosestAreaForOtherStrategies() {
        // 1300x731: strategy 1 takes the next larger size, any other the closest area.
        assertEquals("1920x1080", CameraUtils.findBestMatchedPreviewSize(SIZES, Rotation.NORMAL, 1300, 731, 1)
                .toString());
        // Wanted area is 950300; 1280x720 is 28700 off and 1920x1080 over a million off, while
        // 1300/731 is within 1% of 16:9 so 640x480 is no candidate.
        assertEquals("1280x720", CameraUtils.findBestMatchedPreviewSize(SIZES, Rotation.NORMAL, 1300, 731, 0)
                .toString());
    }

    @Test
    public void isAspectRatioMatch() {
        assertTrue(CameraUtils.isAspectRatioMatch(new Size(1280, 720), new Size(1920, 1080), false));
        assertFalse(CameraUtils.isAspectRatioMatch(new Size(1280, 720), new Size(640, 480), false));
        // With bigSmallStream the current 1280x720 is smaller than the expected 1920x1080.
        assertFalse(CameraUtils.isAspectRatioMatch(new Size(1280, 720), new Size(1920, 1080), true));
        // Larger than expected with the same ratio passes.
        assertTrue(CameraUtils.isAspectRatioMatch(new Size(1920, 1080), new Size(1280, 720), true));
    }

    @Test
    public void chooseFpsRange() {
        final FpsRange[] ranges = {new FpsRange(15, 30), new FpsRange(30, 60), new FpsRange(30, 30)};
        assertNull(CameraUtils.chooseFpsRange(new FpsRange[0], 30, false));
        // All three contain 30; [30,60] and [30,30] tie on the highest min, so the lower max wins.
        assertEquals("[30,30]", CameraUtils.chooseFpsRange(ranges, 30, false).toString());
        // Dynamic takes the lowest min, 15.
        assertEquals("[15,30]", CameraUtils.chooseFpsRange(ranges, 30, true).toString());
        // None contains 10: the closest max.
        assertEquals("[15,30]", CameraUtils.chooseFpsRange(new FpsRange[] {new FpsRange(30, 60),
                new FpsRange(15, 30)}, 10, false).toString());
    }

    @Test
    public void exposureIndexFromNormalization() {
        // Positive values scale max: 0.5 * 6 = 3.
        assertEquals(3, CameraUtils.exposureIndexFromNormalization(0.5f, -6, 6));
        assertEquals(-6, CameraUtils.exposureIndexFromNormalization(-1f, -6, 6));
        // Negative values scale the magnitude onto min, not max: 0.5 * -4 = -2.
        assertEquals(-2, CameraUtils.exposureIndexFromNormalization(-0.5f, -4, 12));
        // 3 clamps to 1, giving max 12.
        assertEquals(12, CameraUtils.exposureIndexFromNormalization(3f, -4, 12));
        assertEquals(0, CameraUtils.exposureIndexFromNormalization(0f, -4, 12));
    }
}
