/*
 * Checks how touch gestures on the preview's gesture view reach the camera and the view: a
 * two-finger pinch, a one-finger vertical drag, a long press and a double tap. The gesture helper
 * sends each MotionEvent through CameraHost.touch and then idles the main looper, so work posted
 * by the touch code has run before the next event or assertion. The camera side is read from the
 * camera2 object and from the latest repeating request. That way each test proves a setting
 * reached the capture request and did not only change a field.
 */
package com.caldedor.camflip

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.view.MotionEvent
import com.caldedor.camflip.CameraHost.secondPointer
import com.caldedor.camflip.CameraHost.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GestureJobsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        CameraHost.addCameras()
        activity = CameraHost.start().get()
    }

    /**
     * Sends one event with one (x, y) pair per pointer and drains the looper; every gesture step
     * in these tests goes through here.
     */
    private fun gesture(action: Int, vararg points: Pair<Float, Float>) {
        touch(activity.gestureView!!, action, *points)
        CameraHost.idle()
    }

    @Test
    fun pinchZoomsTheCameraThenScalesTheView() {
        val camera = CameraHost.camera2(activity)
        gesture(MotionEvent.ACTION_DOWN, 100f to 100f)
        // secondPointer turns the action into a pointer-down for the second finger; the two
        // fingers start 100 px apart.
        gesture(secondPointer(MotionEvent.ACTION_POINTER_DOWN), 100f to 100f, 100f to 200f)
        // Spreading to 140 px apart is expected to give zoom level 0.025, with the crop region
        // still centred: (49 + 3951) / 2 = 2000 and (36 + 2964) / 2 = 1500.
        gesture(MotionEvent.ACTION_MOVE, 100f to 100f, 100f to 240f)
        assertEquals(0.025f, camera.zoomLevel, 0.0001f)
        assertEquals(android.graphics.Rect(49, 36, 3951, 2964), CaptureSessionStandIn.repeating!!.get(CaptureRequest.SCALER_CROP_REGION))
        assertTrue(activity.messageText!!.text.startsWith("Zoom Level"))
        // Pinching back to the starting 100 px gap returns the zoom level to 0.
        gesture(MotionEvent.ACTION_MOVE, 100f to 100f, 100f to 200f)
        assertEquals(0f, camera.zoomLevel)
        // Closing further, to 60 px, cannot take the camera zoom below 0, so the shrink goes to
        // the preview view's scale instead, 0.95 here.
        gesture(MotionEvent.ACTION_MOVE, 100f to 100f, 100f to 160f)
        assertEquals(0.95f, activity.previewHolder!!.scaleX, 0.001f)
    }

    @Test
    fun dragSetsExposureWithinTheCameraRangeAndContrast() {
        val camera = CameraHost.camera2(activity)
        gesture(MotionEvent.ACTION_DOWN, 100f to 300f)
        // Moving the finger up 150 px from y 300 gives +2 exposure and 110% contrast, and both the
        // field and the request must show it.
        gesture(MotionEvent.ACTION_MOVE, 150f to 150f)
        assertEquals(2, camera.exposureCompensation)
        assertEquals(2, CaptureSessionStandIn.repeating!!.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
        assertEquals("Exposure: +2.0\nContrast: 110%\n(Double-Tap image to reset it)", activity.messageText!!.text.toString())
        // Far drags in either direction are held to the camera's range, +12 and -12.
        gesture(MotionEvent.ACTION_MOVE, 150f to -5000f)
        assertEquals(12, camera.exposureCompensation)
        gesture(MotionEvent.ACTION_MOVE, 150f to 5000f)
        assertEquals(-12, camera.exposureCompensation)
        gesture(MotionEvent.ACTION_UP, 150f to 5000f)
    }

    @Test
    fun longPressFocusesAndReportsTheOutcome() {
        gesture(MotionEvent.ACTION_DOWN, 160f to 200f)
        // Holding still for 1100 ms counts as a long press, which focuses at the touch point.
        CameraHost.idle(1100)
        assertEquals("(focus set)", activity.messageText!!.text.toString())
        assertEquals(android.graphics.PointF(160f, 200f), CameraHost.camera2(activity).focusPoint)
        // the restarted repeating request goes back to an idle trigger
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, CaptureSessionStandIn.repeating!!.get(CaptureRequest.CONTROL_AF_TRIGGER))
        gesture(MotionEvent.ACTION_UP, 160f to 200f)
        // A not-focused locked state makes the next long press report failure; the finally block
        // puts the shared state back so later tests see a successful focus.
        CaptureSessionStandIn.focusState = CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
        try {
            gesture(MotionEvent.ACTION_DOWN, 100f to 100f)
            CameraHost.idle(1100)
            assertEquals("(focus failed)", activity.messageText!!.text.toString())
        } finally {
            CaptureSessionStandIn.focusState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
        }
    }

    @Test
    fun doubleTapResetsCameraAndView() {
        val camera = CameraHost.camera2(activity)
        // Makes exposure and contrast non-zero, then turns on a flip and mono mode, so the reset
        // has something to undo in each area.
        gesture(MotionEvent.ACTION_DOWN, 100f to 300f)
        gesture(MotionEvent.ACTION_MOVE, 150f to 150f)
        gesture(MotionEvent.ACTION_UP, 150f to 150f)
        activity.findViewById<android.view.View>(R.id.bnHorizFlip).performClick()
        activity.findViewById<android.view.View>(R.id.bnColorMono).performClick()
        CameraHost.idle(1000)
        // Two down-up pairs in quick succession on the gesture view form the double tap.
        gesture(MotionEvent.ACTION_DOWN, 100f to 100f)
        gesture(MotionEvent.ACTION_UP, 100f to 100f)
        gesture(MotionEvent.ACTION_DOWN, 100f to 100f)
        gesture(MotionEvent.ACTION_UP, 100f to 100f)
        assertEquals("(image reset)", activity.messageText!!.text.toString())
        // The reset clears exposure, both filter settings and the flip, and sets white balance
        // back to AWB auto in the request.
        assertEquals(0, camera.exposureCompensation)
        assertEquals(0, activity.previewFilterMode)
        assertEquals(0, activity.previewContrast)
        assertFalse(activity.horizFlipped || activity.horizFlipButton!!.isSelected)
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, CaptureSessionStandIn.repeating!!.get(CaptureRequest.CONTROL_AWB_MODE))
    }
}
