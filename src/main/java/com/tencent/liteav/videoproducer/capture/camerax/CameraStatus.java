/*
 * The two capture states, IDLE and PREVIEWING.
 */
package com.tencent.liteav.videoproducer.capture.camerax;

enum CameraStatus {
    IDLE,
    PREVIEWING
}
