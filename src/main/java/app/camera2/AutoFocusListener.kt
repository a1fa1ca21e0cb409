/*
 * Receives the camera's auto-focus result and posts a CameraMessageTask to the main thread: code 1
 * when focusing succeeded, code 2 otherwise.
 */
package app.camera2

import android.hardware.Camera
import android.os.Handler
import android.os.Looper

class AutoFocusListener(val controller: CameraController) : Camera.AutoFocusCallback {
    override fun onAutoFocus(success: Boolean, camera: Camera?) {
        if (success) {
            Handler(Looper.getMainLooper()).post(CameraMessageTask(controller, 1))
        } else {
            Handler(Looper.getMainLooper()).post(CameraMessageTask(controller, 2))
        }
    }
}
