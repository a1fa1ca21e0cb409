/*
 * Each test registers two cameras through CameraHost, starts MainActivity and lets the camera
 * start run. It then checks one rule of the running app against numbers worked out from the
 * registered characteristics: preview size choice, metering and crop rectangles in the 4000x3000
 * sensor array, the accelerometer's orientation bands, and the grey levels of the filter modes and
 * blur.
 */
package com.caldedor.camflip

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.hardware.Camera
import android.util.Size
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCamera

/** The rules the preview jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        CameraHost.addCameras()
        activity = CameraHost.start().get()
    }

    @Test
    fun previewSizeIsTheClosestAspectThenTheSmallestArea() {
        val camera = CameraHost.camera2(activity)
        val sizes = arrayOf(Size(1920, 1080), Size(1600, 1200), Size(1280, 720), Size(800, 600))
        // two or more sizes cover 1000x600: only those count
        assertEquals(Size(1280, 720), camera.getOptimalSize(sizes, 1000, 600))
        // none covers 1700x1300: all count, 4:3 is closest to 1300/1700
        assertEquals(Size(800, 600), camera.getOptimalSize(sizes, 1700, 1300))
        // the legacy controller picks by the same rule from the camera's preview sizes
        Camera.open(0).apply { parameters.set("preview-size-values", "1920x1080,1600x1200,1280x720,800x600"); release() }
        // Opening, setting and releasing camera 0 leaves the size list in the shadow camera's
        // parameters for the legacy controller to read.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val legacy = app.camera2.CameraController(activity).apply { cameraIds[0] = 0 }
        // With 600 and 1000 it arrives at the same 1280-wide size as the 1000x600 case above.
        legacy.setupCamera(activity.whiteBalanceGroup!!, 600, 1000)
        assertEquals(1280, legacy.previewSize.width)
    }

    @Test
    fun meteringRectangleIsCentredOnTheTouchAndKeptInsideTheSensor() {
        val camera = CameraHost.camera2(activity)
        // The metering numbers below rest on this 352 width.
        assertEquals(352, camera.textureView!!.width)
        // 79 units square: 7 (metering size) * 4000 / 352; view x runs along the sensor's height
        assertEquals(Rect(1961, 2211, 2040, 2290), camera.computeMeteringRect(88f, 235f))
        // A touch at the view's edge would put the square past the sensor, so it is shifted back
        // to end at 3999 and 2999, still 79 units square.
        assertEquals(Rect(3920, 2920, 3999, 2999), camera.computeMeteringRect(0f, 470f))
    }

    @Test
    fun zoomStaysWithinTheCameraRange() {
        val camera = CameraHost.camera2(activity)
        activity.cameraController!!.zoomBy(1000f)
        // zoomLevel stops at 7, and the crop is the 4000x3000 array divided by 8 about its centre:
        // 500 wide from 1750 to 2250 and 376 high from 1312 to 1688. zoomBy(-1000) then stops at
        // 0.
        assertEquals(7f, camera.zoomLevel)
        assertEquals(Rect(1750, 1312, 2250, 1688), CaptureSessionStandIn.repeating!!.get(android.hardware.camera2.CaptureRequest.SCALER_CROP_REGION))
        activity.cameraController!!.zoomBy(-1000f)
        assertEquals(0f, camera.zoomLevel)
    }

    @Test
    fun accelerometerBandsPickTheOrientation() {
        val tracker = app.camera2.OrientationTracker.instance!!
        // (5.5, 5.5) sits on the diagonal and counts as 270; (-1, 9) tilts slightly but stays 0.
        for ((reading, orientation) in listOf((0f to 9f) to 0, (-8f to 2f) to 90, (0f to -9f) to 180, (8f to 2f) to 270, (5.5f to 5.5f) to 270, (-1f to 9f) to 0)) {
            CameraHost.tilt(reading.first, reading.second)
            assertEquals("$reading", orientation, tracker.orientation)
        }
    }

    @Test
    fun filtersMapLuminanceToGreyLevelsAndBlurSmooths() {
        fun levels(mode: Int): List<Int> {
            val source = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888)
            source.setPixels(intArrayOf(Color.rgb(40, 40, 40), Color.rgb(100, 100, 100), Color.rgb(160, 160, 160), Color.rgb(255, 0, 0)), 0, 4, 0, 0, 4, 1)
            return IntArray(4).also { activity.applyFilter(source, mode, 0f).getPixels(it, 0, 4, 0, 0, 4, 1) }.map { Color.red(it) }
        }
        // Red (255, 0, 0) has luminance 76 by the 299/587/114 weights, so mode 1 keeps 76 and
        // modes 2 and 3 make it black. Grey 100 is mid grey in mode 2 and black in mode 3, and
        // mode 0 leaves the colours as they are.
        assertEquals(listOf(40, 100, 160, 76), levels(1))
        assertEquals(listOf(0, 128, 128, 0), levels(2))
        assertEquals(listOf(0, 0, 255, 0), levels(3))
        assertEquals(listOf(40, 100, 160, 255), levels(0))
        val edge = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888).apply { setPixel(4, 0, Color.WHITE); setPixel(5, 0, Color.WHITE) }
        val blurred = activity.applyFilter(edge, 0, 2f)
        val red = (0 until 8).map { Color.red(blurred.getPixel(it, 0)) }
        // With blur radius 2 on two white pixels, the brightest value stays on pixel 4 or 5, and
        // pixel 3 is partly lit and brighter than pixel 0.
        assertEquals(red.sorted().last(), maxOf(red[4], red[5]))
        assert(red[3] in 1..254 && red[0] < red[3])
    }
}
