/*
 * A mutable frame-rate range whose min and max chooseFpsRange treats as inclusive; prints as
 * [min,max].
 */
package com.tencent.liteav.videoproducer.common;

public class FpsRange {
    public int min;
    public int max;

    public FpsRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String toString() {
        return "[" + min + "," + max + "]";
    }
}
