/*
 * Immutable pair of flags, enableOis and enableEis, set once at construction.
 */
package com.tencent.liteav.videoproducer.capture.camerax;

class StabilizationConfig {
    final boolean enableOis;
    final boolean enableEis;

    StabilizationConfig(boolean enableOis, boolean enableEis) {
        this.enableOis = enableOis;
        this.enableEis = enableEis;
    }
}
