/*
 * Stand-in for a camera device under Robolectric: a capture session that answers CameraX's requests as a camera
 * would. While a repeating request is set it delivers about 30 frames a second on a thread of its own; each single
 * and burst capture is answered at once. Every result carries its request, echoes the request's values, reports AE
 * and AWB converged, AF scanning then locked after a trigger, and the ISO and faces of CameraDeviceStandIn's scene.
 */
package com.tencent.liteav.stubs;

import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.Face;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class FrameDeliveringSession extends ShadowCameraCaptureSessionImpl {
    static volatile CaptureRequest lastRepeatingRequest;

    @RealObject
    private CameraCaptureSessionImpl session;
    private ScheduledExecutorService frames;
    private int sequenceId = 0;
    private long frameNumber = 0;
    /** Frames left to report AF scanning after a trigger; 0 is locked, -1 no trigger. */
    private int afScanFrames = -1;

    @Implementation
    protected synchronized int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
                                                         CaptureCallback callback) {
        stopFrames();
        lastRepeatingRequest = request;
        final int sequence = ++sequenceId;
        frames = Executors.newSingleThreadScheduledExecutor();
        frames.scheduleAtFixedRate(() -> deliver(request, executor, callback, sequence), 0, 33,
                TimeUnit.MILLISECONDS);
        return sequence;
    }

    @Implementation
    protected int captureSingleRequest(CaptureRequest request, Executor executor, CaptureCallback callback) {
        return captureBurstRequests(Collections.singletonList(request), executor, callback);
    }

    @Implementation
    protected synchronized int captureBurstRequests(List<CaptureRequest> requests, Executor executor,
                                                    CaptureCallback callback) {
        final int sequence = ++sequenceId;
        long last = 0;
        for (CaptureRequest request : requests) {
            last = deliver(request, executor, callback, sequence);
        }
        final long lastFrame = last;
        executor.execute(() -> callback.onCaptureSequenceCompleted(session, sequence, lastFrame));
        return sequence;
    }

    /**
     * Unlike a real session, whose stopRepeating ends the repeating sequence with
     * onCaptureSequenceCompleted or onCaptureSequenceAborted, this stub only stops the frame
     * thread and sends no sequence callback.
     */
    @Implementation
    protected synchronized void stopRepeating() {
        stopFrames();
    }

    /**
     * A real abortCaptures also drops pending captures and reports them through onCaptureFailed;
     * this stub only stops the repeating frames.
     */
    @Implementation
    protected synchronized void abortCaptures() {
        stopFrames();
    }

    @Override
    @Implementation
    protected synchronized void close() {
        stopFrames();
        super.close();
    }

    private void stopFrames() {
        if (frames != null) {
            frames.shutdownNow();
            frames = null;
        }
    }

    private synchronized long deliver(CaptureRequest request, Executor executor, CaptureCallback callback,
                                      int sequence) {
        final long frame = frameNumber++;
        final Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            afScanFrames = 2;
        } else if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
            afScanFrames = -1;
        }
        final int afState = afScanFrames > 0 ? CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
                : afScanFrames == 0 ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                : CaptureResult.CONTROL_AF_STATE_INACTIVE;
        if (afScanFrames > 0) {
            afScanFrames--;
        }

        final TotalCaptureResultBuilder builder = TotalCaptureResultBuilder.newBuilder().setSequenceId(sequence);
        for (CaptureRequest.Key<?> key : request.getKeys()) {
            echo(builder, request, key);
        }
        // AE and AWB report converged from the first frame on, whereas a real camera reports
        // searching states until its auto exposure and white balance settle.
        builder.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.SENSOR_SENSITIVITY, CameraDeviceStandIn.sensitivity);
        final Integer faceMode = request.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
        if (faceMode != null && faceMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
            builder.set(CaptureResult.STATISTICS_FACES, CameraDeviceStandIn.faces.stream()
                    .map(bounds -> new Face(bounds, 100)).toArray(Face[]::new));
        }
        final TotalCaptureResult result = builder.build();
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
        ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", frame);

        final long timestamp = SystemClock.elapsedRealtimeNanos();
        executor.execute(() -> {
            callback.onCaptureStarted(session, request, timestamp, frame);
            callback.onCaptureCompleted(session, request, result);
        });
        return frame;
    }

    private static <T> void echo(TotalCaptureResultBuilder builder, CaptureRequest request, CaptureRequest.Key<T> key) {
        builder.set(new CaptureResult.Key<>(key.getName(), key.getNativeKey().getTypeReference()), request.get(key));
    }
}
