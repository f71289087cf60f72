package com.tencent.liteav.videoproducer.capture;

/**
 * All 0 means no face.
 */
public class FaceRect {
    /**
     * Upright preview pixels, from the top-left corner.
     */
    public int x;
    public int y;
    public int width;
    public int height;
}
