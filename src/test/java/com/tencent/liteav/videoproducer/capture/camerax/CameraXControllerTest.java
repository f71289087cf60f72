/*
 * Drives CameraXController end to end under Robolectric against CameraDeviceStandIn, which records
 * each repeating CaptureRequest the camera gets. Each test starts capture from the test thread for
 * a 720x1280 portrait at 30 fps, calls the controller, then polls with await until the camera
 * state or the last requested key shows the effect, since the controller applies changes on its
 * own task thread. tearDown stops capture and shuts down the ProcessCameraProvider and the task
 * thread after every test.
 */
package com.tencent.liteav.videoproducer.capture.camerax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.tencent.liteav.base.ContextUtils;
import com.tencent.liteav.base.util.Rotation;
import com.tencent.liteav.stubs.CameraDeviceStandIn;
import com.tencent.liteav.videoproducer.capture.CameraCaptureParams;
import com.tencent.liteav.videoproducer.capture.CameraEventCallback;
import com.tencent.liteav.videoproducer.capture.FaceRect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CameraXControllerTest {
    /**
     * The task thread's name, so error delivery can be checked against it.
     */
    private static final String TASK_THREAD = "task-runner";
    /** StabilizationMode.MEDIUM's value, as a host passes it. */
    private static final int MEDIUM = 2;
    /**
     * Ignores errors for tests that don't check them.
     */
    private static final CameraEventCallback NO_CALLBACK = (controller, error) -> { };

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * One named thread runs every controller task in order.
     */
    private final ExecutorService taskThread = Executors.newSingleThreadExecutor(task -> new Thread(task, TASK_THREAD));
    /**
     * JUnit makes a new instance per test, so each test gets its own controller and task thread.
     */
    private final CameraXController controller = new CameraXController(taskThread::execute);

    @Before
    public void setUp() {
        // Installed before CameraX is first used in each test.
        CameraDeviceStandIn.install(application);
        ContextUtils.initApplicationContext(application);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after failures too, so a camera left running by a failed test is released.
        controller.stopCapture();
        // Shuts down the process-wide CameraX provider and waits, so the next test's start
        // initialises it afresh.
        ProcessCameraProvider.getInstance(application).get().shutdownAsync().get();
        // Stopped last; shutdown still runs tasks already queued.
        taskThread.shutdown();
    }

    private boolean start(boolean front) {
        return start(front, NO_CALLBACK);
    }

    private boolean start(boolean front, CameraEventCallback callback) {
        final CameraCaptureParams params = new CameraCaptureParams();
        params.isFrontCamera = front;
        params.width = 720;
        // Portrait 720x1280, which on the 90-degree back sensor matches 1280x720.
        params.height = 1280;
        params.fps = 30;
        return controller.startCapture(params, new SurfaceTexture(0), callback);
    }

    private void restart(boolean front) {
        controller.stopCapture();
        // Fails the test at once if the new start is refused.
        assertTrue(start(front));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about five seconds; it returns quietly on timeout, so
        // callers assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    /** The value the camera was last asked for in its repeating request; null before the first request. */
    private static <T> T lastRequested(CaptureRequest.Key<T> key) {
        final CaptureRequest request = CameraDeviceStandIn.lastRepeatingRequest();
        return request == null ? null : request.get(key);
    }

    /** The value the camera was last asked for in its repeating request, once there is one. */
    private static <T> T requested(CaptureRequest.Key<T> key) throws InterruptedException {
        await(() -> CameraDeviceStandIn.lastRepeatingRequest() != null);
        return lastRequested(key);
    }

    /** Waits for the repeating request to ask for expected, and fails if it never does. */
    private static <T> void assertRequested(CaptureRequest.Key<T> key, T expected) throws InterruptedException {
        await(() -> expected.equals(lastRequested(key)));
        // Asserting after the wait turns a timeout into a clear failure with both values.
        assertEquals(expected, lastRequested(key));
    }

    private float zoomRatio() {
        // Reads CameraX's own zoom state through the controller's camera field, not the capture
        // request.
        return controller.camera.getCameraInfo().getZoomState().getValue().getZoomRatio();
    }

    private int exposureIndex() {
        return controller.camera.getCameraInfo().getExposureState().getExposureCompensationIndex();
    }

    @Test
    public void startAndStop() throws Exception {
        final AtomicBoolean onMainThread = new AtomicBoolean(true);
        // startCapture refuses the main thread and returns false there.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> onMainThread.set(start(false)));
        assertFalse(onMainThread.get());

        assertTrue(start(false));
        // 720x1280 turned by 90 degrees is matched to 1280x720.
        assertEquals("1280x720", controller.getPreviewSize().toString());
        assertEquals(Rotation.ROTATION_90, controller.getCameraSystemRotation());
        assertEquals(90, controller.getCameraSystemRotationValue());
        assertTrue(controller.isZoomSupported());
        assertEquals(4, controller.getMaxZoom());
        // A second start while capturing is refused.
        assertFalse(start(false));

        controller.stopCapture();
        // Stopping clears the preview size.
        assertNull(controller.getPreviewSize());
        assertTrue(start(true));
        // The front sensor reports 270 degrees.
        assertEquals(Rotation.ROTATION_270, controller.getCameraSystemRotation());

        // A stop on the main thread returns; the interrupt frees a main thread left waiting.
        final FutureTask<Void> stopOnMain = new FutureTask<>(controller::stopCapture, null);
        new Handler(Looper.getMainLooper()).post(stopOnMain);
        try {
            // Bounded wait so a stuck stop fails instead of hanging the suite.
            stopOnMain.get(5, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            Looper.getMainLooper().getThread().interrupt();
            throw e;
        }
        assertNull(controller.getPreviewSize());
    }

    @Test
    public void zoomSetBeforeTheStartIsAppliedAndLaterOnesAtOnce() throws Exception {
        // Set before start and applied when capture starts: linear over 1..4, so 0.5 gives 1 + 0.5
        // * 3 = 2.5.
        controller.setZoom(0.5f);
        assertTrue(start(false));
        await(() -> zoomRatio() == 2.5f);
        assertEquals(2.5f, zoomRatio(), 0.001f);

        // While capturing it applies directly; 1 gives the max, 4.
        controller.setZoom(1f);
        await(() -> zoomRatio() == 4f);
        assertEquals(4f, zoomRatio(), 0.001f);
    }

    @Test
    public void exposureCompensation() throws Exception {
        assertTrue(start(false));
        // 20 is above the camera's index range and ends at its max, 6.
        controller.setExposureCompensation(20);
        await(() -> exposureIndex() == 6);
        assertEquals(6, exposureIndex());

        // Like exposureIndexFromNormalization: -0.5 scales the minimum -6, giving -3.
        controller.setExposureCompensationNormalization(-0.5f);
        await(() -> exposureIndex() == -3);
        assertEquals(-3, exposureIndex());
        assertEquals(1 / 3f, controller.getExposureCompensationStep(), 0.0001f);
    }

    @Test
    public void torchOnTheBackCameraOnly() throws Exception {
        assertTrue(start(false));
        assertTrue(controller.isTorchSupported());
        controller.turnOnTorch(true);
        // Torch state arrives through CameraX's LiveData once the request is applied.
        await(() -> controller.camera.getCameraInfo().getTorchState().getValue() == TorchState.ON);
        assertEquals(TorchState.ON, (int) controller.camera.getCameraInfo().getTorchState().getValue());

        // Restarting on the front camera, which reports no torch.
        restart(true);
        assertFalse(controller.isTorchSupported());
    }

    @Test
    public void tapToFocus() throws Exception {
        assertTrue(start(false));
        assertTrue(controller.isCameraFocusPositionInPreviewSupported());
        // The centre of the 1280x720 preview.
        controller.startAutoFocusAtPosition(640, 360);
        // The flag is set before startAutoFocusAtPosition returns, while focusing runs on.
        assertTrue(controller.autoFocusing.get());
        // A tap shows in the request as AF regions with a positive metering weight.
        final BooleanSupplier metersAtTheTap = () -> {
            final MeteringRectangle[] regions = lastRequested(CaptureRequest.CONTROL_AF_REGIONS);
            return regions != null && regions.length > 0 && regions[0].getMeteringWeight() > 0;
        };
        await(metersAtTheTap);
        assertTrue(metersAtTheTap.getAsBoolean());
        // The flag clears once the focus run finishes.
        await(() -> !controller.autoFocusing.get());
        assertFalse(controller.autoFocusing.get());

        // x equal to the preview width is outside it, so no focus starts.
        controller.startAutoFocusAtPosition(1280, 360);
        assertFalse(controller.autoFocusing.get());
        // With tap to focus off even the centre point is ignored.
        controller.enableTapToFocus(false);
        controller.startAutoFocusAtPosition(640, 360);
        assertFalse(controller.autoFocusing.get());
    }

    @Test
    public void faceDetectionAndIso() throws Exception {
        // Sensitivity the camera reports back, read as ISO.
        CameraDeviceStandIn.sensitivity = 800;
        // Same active-array face as FaceDetectionTrackerTest's FACE.
        CameraDeviceStandIn.faces.add(new Rect(300, 150, 600, 450));
        controller.enableFaceDetection(true);
        assertTrue(start(false));
        assertTrue(controller.isCameraAutoFocusFaceModeSupported());
        // Both values come from capture results, so wait until both have arrived.
        await(() -> controller.getCameraFaceRect().width > 0 && controller.getCurrentCameraISO() == 800);

        assertEquals(800, controller.getCurrentCameraISO());
        final FaceRect face = controller.getCameraFaceRect();
        // Same result as the tracker test for a 1280x720 preview turned 90 degrees and not
        // mirrored.
        assertEquals("420,200 200x200", face.x + "," + face.y + " " + face.width + "x" + face.height);
    }

    @Test
    public void faceAeStrategy() throws Exception {
        controller.setFaceAEStrategy(3);
        assertTrue(start(true));
        // Strategy 3 on the front camera does not ask for scene mode.
        assertNotEquals(CaptureRequest.CONTROL_MODE_USE_SCENE_MODE, (int) requested(CaptureRequest.CONTROL_MODE));

        // Strategy 1, taking effect at the next start on the back camera.
        controller.setFaceAEStrategy(1);
        restart(false);
        // Strategy 1 shows as scene control mode with the face-priority scene.
        assertRequested(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
        assertEquals(CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY,
                (int) requested(CaptureRequest.CONTROL_SCENE_MODE));
    }

    @Test
    public void dynamicFps() throws Exception {
        assertTrue(start(false));
        // Not dynamic: a fixed range, the highest min containing 30.
        assertRequested(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(30, 30));

        controller.enableCameraDynamicFps(true);
        restart(false);
        // Dynamic from the next start: the lowest min containing 30, so the camera may drop to 15.
        assertRequested(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(15, 30));
    }

    @Test
    public void mediumStabilizationPrefersOpticalThenVideo() throws Exception {
        assertTrue(start(false));
        // On the back camera MEDIUM turns on optical stabilisation and leaves video stabilisation
        // off.
        controller.setCameraStabilizationMode(MEDIUM);
        assertRequested(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
        assertEquals(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                (int) requested(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));

        restart(true);
        // On the front camera the same mode gives video stabilisation instead, with optical off.
        controller.setCameraStabilizationMode(MEDIUM);
        assertRequested(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        assertEquals(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF,
                (int) requested(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE));
    }

    @Test
    public void rotationCorrection() {
        // Set before start so the size match at start uses it.
        controller.setCameraRotationCorrectionValue(0);
        assertTrue(start(false));
        // 720x1280 is matched unturned (1920x1080 is the largest); CameraX turns that target by the sensor's 90
        // degrees and, having no 9:16 size, gives 640x480 instead of the 1280x720 of an uncorrected start.
        assertEquals("640x480", controller.getPreviewSize().toString());
        assertEquals(Rotation.ROTATION_90, controller.getCameraSystemRotation());
        // 640x480 matches its own size.
        assertTrue(controller.isCurrentPreviewSizeAspectRatioMatch(640, 480, false));

        // 45 is none of Rotation's degree values; with it set the same check fails.
        controller.setCameraRotationCorrectionValue(45);
        assertFalse(controller.isCurrentPreviewSizeAspectRatioMatch(640, 480, false));
    }

    @Test
    public void aspectCheck() {
        assertTrue(start(false));
        // The wanted portrait 720x1280 matches the 1280x720 preview.
        assertTrue(controller.isCurrentPreviewSizeAspectRatioMatch(720, 1280, false));
        // 3:4 does not match 16:9.
        assertFalse(controller.isCurrentPreviewSizeAspectRatioMatch(480, 640, false));
        // Same ratio, but with bigSmallStream the preview must be at least as large as expected,
        // and 1280x720 is not.
        assertFalse(controller.isCurrentPreviewSizeAspectRatioMatch(1080, 1920, true));
    }

    @Test
    public void cameraErrorIsReportedOnTheTaskRunner() throws Exception {
        final String[] reported = new String[1];
        // Records the error code and the name of the thread it arrived on.
        assertTrue(start(false, (camera, error) -> reported[0] = error + " on " + Thread.currentThread().getName()));
        // Wait until the camera has a repeating request, so it is open before the disconnect.
        await(() -> CameraDeviceStandIn.lastRepeatingRequest() != null);
        // Drops the connection to the open camera.
        CameraDeviceStandIn.disconnect(application);
        await(() -> reported[0] != null);
        // Error 1, delivered on the task runner's thread rather than a camera thread.
        assertEquals("1 on " + TASK_THREAD, reported[0]);
    }
}
