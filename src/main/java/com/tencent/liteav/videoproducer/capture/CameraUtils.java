package com.tencent.liteav.videoproducer.capture;

import com.tencent.liteav.base.util.MathUtils;
import com.tencent.liteav.base.util.Rotation;
import com.tencent.liteav.base.util.Size;
import com.tencent.liteav.videoproducer.common.FpsRange;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils {
    /**
     * Relative to the second ratio: for 16:9 it allows a gap of about 0.0178.
     */
    private static final double ASPECT_RATIO_TOLERANCE = 0.01;

    /**
     * width x height is the wanted size as the viewer sees it; for ROTATION_90 and ROTATION_270 it is first turned
     * into the sensor's coordinates, which sizes are in. Sizes with the wanted aspect ratio are preferred. Strategy 1
     * takes the smallest size that is at least the wanted size, else the largest; any other strategy takes the size
     * whose area is closest. Null or empty sizes give the turned wanted size.
     */
    public static Size findBestMatchedPreviewSize(List<Size> sizes, Rotation rotation, int width, int height,
                                                  int strategy) {
        final boolean turned = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270;
        // Sizes give the sensor's width first, so portrait 720x1280 at 90 is sought as 1280x720.
        final Size wanted = turned ? new Size(height, width) : new Size(width, height);
        if (sizes == null || sizes.isEmpty()) {
            return wanted;
        }

        List<Size> candidates = new ArrayList<>();
        for (Size size : sizes) {
            if (isSameAspectRatio(size, wanted)) {
                candidates.add(size);
            }
        }
        // No size shares the ratio: all sizes compete rather than none.
        if (candidates.isEmpty()) {
            candidates = sizes;
        }

        Size best = null;
        if (strategy == 1) {
            for (Size size : candidates) {
                // Both sides must reach the wanted size; the smallest such area wins, and ties
                // keep the first.
                if (size.width >= wanted.width && size.height >= wanted.height
                        && (best == null || area(size) < area(best))) {
                    best = size;
                }
            }
            // None is large enough, so the largest is the nearest.
            if (best == null) {
                for (Size size : candidates) {
                    if (best == null || area(size) > area(best)) {
                        best = size;
                    }
                }
            }
        } else {
            final long wantedArea = area(wanted);
            for (Size size : candidates) {
                // Ties keep the earlier size. 1300x731 is 950300: 1280x720 is 28700 off, 1920x1080
                // is 1123300 off.
                if (best == null || Math.abs(area(size) - wantedArea) < Math.abs(area(best) - wantedArea)) {
                    best = size;
                }
            }
        }
        // Never null here, as candidates are not empty.
        return best;
    }

    /**
     * Same aspect ratio within 1%; with bigSmallStream the current size must also be at least the expected size.
     */
    public static boolean isAspectRatioMatch(Size current, Size expected, boolean bigSmallStream) {
        if (!isSameAspectRatio(current, expected)) {
            return false;
        }
        return !bigSmallStream || (current.width >= expected.width && current.height >= expected.height);
    }

    /**
     * Of the ranges that contain fps, a fixed rate (the highest min) unless dynamic, where the camera may slow down
     * (the lowest min); ties go to the lower max. When none contains fps, the range whose max is closest to fps.
     */
    public static FpsRange chooseFpsRange(FpsRange[] ranges, int fps, boolean dynamic) {
        if (ranges == null || ranges.length == 0) {
            return null;
        }

        FpsRange best = null;
        for (FpsRange range : ranges) {
            // Both bounds are inclusive.
            if (range.min > fps || range.max < fps) {
                continue;
            }
            // For 30 among [15,30], [30,60], [30,30]: fixed gives [30,30], dynamic gives [15,30].
            if (best == null || (dynamic ? range.min < best.min : range.min > best.min)
                    || (range.min == best.min && range.max < best.max)) {
                best = range;
            }
        }
        if (best != null) {
            return best;
        }

        // Ties keep the earlier range. For 10, [15,30] is 20 off and [30,60] is 50 off.
        for (FpsRange range : ranges) {
            if (best == null || Math.abs(range.max - fps) < Math.abs(best.max - fps)) {
                best = range;
            }
        }
        return best;
    }

    /**
     * Maps value in [-1, 1] onto the exposure index range [min, max], 0 to 0.
     */
    public static int exposureIndexFromNormalization(float value, int min, int max) {
        value = MathUtils.clamp(value, -1, 1);
        if (value > 0) {
            // Each side scales on its own: over [-4, 12], 0.5 gives 6 and -0.5 gives -2.
            return Math.round(value * max);
        }
        if (value < 0) {
            return Math.round(-value * min);
        }
        return 0;
    }

    private static boolean isSameAspectRatio(Size a, Size b) {
        final double ratioA = (double) a.width / a.height;
        final double ratioB = (double) b.width / b.height;
        // The tolerance scales with b's ratio, so swapping a and b can change a borderline result.
        return Math.abs(ratioA - ratioB) <= ratioB * ASPECT_RATIO_TOLERANCE;
    }

    private static long area(Size size) {
        // A long, so the product of large sides cannot overflow.
        return (long) size.width * size.height;
    }
}
