/*
 * Stand-in for a camera device under Robolectric: not a real camera. It registers a back and a front camera with
 * Robolectric's camera manager, holds the scene in front of the lens that every frame of FrameDeliveringSession
 * reports, and can disconnect the open camera as another app taking it would.
 */
package com.tencent.liteav.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.lifecycle.ProcessCameraProvider;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CameraDeviceStandIn {
    /** The scene: the sensor sensitivity (ISO) and the faces, in active-array pixels, that every frame reports. */
    public static volatile int sensitivity = 100;
    public static final List<Rect> faces = new CopyOnWriteArrayList<>();

    private static final int JPEG_INTERNAL_FORMAT = 0x21;

    private CameraDeviceStandIn() {
    }

    /**
     * Registers both cameras, grants the camera permission and gives CameraX its Camera2 configuration, as an app's
     * merged manifest does; the caller shuts the process camera provider down when done, which forgets it.
     */
    public static void install(Application application) {
        sensitivity = 100;
        faces.clear();
        FrameDeliveringSession.lastRepeatingRequest = null;
        final CameraManager cameraManager = application.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90, true,
                new int[] {0, 1}, 4f));
        shadowOf(cameraManager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false,
                new int[] {0}, 1f));
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig());
    }

    /** What the camera was last asked for in its repeating request, or null. */
    public static CaptureRequest lastRepeatingRequest() {
        return FrameDeliveringSession.lastRepeatingRequest;
    }

    /** Disconnects the open camera, as when another app takes it. */
    public static void disconnect(Application application) {
        shadowOf(application.getSystemService(CameraManager.class)).triggerDisconnect();
    }

    private static CameraCharacteristics characteristics(int facing, int orientation, boolean flash,
                                                         int[] opticalStabilization, float maxZoom) {
        final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        final ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        final StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)}) {
            sizes.addOutputSize(ImageFormat.PRIVATE, size).addOutputSize(ImageFormat.YUV_420_888, size)
                    .addOutputSize(JPEG_INTERNAL_FORMAT, size);
        }
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        shadow.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 5);
        shadow.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {0, 1});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1, 3, 4});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, flash ? new int[] {0, 1, 2, 3} : new int[] {0, 1});
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {0, 1});
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, opticalStabilization);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[] {0, 1});
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES,
                new int[] {CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY});
        return characteristics;
    }
}
