/*
 * Drives a CameraX camera for video capture, feeding preview frames into a caller-supplied
 * SurfaceTexture and exposing zoom, exposure, torch, tap-to-focus, stabilization and
 * face-detection controls. startCapture blocks its thread on a latch while bindPreview, run on the
 * main thread once the camera provider future resolves, binds a Preview use case to a private
 * lifecycle owner; onSurfaceRequested opens the latch on success and setBindResult(false) opens it
 * on failure. After binding, the cached zoom range and the stored zoom, exposure and torch
 * settings are pushed to the camera. Capture results and camera state errors are handed to the
 * task runner, where ISO and face rectangles are recorded and errors reported to the event
 * callback. stopCapture releases any waiting start, unbinds on the main thread and resets the
 * per-session fields so a later startCapture begins from IDLE.
 */
package com.tencent.liteav.videoproducer.capture.camerax;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.view.Surface;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.util.Consumer;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;

import com.google.common.util.concurrent.ListenableFuture;
import com.tencent.liteav.base.ContextUtils;
import com.tencent.liteav.base.throttle.Throttlers;
import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.liteav.base.util.MathUtils;
import com.tencent.liteav.base.util.Rotation;
import com.tencent.liteav.base.util.Size;
import com.tencent.liteav.base.util.TaskRunner;
import com.tencent.liteav.videoproducer.capture.CameraCaptureParams;
import com.tencent.liteav.videoproducer.capture.CameraControllerInterface;
import com.tencent.liteav.videoproducer.capture.CameraEventCallback;
import com.tencent.liteav.videoproducer.capture.CameraUtils;
import com.tencent.liteav.videoproducer.capture.FaceDetectionTracker;
import com.tencent.liteav.videoproducer.capture.FaceRect;
import com.tencent.liteav.videoproducer.common.FpsRange;
import com.tencent.liteav.videoproducer.producer.stabilization.StabilizationMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraXController extends CameraControllerInterface implements Preview.SurfaceProvider {
    private static final String TAG = "CameraXController";

    /**
     * Looked up by operation name in onOperationCompleted, giving each operation its own throttle
     * for cancellation logs.
     */
    final Throttlers logThrottlers = new Throttlers();
    /**
     * Receives the work posted by the capture callback and the camera state observer, so ISO, face
     * data and error reports are handled by this runner rather than on the thread that delivered
     * them.
     */
    final TaskRunner taskRunner;
    @Nullable
    volatile List<Size> supportedPreviewSizes;
    @Nullable
    ProcessCameraProvider cameraProvider;
    @Nullable
    private volatile CameraEventCallback eventCallback;
    @Nullable
    volatile Camera camera;
    @Nullable
    private volatile Size previewSize;
    @Nullable
    private volatile SurfaceTexture surfaceTexture;
    @Nullable
    SimpleLifecycleOwner lifecycleOwner;

    /**
     * Count-one latch that startCaptureInternal waits on; setBindResult or stopCapture opens it,
     * and the waiter then reads bindSuccess.
     */
    @Nullable
    private CountDownLatch bindLatch;
    /**
     * True only once onSurfaceRequested has handed a surface to CameraX; reset to false at the
     * start of every attempt and on stop.
     */
    private final AtomicBoolean bindSuccess = new AtomicBoolean(false);

    /**
     * IDLE until startCapture fully succeeds, then PREVIEWING until stopCapture; a start is
     * refused unless IDLE, and camera errors are forwarded only while PREVIEWING.
     */
    private CameraStatus cameraStatus = CameraStatus.IDLE;
    /**
     * Decides the camera selector at the next bind; a null isFrontCamera in the params also means
     * front.
     */
    volatile boolean frontCamera = true;
    /**
     * Sensor rotation of the bound camera, published by bindPreview and back to NORMAL after
     * stopCapture.
     */
    volatile Rotation systemRotation = Rotation.NORMAL;
    /**
     * When non-null it replaces the sensor rotation for size matching in bindPreview and
     * isCurrentPreviewSizeAspectRatioMatch; null means the sensor rotation is used.
     */
    @Nullable
    volatile Rotation rotationCorrection = null;
    /**
     * Passed unchanged to CameraUtils.findBestMatchedPreviewSize both at bind time and in the
     * aspect-ratio check.
     */
    volatile int resolutionStrategy = 1;
    volatile boolean dynamicFpsEnabled = false;
    @Nullable
    volatile Rect sensorActiveArray;

    /**
     * Zoom position in [0, 1] within the current ratio range; stopCapture leaves it alone, so it
     * is reapplied by the next startCapture.
     */
    private float zoomScale = 0.0f;
    /**
     * Kept across sessions like zoomScale and turned into a device exposure index by
     * CameraUtils.exposureIndexFromNormalization each time it is applied.
     */
    private float exposureNormalization = 0.0f;

    /**
     * Both stay at 1 when no camera is bound or its zoom state is unknown, which makes
     * isZoomSupported false and getMaxZoom return 1.
     */
    private float minZoomRatio = 1.f;
    private float maxZoomRatio = 1.f;

    /**
     * Requested torch state; stopCapture resets it, so a request made while idle takes effect at
     * the next start only if no stop intervenes.
     */
    private boolean torchEnabled = false;

    /**
     * Not reset by stopCapture, so disabling it persists across sessions.
     */
    private boolean tapToFocusEnabled = true;
    /**
     * Probed once per start with a centre AF metering action; gates startAutoFocusAtPosition.
     */
    private boolean focusPositionSupported = false;
    /**
     * Set while a focus request is in flight so only one runs at a time; cleared by
     * onAutoFocusResult or when starting the request throws.
     */
    final AtomicBoolean autoFocusing = new AtomicBoolean(false);

    /**
     * Last mode applied; setCameraStabilizationMode ignores a request equal to it.
     */
    private StabilizationMode stabilizationMode = StabilizationMode.OFF;
    /**
     * Makes the OIS/EIS capability probe run once per session, at the first mode change.
     */
    private boolean stabilizationChecked = false;
    private boolean oisSupported = false;
    private boolean eisSupported = false;
    /**
     * Requested state; enabling during capture has effect only from the next bind, while disabling
     * stops face processing in the capture callback immediately.
     */
    volatile boolean faceDetectionEnabled = false;
    /**
     * True only when the face detect mode was actually set on the bound preview; stopCapture uses
     * it to decide whether to switch detection off.
     */
    volatile boolean faceDetecting = false;
    final FaceDetectionTracker faceTracker = new FaceDetectionTracker();
    /**
     * Zero disables face-priority AE; the value is read at the next bind.
     */
    volatile int faceAeStrategy = 0;
    /**
     * Last SENSOR_SENSITIVITY reported by a capture result, 0 when the result lacked it or after
     * stopCapture.
     */
    volatile int currentIso = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posts to the main looper; used for the provider future, the surface request and every
     * observed control operation.
     */
    private final Executor mainExecutor = mainHandler::post;

    /**
     * Attached to the Preview through Camera2Interop in bindPreview; each completed capture result
     * is copied into a task on the runner.
     */
    final CameraCaptureSession.CaptureCallback sessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            taskRunner.runTask(() -> {
                final Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                // A missing sensitivity value resets the reading to 0 rather than keeping the
                // previous one.
                currentIso = iso != null ? iso : 0;

                // Both flags must hold: detection still wanted, and the detect mode was really
                // enabled at bind time.
                if (faceDetectionEnabled && faceDetecting) {
                    final Rect activeArray = sensorActiveArray;
                    if (activeArray != null) {
                        final Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
                        // A frame with no faces returns without calling the tracker, so its last
                        // update stays in place.
                        if (faces == null || faces.length == 0) {
                            return;
                        }

                        final List<Rect> faceBounds = new ArrayList<>(faces.length);
                        for (Face face : faces) {
                            faceBounds.add(face.getBounds());
                        }
                        // Without a crop region the whole active array is used.
                        final Rect cropRegion = result.get(CaptureResult.SCALER_CROP_REGION);
                        // The tracker receives bounds in active-array coordinates together with
                        // the region the frame was cropped from.
                        faceTracker.updateFaces(faceBounds, activeArray, cropRegion == null ? activeArray : cropRegion);
                    }
                }
            });
        }
    };

    public CameraXController(@NonNull TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }

    @Override
    public void setCameraRotationCorrectionValue(int correction) {
        // A value Rotation.isValidDegrees rejects clears the correction so the sensor rotation is
        // used; the new value applies at the next bind.
        this.rotationCorrection = Rotation.isValidDegrees(correction) ? Rotation.fromDegrees(correction) : null;
        LiteavLog.i(TAG, "camera rotation correction is " + this.rotationCorrection);
    }

    @Override
    public void enableCameraDynamicFps(boolean enable) {
        // Read only in bindPreview when choosing the AE fps range, so it takes effect at the next
        // start.
        dynamicFpsEnabled = enable;
        LiteavLog.i(TAG, "enableCameraDynamicFps:" + enable);
    }

    @Override
    public void setFaceAEStrategy(int value) {
        faceAeStrategy = value;
        LiteavLog.i(TAG, "set enable camera face ae value is: " + faceAeStrategy);
    }

    @Override
    public void enableFaceDetection(boolean enable) {
        faceDetectionEnabled = enable;
        LiteavLog.i(TAG, "enable face detection is: " + enable);
    }

    @NonNull
    @Override
    public FaceRect getCameraFaceRect() {
        return faceTracker.getFaceRect();
    }

    @Override
    public int getCurrentCameraISO() {
        return currentIso;
    }

    /**
     * Returns false on the main thread because it waits on a latch that only main-thread work
     * (bindPreview, onSurfaceRequested) can open, which would deadlock there.
     */
    @AnyThread
    public boolean startCapture(@NonNull CameraCaptureParams captureParams,
                                @NonNull SurfaceTexture surfaceTexture,
                                @NonNull CameraEventCallback callback) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            LiteavLog.e(TAG, "startCapture must not be called on the UI thread");
            return false;
        }

        // Guards against nulls despite the annotations.
        if (captureParams == null || surfaceTexture == null) {
            LiteavLog.e(TAG, "captureParams or surfaceTexture is null");
            return false;
        }

        // Rejects a second start; the caller must stopCapture first.
        if (cameraStatus != CameraStatus.IDLE) {
            LiteavLog.e(TAG, "it's capturing, you should Stop first.");
            return false;
        }

        // Stored before binding so camera state errors seen by the observer can be reported once
        // previewing.
        eventCallback = callback;

        // A failed internal start still calls stopCapture so any partial binding is undone and the
        // fields are reset.
        if (!startCaptureInternal(captureParams, surfaceTexture)) {
            stopCapture();
            return false;
        }

        // PREVIEWING is set only after the whole start succeeded.
        cameraStatus = CameraStatus.PREVIEWING;

        return true;
    }

    /**
     * Waits for bindPreview and onSurfaceRequested to finish, then reads the zoom range, reapplies
     * stored settings and probes focus-metering support.
     */
    @AnyThread
    private boolean startCaptureInternal(@NonNull CameraCaptureParams captureParams, @NonNull SurfaceTexture surface) {
        final Context context = ContextUtils.getApplicationContext();
        if (context == null) {
            LiteavLog.e(TAG, "startCaptureInternal failed, application context is null");
            return false;
        }

        surfaceTexture = surface;
        frontCamera = captureParams.isFrontCamera == null || captureParams.isFrontCamera;
        // Forces the stabilization capabilities to be probed again for the camera about to be
        // bound.
        stabilizationChecked = false;

        try {
            // A fresh latch and a cleared flag per attempt, so a result from an earlier attempt
            // cannot leak in.
            bindSuccess.set(false);
            bindLatch = new CountDownLatch(1);

            final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
            // The listener runs bindPreview on the main thread once the provider future completes.
            future.addListener(() -> bindPreview(future, captureParams), mainExecutor);

            // No timeout; the wait ends when setBindResult or stopCapture counts the latch down.
            bindLatch.await();
        } catch (InterruptedException e) {
            LiteavLog.e(TAG, "startCapture interrupted while waiting bind preview", e);
            // Records the failure and opens the latch for consistency with the other failure
            // paths.
            setBindResult(false);
            return false;
        }

        if (!bindSuccess.get()) {
            return false;
        }

        // Re-read after the wait because stopCapture may have cleared it meanwhile.
        final Camera camera = this.camera;
        if (camera != null) {
            // Reads the current value of the zoom LiveData; it can be null before the camera
            // reports a state, in which case the range stays at 1..1.
            final ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
            if (zoomState == null) {
                LiteavLog.w(TAG, "updateZoomLevelRange fail, zoom state is null");
            } else {
                minZoomRatio = zoomState.getMinZoomRatio();
                maxZoomRatio = zoomState.getMaxZoomRatio();
                LiteavLog.i(TAG, "updateZoomLevelRange, minZoomLevel:" + minZoomRatio + ", maxZoomLevel:" + maxZoomRatio);
            }
        }

        // Reapplies settings made before the start or kept from an earlier session; each apply
        // method returns early if no camera is bound.
        applyZoom();
        applyExposureCompensation();
        applyTorch();

        if (camera == null) {
            LiteavLog.w(TAG, "checkFocusMeteringAbility failed, status: " + cameraStatus);
            focusPositionSupported = false;
        } else {
            // A 1x1 factory with point (0.5, 0.5) gives the centre of the frame; whether the
            // camera accepts an AF action there decides focusPositionSupported.
            final MeteringPoint meteringPoint = new SurfaceOrientedMeteringPointFactory(1, 1).createPoint(0.5f, 0.5f);
            final FocusMeteringAction action = new FocusMeteringAction.Builder(meteringPoint,
                    FocusMeteringAction.FLAG_AF).build();

            focusPositionSupported = camera.getCameraInfo().isFocusMeteringSupported(action);
            if (!focusPositionSupported) {
                LiteavLog.w(TAG, "Current " + (frontCamera ? "front camera" : "back camera") + " is " +
                        "not support focus position in preview.");
            }
        }

        LiteavLog.i(TAG, "startCaptureInternal success, zoomRange: (" + minZoomRatio + "," + maxZoomRatio + ")" +
                ", supportFocusMetering: " + focusPositionSupported);

        return true;
    }

    /**
     * Runs on the main thread via the provider future listener; it never reports success itself,
     * leaving that to onSurfaceRequested, and any exception ends in setBindResult(false).
     */
    @MainThread
    private void bindPreview(ListenableFuture<ProcessCameraProvider> future, CameraCaptureParams captureParams) {
        try {
            // The listener fires after completion, so this normally returns at once; the 5000 ms
            // limit bounds the wait otherwise.
            cameraProvider = future.get(5000, TimeUnit.MILLISECONDS);
            lifecycleOwner = new SimpleLifecycleOwner();
            final ProcessCameraProvider provider = cameraProvider;
            final SimpleLifecycleOwner owner = lifecycleOwner;
            // Binding and the state observer require the main thread, so a call from elsewhere
            // fails the bind.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                LiteavLog.e(TAG, "bindPreview must be called on UI thread");
                setBindResult(false);
                return;
            }

            // Removes any use cases already bound on the process-wide provider before binding the
            // new Preview.
            provider.unbindAll();
            final boolean front = frontCamera;
            final CameraSelector selector = front ? CameraSelector.DEFAULT_FRONT_CAMERA
                    : CameraSelector.DEFAULT_BACK_CAMERA;
            // May be null when no camera matches; the helpers below then fall back to null sizes,
            // NORMAL rotation and null characteristics.
            final CameraInfo cameraInfo = selectCameraInfo(provider, selector);
            final Rotation sensorRotation = getSensorRotation(cameraInfo);
            // A configured correction overrides the sensor rotation when matching sizes.
            Rotation cameraRotation = rotationCorrection;
            if (cameraRotation == null) {
                cameraRotation = sensorRotation;
            }

            final List<Size> sizes = getSupportedPreviewSizes(cameraInfo);
            // Picks the supported size closest to the requested width and height for the chosen
            // rotation and strategy.
            final Size expectSize = CameraUtils.findBestMatchedPreviewSize(sizes, cameraRotation, captureParams.width,
                    captureParams.height, resolutionStrategy);
            final android.util.Size targetResolution;
            // For 90 or 270 degrees the dimensions are swapped, e.g. an expected 1280x720 with
            // ROTATION_90 becomes a target of 720x1280.
            if (cameraRotation == Rotation.ROTATION_90 || cameraRotation == Rotation.ROTATION_270) {
                targetResolution = new android.util.Size(expectSize.height, expectSize.width);
            } else {
                targetResolution = new android.util.Size(expectSize.width, expectSize.height);
            }

            // Target rotation is fixed at ROTATION_0 instead of following the display, leaving
            // orientation to the rotation values this class reports.
            final Preview.Builder builder = new Preview.Builder().setTargetRotation(Surface.ROTATION_0)
                    .setTargetResolution(targetResolution);
            final Camera2Interop.Extender<Preview> extender = new Camera2Interop.Extender<>(builder);
            // Needed so onCaptureCompleted receives every capture result for ISO and face
            // tracking.
            extender.setSessionCaptureCallback(sessionCaptureCallback);
            // The device's AE target fps ranges are cleaned by convertFpsRanges; if chooseFpsRange
            // returns null no range option is set and the default applies.
            final FpsRange fpsRange = CameraUtils.chooseFpsRange(convertFpsRanges(getCameraCharacteristic(cameraInfo,
                    CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)), captureParams.fps, dynamicFpsEnabled);
            if (fpsRange != null) {
                extender.setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        new Range<>(fpsRange.min, fpsRange.max));
            }

            // Face detection is turned on only if it was requested and the camera reports a
            // maximum face count above zero.
            final boolean faceDetection = faceDetectionEnabled && supportsFaceDetection(cameraInfo);

            final int strategy = faceAeStrategy;
            boolean faceAe;
            // Strategy 2 applies to the front camera only, strategy 3 to the back camera only.
            if (strategy != 0 && (strategy != 2 || frontCamera) && (strategy != 3 || !frontCamera)) {
                // Face-priority AE also needs the scene-mode list to contain the matching entry,
                // checked through containsMode.
                faceAe = containsMode(getCameraCharacteristic(cameraInfo,
                        CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES));
                if (!faceAe) {
                    LiteavLog.w(TAG, "enable face ae, but device not support.");
                }
            } else {
                faceAe = false;
            }

            // Only this branch sets faceDetecting, so faces are tracked only when detection itself
            // was requested, even if face AE also turned the detect mode on.
            if (faceDetection) {
                extender.setCaptureRequestOption(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                        CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
                faceDetecting = true;
            }
            // Face AE switches the control mode to scene mode so the face-priority scene mode
            // takes effect.
            if (faceAe) {
                extender.setCaptureRequestOption(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                        CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
                extender.setCaptureRequestOption(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                extender.setCaptureRequestOption(CaptureRequest.CONTROL_SCENE_MODE,
                        CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY);
            }

            LiteavLog.i(TAG, "createPreview, targetResolution:" + targetResolution + ", aeFpsRange:" + fpsRange
                    + ", faceDetection:" + faceDetection + ", faceAE:" + faceAe);
            final Preview preview = builder.build();
            // Registered before binding so CameraX's surface request reaches onSurfaceRequested.
            preview.setSurfaceProvider(this);
            // The owner is still CREATED here; the camera starts running once start() moves it to
            // STARTED.
            camera = provider.bindToLifecycle(owner, selector, preview);
            // Tied to the owner, so the observer is removed when unbindPreview destroys it.
            camera.getCameraInfo().getCameraState().observe(owner, new CameraStateObserver());
            owner.start();

            // These fields are published only after binding succeeded, for the face tracker, the
            // rotation getters and the aspect-ratio check.
            faceTracker.sensorRotation = sensorRotation.mValue;
            faceTracker.isFrontCamera = front;
            systemRotation = sensorRotation;
            supportedPreviewSizes = sizes;
            sensorActiveArray = getCameraCharacteristic(cameraInfo, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            LiteavLog.i(TAG, "bindPreview success, front:" + front + ", sensorRotation:" + sensorRotation
                    + ", cameraRotation:" + cameraRotation + ", expectSize:" + expectSize + ", targetResolution:"
                    + targetResolution);
        } catch (Exception e) {
            LiteavLog.e(TAG, "bindPreview failed.", e);
            setBindResult(false);
        }
    }

    /**
     * Drops null ranges, ranges with null bounds and inverted ones, e.g. [15, 30] is kept and [30,
     * 15] dropped; null or empty input gives an empty array.
     */
    @AnyThread
    private static FpsRange[] convertFpsRanges(Range<Integer>[] inputRanges) {
        if (inputRanges == null || inputRanges.length == 0) {
            return new FpsRange[0];
        }

        final List<FpsRange> ranges = new ArrayList<>(inputRanges.length);
        for (Range<Integer> inputRange : inputRanges) {
            if (inputRange != null && inputRange.getLower() != null && inputRange.getUpper() != null &&
                    inputRange.getLower() <= inputRange.getUpper()) {
                ranges.add(new FpsRange(inputRange.getLower(), inputRange.getUpper()));
            }
        }

        return ranges.toArray(new FpsRange[0]);
    }

    /**
     * Called on the main thread by CameraX once the Preview is bound; it wraps the caller's
     * SurfaceTexture and signals the waiting start.
     */
    @Override
    @MainThread
    public void onSurfaceRequested(@NonNull SurfaceRequest request) {
        final SurfaceTexture surfaceTexture = this.surfaceTexture;
        if (surfaceTexture == null) {
            // After stopCapture there is no texture, so the request is declined and any waiter is
            // released with failure.
            request.willNotProvideSurface();
            setBindResult(false);
            return;
        }

        android.util.Size inputSize = request.getResolution();
        // Stores the granted resolution, which can differ from the target set in bindPreview.
        previewSize = new Size(inputSize.getWidth(), inputSize.getHeight());
        faceTracker.setPreviewSize(inputSize.getWidth(), inputSize.getHeight());
        LiteavLog.i(TAG, "request surface, size:" + inputSize.getWidth() + "x" + inputSize.getHeight());

        // Sizes the texture's buffers to the granted resolution so produced frames match it.
        surfaceTexture.setDefaultBufferSize(inputSize.getWidth(), inputSize.getHeight());
        final Surface surface = new Surface(surfaceTexture);
        // The listener releases the Surface wrapper when CameraX reports it is done with this
        // request.
        request.provideSurface(surface, mainExecutor, new SurfaceReleaseListener(surface));
        // Only this call reports a successful bind.
        setBindResult(true);
    }

    /**
     * The flag is set before counting down, so the thread released from await reads the new value;
     * a null latch after stopCapture is tolerated.
     */
    private void setBindResult(boolean success) {
        final CountDownLatch bindLatch = this.bindLatch;
        bindSuccess.set(success);
        if (bindLatch != null) {
            bindLatch.countDown();
        }
    }

    /**
     * Usable from any thread and on an already idle controller; it releases a start still waiting,
     * unbinds on the main thread and waits for that to finish.
     */
    @AnyThread
    public void stopCapture() {
        // Opening the latch first keeps a start blocked in startCaptureInternal from waiting
        // forever.
        final CountDownLatch bindLatch = this.bindLatch;
        if (bindLatch != null) {
            bindLatch.countDown();
        }
        this.bindLatch = null;

        // Face detection is switched off through Camera2 options while the camera is still bound.
        if (faceDetecting) {
            faceDetecting = false;
            final Camera camera = this.camera;
            if (camera != null) {
                try {
                    CaptureRequestOptions options = new CaptureRequestOptions.Builder()
                            .setCaptureRequestOption(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF)
                            .build();
                    observeOperation(Camera2CameraControl.from(camera.getCameraControl()).addCaptureRequestOptions(options),
                            "stopFaceDetection", null);
                } catch (Throwable e) {
                    LiteavLog.w(TAG, "stopFaceDetection failed", e);
                }
            }
        }

        // Cleared before unbinding so a later surface request or waiter does not read a stale
        // success.
        bindSuccess.set(false);
        // Unbinding runs on the main thread: at once when called there, else posted while this
        // thread waits for it, so the fields below are cleared only after the camera is gone.
        final CountDownLatch latch = new CountDownLatch(1);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            unbindPreview(latch);
        } else {
            mainHandler.post(() -> unbindPreview(latch));
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            LiteavLog.e(TAG, "stopCapture interrupted while waiting unbind preview", e);
        }

        // Per-session values go back to their defaults; zoomScale, exposureNormalization and
        // tapToFocusEnabled are deliberately left as they are.
        surfaceTexture = null;
        previewSize = null;
        supportedPreviewSizes = null;
        systemRotation = Rotation.NORMAL;
        torchEnabled = false;
        minZoomRatio = 1;
        maxZoomRatio = 1;
        focusPositionSupported = false;
        autoFocusing.set(false);
        stabilizationChecked = false;
        oisSupported = false;
        eisSupported = false;
        stabilizationMode = StabilizationMode.OFF;
        sensorActiveArray = null;
        currentIso = 0;
        faceTracker.reset();

        // IDLE again, allowing the next startCapture.
        cameraStatus = CameraStatus.IDLE;
        LiteavLog.i(TAG, "stopCapture success");
    }

    /**
     * Each teardown step has its own try so a failure in one still lets the others run, and the
     * references are nulled in finally blocks; the latch is counted down at the end so stopCapture
     * can continue.
     */
    @MainThread
    private void unbindPreview(CountDownLatch latch) {
        try {
            if (cameraProvider != null) {
                cameraProvider.unbindAll();
            }
        } catch (Exception e) {
            LiteavLog.w(TAG, "unbindAll failed", e);
        } finally {
            cameraProvider = null;
        }

        try {
            if (lifecycleOwner != null) {
                // Moving to DESTROYED also removes the camera state observer tied to this owner.
                lifecycleOwner.destroy();
            }
        } catch (Exception e) {
            LiteavLog.w(TAG, "destroy lifecycleOwner failed", e);
        } finally {
            lifecycleOwner = null;
        }

        camera = null;
        latch.countDown();
    }

    /**
     * Coordinates are pixels in the granted preview size, e.g. (640, 360) in a 1280x720 preview is
     * the frame centre; AF and AE are metered there.
     */
    @AnyThread
    public void startAutoFocusAtPosition(int point_x, int point_y) {
        if (!tapToFocusEnabled || !focusPositionSupported) {
            LiteavLog.i(TAG, "startAutoFocusAtPosition ignored, tap to focus is disabled or camera does not support "
                    + "auto focus");
            return;
        }

        final Camera camera = this.camera;
        if (camera == null) {
            LiteavLog.e(TAG, "startAutoFocusAtPosition fail, mCameraStatus:" + cameraStatus);
            return;
        }

        final Size previewSize = this.previewSize;
        if (previewSize == null || previewSize.width <= 0 || previewSize.height <= 0) {
            LiteavLog.e(TAG, "startAutoFocusAtPosition fail, preview size is null");
            return;
        }

        // Points on or past the right or bottom edge are rejected, so x must be below width and y
        // below height.
        if (point_x < 0 || point_x >= previewSize.width || point_y < 0 || point_y >= previewSize.height) {
            LiteavLog.w(TAG, "startAutoFocusAtPosition invalid point (" + point_x + ", " + point_y + ")");
            return;
        }

        // Atomically claims the in-flight slot; a tap while another focus runs is dropped rather
        // than queued.
        if (!autoFocusing.compareAndSet(false, true)) {
            LiteavLog.i(TAG, "startAutoFocusAtPosition ignored, is auto focusing");
            return;
        }

        try {
            // The factory normalizes by the preview size, so (640, 360) in 1280x720 becomes (0.5,
            // 0.5).
            final MeteringPoint meteringPoint = new SurfaceOrientedMeteringPointFactory(previewSize.width,
                    previewSize.height).createPoint(point_x, point_y);
            final FocusMeteringAction action = new FocusMeteringAction.Builder(meteringPoint,
                    FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE).build();

            final ListenableFuture<FocusMeteringResult> future = camera.getCameraControl().startFocusAndMetering(action);
            // The result is handled on the main thread, where the in-flight flag is cleared.
            future.addListener(() -> onAutoFocusResult(future, point_x, point_y), mainExecutor);
        } catch (Exception e) {
            LiteavLog.e(TAG, "startAutoFocusAtPosition failed, point:(" + point_x + ", " + point_y + ")", e);
            // Clears the flag when starting the request threw, or every later tap would be
            // ignored.
            autoFocusing.set(false);
        }
    }

    /**
     * Logs whether focus succeeded and clears the in-flight flag in finally, including on failure
     * or cancellation.
     */
    private void onAutoFocusResult(ListenableFuture<FocusMeteringResult> future, int point_x, int point_y) {
        try {
            LiteavLog.i(TAG, "startAutoFocusAtPosition result:" + future.get().isFocusSuccessful()
                    + ", point:(" + point_x + ", " + point_y + ")");
        } catch (Exception e) {
            LiteavLog.e(TAG, "startAutoFocusAtPosition failed, point:(" + point_x + ", " + point_y + ")", e);
        } finally {
            autoFocusing.set(false);
        }
    }

    /**
     * Repeating the current value does nothing; disabling also cancels any focus and metering in
     * progress on a bound camera.
     */
    @AnyThread
    public void enableTapToFocus(boolean enable) {
        if (tapToFocusEnabled == enable) {
            return;
        }

        LiteavLog.i(TAG, "enableTapToFocus:" + enable);
        tapToFocusEnabled = enable;

        final Camera camera = this.camera;
        if (!tapToFocusEnabled && camera != null) {
            observeOperation(camera.getCameraControl().cancelFocusAndMetering(), "cancelFocusAndMetering", null);
        }
    }

    /**
     * The scale is clamped to [0, 1] and stored even with no camera, so it applies at the next
     * start; an unchanged value is not reapplied.
     */
    @AnyThread
    public void setZoom(float scale) {
        scale = MathUtils.clamp(scale, 0, 1);
        if (zoomScale == scale) {
            return;
        }

        zoomScale = scale;
        applyZoom();
    }

    private void applyZoom() {
        final Camera camera = this.camera;
        if (camera == null) {
            return;
        }

        // Maps the scale linearly onto the ratio range, e.g. 0.5 with a range of 1 to 8 gives 4.5;
        // the clamp keeps float rounding inside the range.
        final float zoomRatio = MathUtils.clamp(minZoomRatio + zoomScale * (maxZoomRatio - minZoomRatio), minZoomRatio,
                maxZoomRatio);
        observeOperation(camera.getCameraControl().setZoomRatio(zoomRatio), "setZoom", "zoomRatio: " + zoomRatio);
    }

    /**
     * Stored even with no camera and reapplied after each start.
     */
    @AnyThread
    public void setExposureCompensationNormalization(float value) {
        exposureNormalization = value;
        applyExposureCompensation();
    }

    /**
     * Takes a raw exposure index clamped to the device range; unlike the normalized setter it is
     * not stored, so the next start reapplies exposureNormalization instead.
     */
    @Override
    @AnyThread
    public void setExposureCompensation(int value) {
        final Camera camera = this.camera;
        if (camera == null) {
            LiteavLog.e(TAG, "setExposureCompensation fail, mCameraStatus:" + cameraStatus);
            return;
        }

        final ExposureState exposureState = camera.getCameraInfo().getExposureState();
        if (!exposureState.isExposureCompensationSupported()) {
            LiteavLog.i(TAG, "camera doesn't support exposure compensation");
            return;
        }

        final Range<Integer> range = exposureState.getExposureCompensationRange();
        final int exposure = MathUtils.clamp(value, range.getLower(), range.getUpper());
        observeOperation(camera.getCameraControl().setExposureCompensationIndex(exposure), "setExposureCompensation",
                "exposure: " + exposure);
    }

    @Override
    @AnyThread
    public float getExposureCompensationStep() {
        final Camera camera = this.camera;
        if (camera == null) {
            LiteavLog.e(TAG, "getExposureCompensationStep fail, mCameraStatus:" + cameraStatus);
            return 0;
        }

        final Rational step = camera.getCameraInfo().getExposureState().getExposureCompensationStep();
        if (step.isNaN()) {
            LiteavLog.e(TAG, "getExposureCompensationStep fail, step is NaN");
            return 0;
        }

        return step.floatValue();
    }

    /**
     * Converts the stored normalized value to an index inside the device's compensation range and
     * sends it; skipped without a camera or without compensation support.
     */
    private void applyExposureCompensation() {
        final Camera camera = this.camera;
        if (camera == null) {
            return;
        }

        final ExposureState exposureState = camera.getCameraInfo().getExposureState();
        if (!exposureState.isExposureCompensationSupported()) {
            LiteavLog.i(TAG, "camera doesn't support exposure compensation");
            return;
        }

        final Range<Integer> range = exposureState.getExposureCompensationRange();
        final int exposure = CameraUtils.exposureIndexFromNormalization(exposureNormalization, range.getLower(),
                range.getUpper());
        observeOperation(camera.getCameraControl().setExposureCompensationIndex(exposure), "setExposureCompensation",
                "exposure: " + exposure);
    }

    @NonNull
    @AnyThread
    public Rotation getCameraSystemRotation() {
        // Reports the sensor rotation of the bound camera even when a rotation correction is set.
        return systemRotation;
    }

    @AnyThread
    public int getCameraSystemRotationValue() {
        return systemRotation.mValue;
    }

    @AnyThread
    public int getMaxZoom() {
        // Rounds the maximum ratio to the nearest integer, e.g. 2.5 gives 3; it is 1 when idle.
        return Math.round(maxZoomRatio);
    }

    @Nullable
    @AnyThread
    public Size getPreviewSize() {
        // Null until a surface has been granted and again after stopCapture.
        return previewSize;
    }

    @Override
    @AnyThread
    public void turnOnTorch(boolean enable) {
        // An unchanged value is ignored; a new one is stored even without a camera and applied by
        // applyTorch when possible.
        if (torchEnabled == enable) {
            return;
        }

        LiteavLog.i(TAG, "turnOnTorch:" + enable);
        torchEnabled = enable;
        applyTorch();
    }

    /**
     * Sends the stored torch state; a camera without a flash unit is left untouched.
     */
    private void applyTorch() {
        final Camera camera = this.camera;
        if (camera == null) {
            LiteavLog.e(TAG, "updateTorch fail, mCameraStatus:" + cameraStatus);
            return;
        }

        if (!camera.getCameraInfo().hasFlashUnit()) {
            LiteavLog.w(TAG, "updateTorch fail, current camera no support flash unit.");
            return;
        }

        final boolean enabled = torchEnabled;
        observeOperation(camera.getCameraControl().enableTorch(enabled), "updateTorch", "enabled: " + enabled);
    }

    @AnyThread
    public boolean isZoomSupported() {
        // True only when the bound camera reported a maximum ratio above 1, so it is false while
        // idle.
        return maxZoomRatio > 1;
    }

    @Override
    @AnyThread
    public boolean isTorchSupported() {
        final Camera camera = this.camera;
        if (camera == null) {
            return false;
        }

        return camera.getCameraInfo().hasFlashUnit();
    }

    @Override
    @AnyThread
    public boolean isCameraAutoFocusFaceModeSupported() {
        final Camera camera = this.camera;
        return camera != null && supportsFaceDetection(camera.getCameraInfo());
    }

    @AnyThread
    private static boolean supportsFaceDetection(CameraInfo cameraInfo) {
        // A missing characteristic counts as unsupported.
        final Integer maxFaceCount = getCameraCharacteristic(cameraInfo, CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
        return maxFaceCount != null && maxFaceCount > 0;
    }

    @Override
    @AnyThread
    public boolean isCameraFocusPositionInPreviewSupported() {
        return focusPositionSupported;
    }

    @Override
    @AnyThread
    public void setCameraStabilizationMode(int value) {
        final StabilizationMode mode = StabilizationMode.fromValue(value);
        final Camera camera = this.camera;
        if (mode == stabilizationMode || camera == null) {
            return;
        }

        LiteavLog.i(TAG, "setCameraStabilizationMode:" + mode);
        // Capability arrays are queried once per session and cached in oisSupported and
        // eisSupported.
        if (!stabilizationChecked) {
            stabilizationChecked = true;

            final CameraInfo cameraInfo = camera.getCameraInfo();
            oisSupported = containsMode(getCameraCharacteristic(cameraInfo, CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION));
            eisSupported = containsMode(getCameraCharacteristic(cameraInfo, CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES));
            LiteavLog.i(TAG, "Front camera:" + frontCamera + ",check camera stabilization ability, OIS " +
                    "supported: " + oisSupported + ", EIS supported: " + eisSupported);
        }
        stabilizationMode = mode;

        try {
            final StabilizationConfig config;
            // HIGH and AUTO enable every supported kind, MEDIUM prefers OIS alone and falls back
            // to EIS, LOW uses EIS only; e.g. MEDIUM on a device with both gives OIS on and EIS
            // off.
            switch (stabilizationMode) {
                case HIGH:
                case AUTO:
                    config = new StabilizationConfig(oisSupported, eisSupported);
                    break;
                case MEDIUM:
                    if (oisSupported) {
                        config = new StabilizationConfig(true, false);
                    } else {
                        config = new StabilizationConfig(false, eisSupported);
                    }
                    break;
                case LOW:
                    config = new StabilizationConfig(false, eisSupported);
                    break;
                case OFF:
                default:
                    config = new StabilizationConfig(false, false);
                    break;
            }

            // Both keys are always sent, so switching modes turns off whatever the new mode does
            // not use.
            CaptureRequestOptions options = new CaptureRequestOptions.Builder()
                    .setCaptureRequestOption(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                            config.enableOis ? CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON : CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF)
                    .setCaptureRequestOption(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                            config.enableEis ? CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON :
                                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
                    .build();
            observeOperation(Camera2CameraControl.from(camera.getCameraControl()).addCaptureRequestOptions(options),
                    "applyStabilizationConfig", "OIS:" + config.enableOis + ", EIS:" + config.enableEis);
        } catch (Throwable e) {
            LiteavLog.e(TAG, "applyStabilizationConfig failed", e);
        }
    }

    @AnyThread
    public boolean isCurrentPreviewSizeAspectRatioMatch(int previewWidth, int previewHeight, boolean bigSmallStream) {
        final Size previewSize = this.previewSize;
        final List<Size> sizes = supportedPreviewSizes;
        if (previewSize == null || sizes == null) {
            LiteavLog.w(TAG, "isCurrentPreviewSizeAspectRatioMatch fail, status:" + cameraStatus);
            return false;
        }

        final Rotation correction = rotationCorrection;
        final Rotation rotation = correction != null ? correction : systemRotation;
        final Size resolution = CameraUtils.findBestMatchedPreviewSize(sizes, rotation, previewWidth, previewHeight,
                resolutionStrategy);
        return CameraUtils.isAspectRatioMatch(previewSize, resolution, bigSmallStream);
    }

    @AnyThread
    public void setResolutionStrategy(int strategy) {
        resolutionStrategy = strategy;
    }

    @Nullable
    @AnyThread
    private static CameraInfo selectCameraInfo(ProcessCameraProvider cameraProvider, CameraSelector selector) {
        try {
            final List<CameraInfo> cameraInfoList = selector.filter(cameraProvider.getAvailableCameraInfos());

            if (!cameraInfoList.isEmpty()) {
                // 可能存在多个满足条件的相机，目前采用选择第一个的方式。
                return cameraInfoList.get(0);
            }
        } catch (Exception e) {
            LiteavLog.e(TAG, "selectCameraInfo failed", e);
        }
        LiteavLog.w(TAG, "selectCameraInfo fail, no camera matches the selector");
        return null;
    }

    @SuppressWarnings("TypeParameterUnusedInFormals")
    @Nullable
    @AnyThread
    private static <T> T getCameraCharacteristic(@Nullable CameraInfo cameraInfo,
                                                 @NonNull CameraCharacteristics.Key<T> key) {
        if (cameraInfo == null) {
            LiteavLog.w(TAG, "getCameraCharacteristic fail, cameraInfo is null, key:" + key);
            return null;
        }

        try {
            return Camera2CameraInfo.from(cameraInfo).getCameraCharacteristic(key);
        } catch (Throwable e) {
            LiteavLog.e(TAG, "getCameraCharacteristic failed, key:" + key, e);
        }
        return null;
    }

    /**
     * A null capability array counts as not containing the mode.
     */
    private static boolean containsMode(@Nullable int[] modes) {
        if (modes == null) {
            return false;
        }

        // Mode value 1 is the "on" / face-priority entry of the queried capability lists.
        for (int mode : modes) {
            if (mode == 1) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    @AnyThread
    static List<Size> getSupportedPreviewSizes(@Nullable CameraInfo cameraInfo) {
        if (cameraInfo == null) {
            LiteavLog.e(TAG, "getSupportedPreviewSizes fail, cameraInfo is null");
            return null;
        }

        try {
            final StreamConfigurationMap configurationMap = getCameraCharacteristic(cameraInfo, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (configurationMap == null) {
                LiteavLog.e(TAG, "getSupportedPreviewSizes fail, StreamConfigurationMap is null");
                return null;
            }

            final android.util.Size[] rawSizes = configurationMap.getOutputSizes(SurfaceTexture.class);
            if (rawSizes == null) {
                LiteavLog.e(TAG, "getSupportedPreviewSizes fail, output sizes is null");
                return null;
            }

            final List<Size> sizes = new ArrayList<>(rawSizes.length);
            for (android.util.Size rawSize : rawSizes) {
                sizes.add(new Size(rawSize.getWidth(), rawSize.getHeight()));
            }
            return sizes;
        } catch (Exception e) {
            LiteavLog.e(TAG, "getSupportedPreviewSizes failed", e);
        }
        return null;
    }

    @NonNull
    @AnyThread
    static Rotation getSensorRotation(@Nullable CameraInfo cameraInfo) {
        if (cameraInfo == null) {
            LiteavLog.w(TAG, "getSensorRotation fail, cameraInfo is null");
            return Rotation.NORMAL;
        }

        try {
            return Rotation.fromDegrees(cameraInfo.getSensorRotationDegrees());
        } catch (Exception e) {
            LiteavLog.e(TAG, "getSensorRotation failed", e);
        }
        return Rotation.NORMAL;
    }

    @AnyThread
    private void observeOperation(@NonNull ListenableFuture<?> future, @NonNull String operation,
                                  @Nullable String msg) {
        future.addListener(() -> onOperationCompleted(msg, future, operation), mainExecutor);
    }

    /**
     * Calling get on the completed future reveals whether it succeeded, was cancelled or failed.
     */
    private void onOperationCompleted(@Nullable String msg, ListenableFuture<?> future, String operation) {
        if (msg == null) {
            msg = "";
        }

        try {
            future.get();
        } catch (CancellationException e) {
            LiteavLog.i(TAG, operation + " cancelled, " + msg);
        } catch (ExecutionException e) {
            // CameraX cancels a pending control request when a newer one of the same kind arrives.
            // Such a cancellation is expected and logged through this operation's throttle in
            // logThrottlers instead of as an error.
            if (e.getCause() instanceof CameraControl.OperationCanceledException) {
                LiteavLog.i(logThrottlers.get(operation), TAG, "%s cancelled by a newer request, %s", operation, msg);
                return;
            }
            LiteavLog.e(TAG, operation + " failed, " + msg, e);
        } catch (Exception e) {
            LiteavLog.e(TAG, operation + " failed, " + msg, e);
        }
    }

    /**
     * Logs camera state changes and, for a state with an error, maps the CameraX code to a numeric
     * error for the event callback.
     */
    class CameraStateObserver implements Observer<CameraState> {
        private CameraStateObserver() {
        }

        @Override
        @MainThread
        public void onChanged(CameraState cameraState) {
            if (cameraState == null) {
                return;
            }

            final CameraState.StateError stateError = cameraState.getError();
            // Plain state transitions are logged only.
            if (stateError == null) {
                LiteavLog.i(TAG, "camera state changed, type:" + cameraState.getType());
                return;
            }

            LiteavLog.e(TAG, "camera state changed, type:%s, errorCode:%d, errorType:%s, cause:%s",
                    cameraState.getType(), stateError.getCode(), stateError.getType(), stateError.getCause());

            // Maps the CameraX state error code to the error code reported to the callback.
            final int error;
            switch (stateError.getCode()) {
                case CameraState.ERROR_MAX_CAMERAS_IN_USE:
                case CameraState.ERROR_CAMERA_IN_USE:
                    error = 1;
                    break;
                case CameraState.ERROR_OTHER_RECOVERABLE_ERROR:
                case CameraState.ERROR_CAMERA_FATAL_ERROR:
                    error = 4;
                    break;
                case CameraState.ERROR_CAMERA_DISABLED:
                case CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED:
                    error = 2;
                    break;
                case CameraState.ERROR_CAMERA_REMOVED:
                    error = 5;
                    break;
                default:
                    error = 0;
                    break;
            }

            taskRunner.runTask(() -> {
                // Checked on the runner, so errors arriving after stopCapture or before the start
                // finished are dropped.
                if (cameraStatus != CameraStatus.PREVIEWING) {
                    LiteavLog.w(TAG, "camera occur error, but camera is not previewing.");
                    return;
                }

                final CameraEventCallback eventCallback = CameraXController.this.eventCallback;
                if (eventCallback == null) {
                    LiteavLog.w(TAG, "notify camera error ignored, callback is null, error:" + error);
                    return;
                }

                eventCallback.onCameraError(CameraXController.this, error);
            });
        }
    }

    /**
     * Minimal lifecycle for CameraX binding: CREATED when built, STARTED by start() and DESTROYED
     * by destroy(), which is also how unbinding ends the camera's lifecycle.
     */
    static class SimpleLifecycleOwner implements LifecycleOwner {
        @NonNull
        private final LifecycleRegistry mRegistry;

        SimpleLifecycleOwner() {
            mRegistry = new LifecycleRegistry(this);
            mRegistry.setCurrentState(Lifecycle.State.CREATED);
        }

        void start() {
            mRegistry.setCurrentState(Lifecycle.State.STARTED);
        }

        void destroy() {
            mRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        }

        @Override
        @NonNull
        public Lifecycle getLifecycle() {
            return mRegistry;
        }
    }

    /**
     * Releases the Surface wrapper created for one surface request once CameraX reports its
     * result; the SurfaceTexture itself stays with the caller.
     */
    class SurfaceReleaseListener implements Consumer<SurfaceRequest.Result> {
        @NonNull
        private final Surface mSurface;

        SurfaceReleaseListener(@NonNull Surface surface) {
            mSurface = surface;
        }

        @Override
        public void accept(SurfaceRequest.Result result) {
            mSurface.release();
        }
    }
}
