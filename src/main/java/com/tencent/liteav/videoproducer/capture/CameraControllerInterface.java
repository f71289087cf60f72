/*
 * Declares the camera controls a capture controller must offer, from rotation correction, dynamic
 * frame rate, face detection and setFaceAEStrategy to ISO, exposure compensation, torch, focus
 * capability checks and stabilisation mode. CameraEventCallback hands a controller of this type
 * back on errors.
 */
package com.tencent.liteav.videoproducer.capture;

public abstract class CameraControllerInterface {
    public abstract void setCameraRotationCorrectionValue(int correction);

    public abstract void enableCameraDynamicFps(boolean enable);

    public abstract void setFaceAEStrategy(int value);

    public abstract void enableFaceDetection(boolean enable);

    public abstract FaceRect getCameraFaceRect();

    public abstract int getCurrentCameraISO();

    public abstract void setExposureCompensation(int value);

    public abstract float getExposureCompensationStep();

    public abstract void turnOnTorch(boolean enable);

    public abstract boolean isTorchSupported();

    public abstract boolean isCameraAutoFocusFaceModeSupported();

    public abstract boolean isCameraFocusPositionInPreviewSupported();

    public abstract void setCameraStabilizationMode(int value);
}
