/*
 * Maps the integer stabilisation levels a host passes, 0 to 4, onto named modes.
 */
package com.tencent.liteav.videoproducer.producer.stabilization;

public enum StabilizationMode {
    OFF(0),
    LOW(1),
    MEDIUM(2),
    HIGH(3),
    AUTO(4);

    private final int value;

    StabilizationMode(int value) {
        this.value = value;
    }

    /**
     * OFF for any value that is no mode.
     */
    public static StabilizationMode fromValue(int value) {
        for (StabilizationMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        // Unknown values such as 7 or -1 fall back to OFF, the same as 0.
        return OFF;
    }
}
