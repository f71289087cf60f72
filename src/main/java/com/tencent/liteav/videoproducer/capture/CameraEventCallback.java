/*
 * Receives a camera error code together with the controller that hit it.
 */
package com.tencent.liteav.videoproducer.capture;

public interface CameraEventCallback {
    void onCameraError(CameraControllerInterface controller, int error);
}
