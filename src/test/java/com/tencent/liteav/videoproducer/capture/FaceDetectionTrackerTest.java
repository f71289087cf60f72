/*
 * Traces FaceDetectionTracker's mapping from active-array pixels through the crop region into a
 * 1280x720 preview, then upright turning, front-camera mirroring, clipping and reset.
 */
package com.tencent.liteav.videoproducer.capture;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectionTrackerTest {
    /**
     * With the crop equal to this array, both scales are 1280/1920 = 720/1080 = 2/3, so FACE maps
     * to (200,100)-(400,300) in the preview.
     */
    private static final Rect ACTIVE_ARRAY = new Rect(0, 0, 1920, 1080);
    private static final Rect FACE = new Rect(300, 150, 600, 450);

    private static FaceDetectionTracker tracker(int rotation, boolean front) {
        final FaceDetectionTracker tracker = new FaceDetectionTracker();
        tracker.setPreviewSize(1280, 720);
        tracker.sensorRotation = rotation;
        tracker.isFrontCamera = front;
        return tracker;
    }

    private static void assertFace(FaceRect face, int x, int y, int width, int height) {
        // One string comparison shows all four values on failure.
        assertEquals(x + "," + y + " " + width + "x" + height,
                face.x + "," + face.y + " " + face.width + "x" + face.height);
    }

    @Test
    public void keepsTheLargestFaceTurnedUpright() {
        final FaceDetectionTracker tracker = tracker(90, false);
        tracker.updateFaces(Arrays.asList(new Rect(0, 0, 30, 30), FACE), ACTIVE_ARRAY, ACTIVE_ARRAY);
        // At 90 degrees (200,100)-(400,300) becomes (720-300, 200)-(720-100, 400); the 30x30 face
        // is smaller and ignored.
        assertFace(tracker.getFaceRect(), 420, 200, 200, 200);
    }

    @Test
    public void mirrorsTheFrontCamera() {
        final FaceDetectionTracker tracker = tracker(270, true);
        tracker.updateFaces(Collections.singletonList(FACE), ACTIVE_ARRAY, ACTIVE_ARRAY);
        // Upright at 270: (100, 880)-(300, 1080) of 720x1280, then mirrored.
        assertFace(tracker.getFaceRect(), 420, 880, 200, 200);
    }

    @Test
    public void mapsThroughTheCropRegionAndClipsToThePreview() {
        final FaceDetectionTracker tracker = tracker(0, false);
        // A 2x zoom: the crop is the centre 960x540; the face hangs over its left edge.
        tracker.updateFaces(Collections.singletonList(new Rect(400, 300, 600, 400)), ACTIVE_ARRAY,
                new Rect(480, 270, 1440, 810));
        // Scale 1280/960 = 4/3: left (400-480)*4/3 rounds to -107, top 40, right 160, bottom 173;
        // clipping to the preview moves left to 0.
        assertFace(tracker.getFaceRect(), 0, 40, 160, 133);
    }

    @Test
    public void resetForgetsTheFaceAndThePreview() {
        final FaceDetectionTracker tracker = tracker(90, false);
        tracker.updateFaces(Collections.singletonList(FACE), ACTIVE_ARRAY, ACTIVE_ARRAY);
        tracker.reset();
        assertFace(tracker.getFaceRect(), 0, 0, 0, 0);
        // The preview size is now 0, so updates are ignored until setPreviewSize is called again.
        tracker.updateFaces(Collections.singletonList(FACE), ACTIVE_ARRAY, ACTIVE_ARRAY);
        assertFace(tracker.getFaceRect(), 0, 0, 0, 0);
    }
}
