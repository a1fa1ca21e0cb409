/*
 * Handles the configuration result of a capture session for a CameraController2. On success, the
 * session is handed to the controller and the preview request is refreshed. On failure, CameraTask
 * mode 3 is posted to the main thread to show an error dialog. All other events defer to the base
 * class.
 */
package app.camera2

import android.hardware.camera2.CameraCaptureSession
import android.os.Handler
import android.os.Looper
import android.view.Surface

class CameraSessionCallback(val controller: CameraController2) : CameraCaptureSession.StateCallback() {

    override fun onActive(session: CameraCaptureSession) {
        super.onActive(session)
    }

    override fun onCaptureQueueEmpty(session: CameraCaptureSession) {
        super.onCaptureQueueEmpty(session)
    }

    override fun onClosed(session: CameraCaptureSession) {
        super.onClosed(session)
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        try {
            // The task builds an AlertDialog, so it is posted to the main looper; any exception
            // while posting is ignored.
            Handler(Looper.getMainLooper()).post(CameraTask(controller,
                3))
        } catch (e: Exception) { }
    }

    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
        // If the device was cleared before configuration finished, the session is neither stored
        // nor used.
        if (controller.cameraDevice == null) {
            return
        }
        controller.captureSession = cameraCaptureSession
        controller.updatePreviewRequest()
    }

    override fun onReady(session: CameraCaptureSession) {
        super.onReady(session)
    }

    override fun onSurfacePrepared(session: CameraCaptureSession, surface: Surface) {
        super.onSurfacePrepared(session, surface)
    }
}
