/*
 * Walks a host through CameraXController under Robolectric against CameraDeviceStandIn: it starts
 * the back camera for a 720x1280 portrait at 30 fps, prints what the camera supports, drives zoom,
 * torch, exposure and a centre tap to focus, reads ISO and the face rect, then stops. The task
 * runner is a single-thread executor, and shutdown goes controller, then CameraX provider, then
 * that executor.
 */
package com.tencent.liteav.videoproducer.capture.camerax;

import android.app.Application;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.tencent.liteav.base.ContextUtils;
import com.tencent.liteav.base.util.Size;
import com.tencent.liteav.stubs.CameraDeviceStandIn;
import com.tencent.liteav.videoproducer.capture.CameraCaptureParams;
import com.tencent.liteav.videoproducer.capture.FaceRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The host app's part: starts the back camera of the stand-in device, uses the controller's jobs and stops.
 * Run it with: mvn -B -ntp test -Dtest=CameraXControllerExample
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CameraXControllerExample {
    @Test
    public void run() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        // Installed before any CameraX call, as the tests do.
        CameraDeviceStandIn.install(application);
        // Reported back as the ISO.
        CameraDeviceStandIn.sensitivity = 400;
        // A face in active-array pixels; with face detection on, the tests see it come back as
        // 420,200 200x200.
        CameraDeviceStandIn.faces.add(new Rect(300, 150, 600, 450));
        ContextUtils.initApplicationContext(application);
        ShadowLog.stream = System.out;

        // ExecutorService.execute fits TaskRunner.runTask, so the method reference serves as the
        // controller's task runner.
        final ExecutorService cameraThread = Executors.newSingleThreadExecutor();
        final CameraXController controller = new CameraXController(cameraThread::execute);
        final CameraCaptureParams params = new CameraCaptureParams();
        params.isFrontCamera = false;
        params.width = 720;
        params.height = 1280;
        params.fps = 30;
        controller.enableFaceDetection(true);
        final boolean started = controller.startCapture(params, new SurfaceTexture(0),
                (camera, error) -> System.out.println("camera error: " + error));
        System.out.println("started: " + started + ", preview size: " + controller.getPreviewSize()
                + ", rotation: " + controller.getCameraSystemRotationValue()
                + ", zoom range: 1.." + controller.getMaxZoom() + " (supported: " + controller.isZoomSupported() + ")"
                + ", torch: " + controller.isTorchSupported()
                + ", focus at a point: " + controller.isCameraFocusPositionInPreviewSupported()
                + ", face AF: " + controller.isCameraAutoFocusFaceModeSupported()
                + ", exposure step: " + controller.getExposureCompensationStep());

        final Size previewSize = controller.getPreviewSize();
        // Zoom is spread linearly over 1 to the max: the tests see 0.5 give a ratio of 2.5 when
        // the max is 4.
        controller.setZoom(0.5f);
        controller.turnOnTorch(true);
        // Mapped like exposureIndexFromNormalization; on a -6..6 index range 0.5 gives 3.
        controller.setExposureCompensationNormalization(0.5f);
        // Centre of the preview; the tests show a point at the preview's full width is rejected.
        controller.startAutoFocusAtPosition(previewSize.width / 2, previewSize.height / 2);
        // Gives the task thread and camera time to apply the requests and report face and ISO
        // results.
        Thread.sleep(500);

        final FaceRect face = controller.getCameraFaceRect();
        System.out.println("ISO: " + controller.getCurrentCameraISO() + ", face rect: x=" + face.x + ", y=" + face.y
                + ", " + face.width + "x" + face.height);
        controller.stopCapture();
        ProcessCameraProvider.getInstance(application).get().shutdownAsync().get();
        cameraThread.shutdown();
    }
}
