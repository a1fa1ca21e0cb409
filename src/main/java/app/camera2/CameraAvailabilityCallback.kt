package app.camera2

import android.hardware.camera2.CameraManager
import com.caldedor.camflip.CamFlipApplication

/**
 * Each override only performs the application cast and defers to the base class. The cast throws
 * ClassCastException if the application is another type.
 */
class CameraAvailabilityCallback(val controller: CameraController2) :
    CameraManager.AvailabilityCallback() {

    override fun onCameraAvailable(cameraId: String) {
        val appl =
            controller.hostActivity
                .application as CamFlipApplication

        super.onCameraAvailable(cameraId)
    }

    override fun onCameraUnavailable(cameraId: String) {
        val appl =
            controller.hostActivity
                .application as CamFlipApplication

        super.onCameraUnavailable(cameraId)
    }

    override fun onCameraAccessPrioritiesChanged() {
        val appl =
            controller.hostActivity
                .application as CamFlipApplication

        super.onCameraAccessPrioritiesChanged()
    }



}
