package com.tencent.liteav.videoproducer.capture;

import android.graphics.Rect;

import java.util.List;

/**
 * Keeps the largest detected face, in upright preview pixels.
 */
public class FaceDetectionTracker {
    /** Degrees the preview buffer is turned clockwise to stand upright. */
    public volatile int sensorRotation;
    public volatile boolean isFrontCamera;

    private int previewWidth;
    private int previewHeight;
    /**
     * Replaced whole, and handed out only as copies, so callers never change it.
     */
    private FaceRect faceRect = new FaceRect();

    /** The preview buffer size, in the sensor's orientation. */
    public synchronized void setPreviewSize(int width, int height) {
        // Width and height before turning; at 90 and 270 the upright size swaps them.
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * faces and cropRegion are in active-array pixels; the crop region is the part of the active array that the
     * preview shows.
     */
    public synchronized void updateFaces(List<Rect> faces, Rect activeArray, Rect cropRegion) {
        // Without a crop or a preview size the previous face is kept.
        if (faces == null || cropRegion == null || cropRegion.isEmpty() || previewWidth <= 0 || previewHeight <= 0) {
            return;
        }

        Rect largest = null;
        for (Rect face : faces) {
            // Ties keep the earlier face.
            if (largest == null || face.width() * face.height() > largest.width() * largest.height()) {
                largest = face;
            }
        }
        // An empty list also keeps the previous face.
        if (largest == null) {
            return;
        }

        // E.g. a 2x zoom's 960x540 crop onto 1280x720 scales by 4/3 on both axes.
        final float scaleX = (float) previewWidth / cropRegion.width();
        final float scaleY = (float) previewHeight / cropRegion.height();
        final Rect face = new Rect(Math.round((largest.left - cropRegion.left) * scaleX),
                Math.round((largest.top - cropRegion.top) * scaleY),
                Math.round((largest.right - cropRegion.left) * scaleX),
                Math.round((largest.bottom - cropRegion.top) * scaleY));
        // A face wholly outside the buffer keeps the previous one; otherwise it is clipped, so a
        // left edge of -107 becomes 0.
        if (!face.intersect(0, 0, previewWidth, previewHeight)) {
            return;
        }

        // Turned clockwise: a point (x, y) of a w x h buffer goes to (h - y, x) at 90 degrees.
        final Rect upright;
        final int uprightWidth;
        switch (sensorRotation) {
            case 90:
                // E.g. (200,100)-(400,300) of 1280x720 becomes (420,200)-(620,400) of 720x1280.
                upright = new Rect(previewHeight - face.bottom, face.left, previewHeight - face.top, face.right);
                uprightWidth = previewHeight;
                break;
            case 180:
                upright = new Rect(previewWidth - face.right, previewHeight - face.bottom, previewWidth - face.left,
                        previewHeight - face.top);
                uprightWidth = previewWidth;
                break;
            case 270:
                // At 270 a point (x, y) goes to (y, w - x).
                upright = new Rect(face.top, previewWidth - face.right, face.bottom, previewWidth - face.left);
                uprightWidth = previewHeight;
                break;
            // Any other value, 0 included, is left unturned.
            default:
                upright = face;
                uprightWidth = previewWidth;
                break;
        }
        // Mirrored after turning, across the upright width: (100,880)-(300,1080) in 720 becomes
        // (420,880)-(620,1080).
        if (isFrontCamera) {
            upright.set(uprightWidth - upright.right, upright.top, uprightWidth - upright.left, upright.bottom);
        }

        faceRect = new FaceRect();
        faceRect.x = upright.left;
        faceRect.y = upright.top;
        faceRect.width = upright.width();
        faceRect.height = upright.height();
    }

    public synchronized FaceRect getFaceRect() {
        final FaceRect copy = new FaceRect();
        copy.x = faceRect.x;
        copy.y = faceRect.y;
        copy.width = faceRect.width;
        copy.height = faceRect.height;
        return copy;
    }

    /**
     * A zero preview size makes updateFaces ignore input until setPreviewSize runs again.
     */
    public synchronized void reset() {
        faceRect = new FaceRect();
        previewWidth = 0;
        previewHeight = 0;
        sensorRotation = 0;
        isFrontCamera = false;
    }
}
