/*
 * Drives MainActivity through Robolectric to see how it reacts to events that do not come from the
 * user's taps: device rotation, the pause and resume lifecycle, permission answers and camera
 * failures. The @Before step registers cameras through CameraHost. Each test then starts the
 * activity and uses CameraHost.idle to run the main looper, so posted camera callbacks land before
 * the assertions. Camera state is read through CameraHost.camera2 and the last repeating request
 * held by CaptureSessionStandIn, so the checks see what reached the capture request and not only
 * what the UI shows.
 */
package com.caldedor.camflip

import android.Manifest
import android.graphics.PointF
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.view.View
import android.widget.RadioButton
import app.camera2.CameraOpenCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DeviceEventsTest {
    @Before
    fun cameras() = CameraHost.addCameras()

    /**
     * Reads the text of the most recent alert dialog; each call sees only the latest, so each
     * check follows right after the event that raised its dialog.
     */
    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun rotatingTheDeviceTurnsTheImageViewAndSwapsTheFlips() {
        val activity = CameraHost.start().get()
        activity.findViewById<View>(R.id.bnHorizFlip).performClick()
        // A tilt reading of (-8, 2) is expected to count as a 90 degree turn; the image view turns
        // the other way, to 270, and its layout width and height trade places.
        CameraHost.tilt(-8f, 2f)
        assertEquals(90, activity.deviceOrientation)
        assertEquals(270f, activity.zoomView!!.getRotation())
        assertEquals(activity.viewHeight, activity.zoomView!!.layoutParams.width)
        assertEquals(activity.viewWidth, activity.zoomView!!.layoutParams.height)
        // The horizontal flip chosen before the turn is now reported as a vertical flip, in both
        // the button state and the flag, because the turn swapped the image axes.
        assertTrue(activity.vertFlipButton!!.isSelected && activity.vertFlipped)
        assertFalse(activity.horizFlipButton!!.isSelected || activity.horizFlipped)
    }

    @Test
    fun pauseAndResumeRestoreZoomExposureWhiteBalanceAndFocus() {
        val controller = CameraHost.start()
        val activity = controller.get()
        val camera = CameraHost.camera2(activity)
        // Zoom, exposure, white balance and focus are all set before the pause, so the test can
        // show each one survives the device being closed and reopened.
        camera.setZoom(1f)
        camera.setExposureCompensation(3)
        activity.whiteBalanceGroup!!.findViewById<RadioButton>(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT).isChecked = true
        camera.focusAtPoint(100f, 120f)
        CameraHost.idle()
        controller.pause().stop()
        CameraHost.idle()
        // The device must really be gone after stop, or the restored values below would prove
        // nothing about reopening.
        assertEquals(null, camera.cameraDevice)
        controller.start().resume()
        // 1200 ms gives the reopen and the new session time to post the repeating request that the
        // next assertions read.
        CameraHost.idle(1200)
        val request = CaptureSessionStandIn.repeating!!
        assertEquals(1f, camera.zoomLevel)
        assertEquals(3, request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, request.get(CaptureRequest.CONTROL_AWB_MODE))
        assertEquals(PointF(100f, 120f), camera.focusPoint)
        assertTrue(activity.whiteBalanceGroup!!.findViewById<RadioButton>(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT).isChecked)
    }

    @Test
    fun deniedPermissionsShowTheirDialogs() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val activity = CameraHost.start().get()
        // Request code 100 is the camera request, and the white balance button stays disabled
        // while the camera is not granted.
        assertEquals(100, shadowOf(activity).lastRequestedPermission.requestCode)
        assertFalse(activity.whiteBalanceButton!!.isEnabled)
        // an interrupted request answers with empty arrays
        activity.onRequestPermissionsResult(100, arrayOf(), intArrayOf())
        // A result of -1 is PERMISSION_DENIED; each refused permission gets its own explanatory
        // dialog, with code 101 covering storage.
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertTrue(dialogMessage().startsWith("CamFlip+ needs to access your camera."))
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(-1))
        assertTrue(dialogMessage().startsWith("CamFlip+ needs to be able to store images"))
    }

    @Test
    fun pausingBeforeTheSessionStartsClosesTheCamera() {
        // Starting with 0 leaves the device opened but its capture session not yet configured,
        // which is the window this test needs.
        val controller = CameraHost.start(0)
        val camera = CameraHost.camera2(controller.get())
        assertTrue(camera.cameraDevice != null && camera.captureSession == null)
        controller.pause()
        // Pausing in that window must still close the device and leave no session behind once
        // pending work has run.
        CameraHost.idle(1200)
        assertEquals(null, camera.cameraDevice)
        assertEquals(null, camera.captureSession)
    }

    @Test
    fun grantedStoragePermissionCapturesTheFrame() {
        val media = CameraHost.mediaStore()
        val activity = CameraHost.start().get()
        // A result of 0 is PERMISSION_GRANTED; granting storage goes straight on to a capture, so
        // exactly one MediaStore insert is expected.
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0))
        CameraHost.idle(100)
        assertEquals(1, media.inserted.size)
        assertEquals("(Image Saved)", activity.messageText!!.text.toString())
    }

    @Test
    fun cameraErrorsShowTheirDialogs() {
        val activity = CameraHost.start().get()
        val camera = CameraHost.camera2(activity)
        // A failed session configuration is reported as a dialog of its own.
        camera.stateCallback.onConfigureFailed(camera.captureSession!!)
        CameraHost.idle()
        assertEquals("Error starting Camera Capture Session", dialogMessage())
        val device = camera.cameraDevice!!
        // The device is closed without the camera code knowing, so the preview update that setZoom
        // triggers fails and shows the update error.
        device.close()
        camera.setZoom(1f)
        CameraHost.idle()
        assertTrue(dialogMessage().startsWith("Camera Update Preview Error"))
        // A new CameraOpenCallback reporting ERROR_CAMERA_IN_USE must both show the in-use message
        // and drop the stored device.
        CameraOpenCallback(camera, camera.cameraManager!!, 0, 0).onError(device, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE)
        CameraHost.idle()
        assertEquals("Error when trying to connect camera - Camera in use", dialogMessage())
        assertEquals(null, camera.cameraDevice)
    }
}
