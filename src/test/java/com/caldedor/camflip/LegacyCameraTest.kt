/*
 * Runs MainActivity on the android.hardware.Camera path by installing an
 * app.camera2.CameraController, backed by Robolectric's ShadowCamera, as the service of the
 * activity's controller. Cameras are registered for both APIs, with camera 0 facing back and
 * camera 1 facing front. start then sets camera parameters, builds the activity, swaps in the
 * controller, detects cameras and hands over a SurfaceTexture, then idles long enough for the
 * preview to start. The tests check white balance lists, gestures, capture, pause and resume, and
 * error dialogs against the shadow camera's parameters.
 */
package com.caldedor.camflip

import android.hardware.Camera
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.widget.RadioButton
import app.camera2.CameraErrorListener
import com.caldedor.camflip.CameraHost.secondPointer
import com.caldedor.camflip.CameraHost.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera

/** Job 18: the android.hardware.Camera path, with the legacy controller in the service slot. */
@RunWith(RobolectricTestRunner::class)
class LegacyCameraTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * The controller under test; once it is installed as the service, the activity's own
     * controller works through it.
     */
    private lateinit var legacy: app.camera2.CameraController

    @Before
    fun cameras() {
        CameraHost.addCameras()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    }

    private fun start(whiteBalance: String?) {
        // Parameters are set on a camera that is opened and released before the activity exists,
        // so they are already in place when the activity opens camera 0; a null list leaves the
        // camera with no white balance modes.
        Camera.open(0).apply {
            parameters.set("max-zoom", "30")
            if (whiteBalance != null) parameters.set("whitebalance-values", whiteBalance)
            release()
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        CameraHost.idle()
        // The controller replaces the service after setup, so detectCameras must run again for it
        // to list camera ids.
        legacy = app.camera2.CameraController(activity)
        activity.cameraController!!.service = legacy
        activity.cameraController!!.detectCameras()
        // The preview is started by calling the surface listener with a new texture; 1100 ms lets
        // the open and preview start finish.
        val texture = SurfaceTexture(0)
        activity.tvCamPreview!!.setSurfaceTexture(texture)
        activity.surfaceListener.onSurfaceTextureAvailable(texture, 0, 0)
        CameraHost.idle(1100)
    }

    private fun gesture(action: Int, vararg points: Pair<Float, Float>) {
        touch(activity.gestureView!!, action, *points)
        CameraHost.idle()
    }

    @Test
    fun setupListsWhiteBalanceModesAndAppliesTheChosenOne() {
        start("auto,daylight")
        // Both registered cameras are listed, and the preview is expected to be 320 wide.
        assertEquals(listOf(0, 1), legacy.cameraIds.toList())
        assertEquals(320, legacy.previewSize.width)
        assertTrue(shadowOf(legacy.camera).isPreviewing)
        assertEquals("White Balance Mode", activity.wbModeTitle!!.text.toString())
        val group = activity.whiteBalanceGroup!!
        assertEquals(listOf("auto", "daylight"), (0 until group.childCount).map { (group.getChildAt(it) as RadioButton).text.toString() })
        // Radio ids count from 1, so id 2 is the second mode, daylight, and checking it writes
        // daylight into the camera parameters.
        group.findViewById<RadioButton>(2).isChecked = true
        assertEquals("daylight", legacy.camera!!.parameters.whiteBalance)
        assertTrue(activity.switchCameraButton!!.isEnabled)
    }

    @Test
    fun cameraWithoutWhiteBalanceSaysSo() {
        start(null)
        // Without a white balance list, the title carries the explanation, split with CR LF.
        assertEquals("White Balance Mode\r\nnot available on\r\nthis camera.", activity.wbModeTitle!!.text.toString())
    }

    @Test
    fun gesturesZoomExposeAndFocus() {
        start("auto")
        gesture(MotionEvent.ACTION_DOWN, 100f to 100f)
        gesture(secondPointer(MotionEvent.ACTION_POINTER_DOWN), 100f to 100f, 100f to 200f)
        gesture(MotionEvent.ACTION_MOVE, 100f to 100f, 100f to 240f)
        // Spreading from 100 to 140 px is expected to move the zoom index from 0 to 1 of the 30
        // set as max-zoom, shown as 1.10x.
        assertEquals(1, legacy.camera!!.parameters.zoom)
        assertEquals("Zoom Level: 1.10x\n(Double-Tap image to reset it)", activity.messageText!!.text.toString())
        gesture(MotionEvent.ACTION_UP, 100f to 100f)
        gesture(MotionEvent.ACTION_DOWN, 100f to 300f)
        gesture(MotionEvent.ACTION_MOVE, 100f to -5000f)
        // On this camera a far drag holds exposure at 6, where the camera2 path reached 12.
        assertEquals(6, legacy.camera!!.parameters.exposureCompensation)
        gesture(MotionEvent.ACTION_UP, 100f to -5000f)
        gesture(MotionEvent.ACTION_DOWN, 160f to 200f)
        CameraHost.idle(1100)
        // The shadow camera answers autofocus only when told to; a successful answer is reported
        // as focus set.
        shadowOf(legacy.camera).invokeAutoFocusCallback(true, legacy.camera)
        CameraHost.idle()
        assertEquals("(focus set)", activity.messageText!!.text.toString())
    }

    @Test
    fun captureSavesAndPauseResumeRestores() {
        val media = CameraHost.mediaStore()
        start("auto,daylight")
        touch(activity.takePhotoButton!!, MotionEvent.ACTION_DOWN, 10f to 10f)
        CameraHost.idle(300)
        assertEquals(1, media.inserted.size)
        assertEquals("(Image Saved)", activity.messageText!!.text.toString())
        // Zoom 4, exposure 2 and white balance index 1 are set before the pause; index 1 is
        // daylight, which matches radio id 2 after resume.
        legacy.setZoom(4f)
        legacy.setExposureCompensation(2)
        legacy.setWhiteBalanceIndex(1)
        val camera = legacy.camera
        controller.pause().stop()
        // Pause and stop release the camera rather than keep it open.
        assertTrue(shadowOf(camera).isReleased)
        controller.start().resume()
        CameraHost.idle(1100)
        assertEquals(4, legacy.camera!!.parameters.zoom)
        assertEquals(2, legacy.camera!!.parameters.exposureCompensation)
        assertEquals("daylight", legacy.camera!!.parameters.whiteBalance)
        assertTrue(activity.whiteBalanceGroup!!.findViewById<RadioButton>(2).isChecked)
    }

    @Test
    fun cameraErrorsShowTheirDialogs() {
        start("auto")
        // The server-died error shows its own message and drops the camera.
        CameraErrorListener(legacy).onError(Camera.CAMERA_ERROR_SERVER_DIED, legacy.camera)
        CameraHost.idle()
        assertEquals("Camera error caused by media server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals(null, legacy.camera)
        // Any other code is shown by its number, and CAMERA_ERROR_UNKNOWN is 1; a null camera is
        // accepted here.
        CameraErrorListener(legacy).onError(Camera.CAMERA_ERROR_UNKNOWN, null)
        CameraHost.idle()
        assertEquals("Camera error (code 1)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }
}
