package com.tencent.liteav.videoproducer.capture;

public class CameraCaptureParams {
    /** Null means the front camera. */
    public Boolean isFrontCamera;
    /** The wanted size as the viewer sees it. */
    public int width;
    /**
     * E.g. 720 by 1280 is portrait; the back camera's preview is then 1280x720.
     */
    public int height;
    public int fps;
}
