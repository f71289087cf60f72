/*
 * Names the four quarter-turn rotations with their clockwise degrees and maps degrees back to
 * them.
 */
package com.tencent.liteav.base.util;

public enum Rotation {
    NORMAL(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    /** Degrees, clockwise. */
    public final int mValue;

    Rotation(int value) {
        mValue = value;
    }

    /**
     * Only exact matches count: 360 or -90 give false.
     */
    public static boolean isValidDegrees(int degrees) {
        for (Rotation rotation : values()) {
            if (rotation.mValue == degrees) {
                return true;
            }
        }
        return false;
    }

    /**
     * NORMAL for a value that is no rotation.
     */
    public static Rotation fromDegrees(int degrees) {
        for (Rotation rotation : values()) {
            if (rotation.mValue == degrees) {
                return rotation;
            }
        }
        // So fromDegrees(45) and fromDegrees(0) both give NORMAL; isValidDegrees tells them apart.
        return NORMAL;
    }
}
