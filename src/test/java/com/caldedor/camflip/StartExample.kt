/*
 * Prints the started activity's visible views and its camera state; the cameras must be added
 * before start, because the activity opens one while it starts.
 */
package com.caldedor.camflip

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): Robolectric hosts MainActivity with a back and a front camera2
 * device, the camera permission granted and a SurfaceTexture handed to the preview as a display
 * would; then the screen is printed, one visible view a line.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        CameraHost.addCameras()
        val activity = CameraHost.start().get()
        println("== CamFlip+ on screen ==")
        CameraHost.describeScreen(activity.window.decorView).forEach(::println)
        val camera = CameraHost.camera2(activity)
        // The device and session are nullable, so a camera that failed to open prints null and
        // false instead of throwing.
        println("camera ${camera.cameraDevice?.id} open, preview ${camera.previewSize}, session ${camera.captureSession != null}")
    }
}
