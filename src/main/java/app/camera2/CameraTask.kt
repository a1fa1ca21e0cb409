/*
 * CameraTask is a Runnable whose integer mode picks one follow-up step for the camera UI. Modes 0
 * to 2 re-enable the switch-camera button. Mode 3 shows the session-start error dialog. Modes 4 to
 * 6 show a focus message and schedule a delayed task. Any other mode starts the preview: it sizes
 * the preview texture, adds the preview surface as a target and asks the device for a session,
 * whose result arrives on controller.stateCallback. It then reapplies any pending zoom, exposure,
 * white balance and focus settings.
 */
package app.camera2

import android.app.AlertDialog
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.Collections

class CameraTask(
    val controller: CameraController2,
    val mode: Int
) : Runnable {


    override fun run() {
        when (mode)
        {
            0 ->
            {
                controller.hostActivity.switchCameraButton?.isEnabled = true
            }

            1 ->  controller.hostActivity.switchCameraButton?.isEnabled = true
            2 -> controller.hostActivity.switchCameraButton?.isEnabled = true
            3 -> {
                val builder = AlertDialog.Builder(
                    this.controller.hostActivity
                )
                builder.setMessage("Error starting Camera Capture Session")
                builder.setCancelable(true)
                builder.setPositiveButton(
                    "OK",
                    DialogDismissListener(
                        4
                    )
                )
                val alert = builder.create()
                alert.show()
            }
            4 -> {
                controller.hostActivity.showMessage( "(focus failed)")
                controller.hostActivity.scheduleDelayedTask()
            }
            5 -> {
                controller.hostActivity.showMessage("(focus set)")
                controller.hostActivity.scheduleDelayedTask()
            }
            6 -> {
                controller.hostActivity.showMessage( "(focus failed)")
                controller.hostActivity.scheduleDelayedTask()
            }
            else ->
            {
                // The preview view and its SurfaceTexture must both exist before this mode runs,
                // because both are asserted non-null.
                val texture = controller.hostActivity
                    .tvCamPreview!!.surfaceTexture!!
                // Below Lollipop no session is created, and only the restore block below runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The buffer size is set to previewSize so that frames written to this texture
                    // have the chosen preview resolution.
                    texture.setDefaultBufferSize(controller.previewSize!!.width,
                        controller.previewSize!!.height)
                    // When requestBuilder is null, no target is added, but the session request
                    // below still goes ahead.
                    controller.requestBuilder?.addTarget(controller.hostActivity.previewSurface!!)
                    // the switch camera button is re-enabled a second later, whether or not the session could be started
                    val enableTask = try {
                        if (controller.cameraDevice != null) {
                            // Passing a null handler delivers the session callbacks on the calling
                            // thread's looper.
                            controller.cameraDevice!!.createCaptureSession(Collections.singletonList(controller.hostActivity.previewSurface!!),
                                controller.stateCallback, null)
                        }
                        // This branch is reached only when creating the session did not throw,
                        // including when there is no device.
                        CameraTask(controller, 0)
                    } catch (e: Exception) {
                        // The session start error is shown (mode 3). On any other Throwable, mode
                        // 2 is posted before the error is rethrown, so the button is still
                        // re-enabled.
                        Handler(Looper.getMainLooper()).post(CameraTask(controller, 3))
                        CameraTask(controller, 1)
                    } catch (e: Throwable) {
                        Handler(Looper.getMainLooper()).postDelayed(CameraTask(controller, 2), 1000L)
                        throw e
                    }
                    // Whichever task was chosen (mode 0 or 1) runs after 1000 ms.
                    Handler(Looper.getMainLooper()).postDelayed(enableTask, 1000L)
                }
                if (controller.needsRestore) {
                    // The flag is cleared before the settings are applied, so the restore runs
                    // once for each request.
                    controller.needsRestore = false
                    // Each setting is reapplied only when it differs from the current one. For
                    // example, pendingZoom 2 with zoomLevel 1 calls setZoom(2), while equal values
                    // are skipped.
                    if (controller.pendingZoom != controller.zoomLevel) {
                        controller.setZoom(controller.pendingZoom)
                    }
                    if (controller.pendingExposure != controller.exposureCompensation) {
                        controller.setExposureCompensation(controller.pendingExposure)
                    }
                    if (controller.pendingWhiteBalance != controller.whiteBalanceMode) {
                        controller.setWhiteBalanceMode(controller.pendingWhiteBalance)
                    }
                    // The focus points are compared with equals, so a point with the same
                    // coordinates is not refocused.
                    if (controller.pendingFocusPoint != controller.focusPoint) {
                        controller.focusAtPoint(controller.pendingFocusPoint.x,
                            controller.pendingFocusPoint.y)
                    }
                }
            }
        }
    }
}
