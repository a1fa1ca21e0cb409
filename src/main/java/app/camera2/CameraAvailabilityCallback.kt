/*
 * Receives CameraManager availability and access-priority events for a CameraController2, which it
 * keeps as a public property.
 */
package app.camera2

import android.hardware.camera2.CameraManager

/**
 * Each override defers to the base class.
 */
class CameraAvailabilityCallback(val controller: CameraController2) :
    CameraManager.AvailabilityCallback() {

    override fun onCameraAvailable(cameraId: String) {
        super.onCameraAvailable(cameraId)
    }

    override fun onCameraUnavailable(cameraId: String) {
        super.onCameraUnavailable(cameraId)
    }

    override fun onCameraAccessPrioritiesChanged() {
        super.onCameraAccessPrioritiesChanged()
    }
}
