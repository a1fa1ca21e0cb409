/*
 * Handles camera errors by posting a message to the main thread, CameraMessageTask code 5 if the
 * media server died and an ErrorMessageTask for other codes, then releases the camera either way.
 */
package app.camera2

import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import app.tasks.ErrorMessageTask

class CameraErrorListener(val controller: CameraController) : Camera.ErrorCallback {
    override fun onError(code: Int, camera: Camera?) {
        if (code == Camera.CAMERA_ERROR_SERVER_DIED) {
            Handler(Looper.getMainLooper()).post(CameraMessageTask(controller, 5))
        } else {
            Handler(Looper.getMainLooper()).post(ErrorMessageTask(code, 1, controller))
        }
        controller.releaseCamera()
    }
}
