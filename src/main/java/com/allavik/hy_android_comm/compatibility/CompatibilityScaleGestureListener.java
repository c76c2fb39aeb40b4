/*
 * Scale callback that Compatibility.getScaleGestureDetector installs on the detector, which it
 * receives.
 */
package com.allavik.hy_android_comm.compatibility;

public interface CompatibilityScaleGestureListener {
    public boolean onScale(CompatibilityScaleGestureDetector detector);
}
