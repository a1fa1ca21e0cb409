/*
 * Tests the live preview controls of MainActivity on the camera2 path: the flip buttons, camera
 * switching, colour modes, the white balance panel, the help panel, the blur slider and the
 * shutter. Each button press goes through click, which performs the click and idles the main
 * looper so posted camera work finishes. Results are read back from the preview TextureView's
 * transform and layer paint, from the overlay views, from the repeating request and from the
 * MediaStore record that CameraHost.mediaStore provides.
 */
package com.caldedor.camflip

import android.graphics.BitmapFactory
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.hardware.camera2.CaptureRequest
import android.media.MediaActionSound
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaActionSound
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PreviewJobsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        CameraHost.addCameras()
        activity = CameraHost.start().get()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        CameraHost.idle()
    }

    @Test
    fun flipButtonsMirrorThePreview() {
        click(R.id.bnHorizFlip)
        // In the matrix values, index 0 is the x scale and index 4 the y scale, so -1 in either
        // means the preview is mirrored on that axis.
        val values = FloatArray(9).also { activity.tvCamPreview!!.getTransform(null).getValues(it) }
        assertTrue(activity.horizFlipped && activity.horizFlipButton!!.isSelected)
        assertEquals(-1f, values[0], 0.001f)
        click(R.id.bnVertFlip)
        activity.tvCamPreview!!.getTransform(null).getValues(values)
        assertTrue(activity.vertFlipped && activity.vertFlipButton!!.isSelected)
        assertEquals(-1f, values[4], 0.001f)
        // A second horizontal click undoes the flip.
        click(R.id.bnHorizFlip)
        assertFalse(activity.horizFlipButton!!.isSelected)
    }

    @Test
    fun switchCameraReopensOnTheOtherCamera() {
        click(R.id.bnSwitchCamera)
        // The switch button stays disabled while the other camera opens and is enabled again once
        // it is open.
        assertFalse(activity.switchCameraButton!!.isEnabled)
        CameraHost.idle(1200)
        assertEquals("1", CameraHost.camera2(activity).cameraDevice?.id)
        assertTrue(activity.switchCameraButton!!.isEnabled)
        click(R.id.bnSwitchCamera)
        CameraHost.idle(1200)
        assertEquals("0", CameraHost.camera2(activity).cameraDevice?.id)
    }

    @Test
    fun colourModeCyclesAndFiltersPreviewFrames() {
        click(R.id.bnColorMono)
        assertEquals(1, activity.previewFilterMode)
        // Each mode has its own button image, checked by the resource it was created from.
        assertEquals(R.drawable.flat_mono_button_selector, shadowOf(activity.colorModeButton!!.drawable).createdFromResId)
        // mono: the preview's layer paint takes all saturation out (luminance weights in each row)
        assertEquals(0.715f, previewColorMatrix()[1], 0.001f)
        assertEquals(View.INVISIBLE, activity.overlayDark!!.visibility)
        // Mode 2 draws on the dark overlay and changes the blur label to "Smooth".
        click(R.id.bnColorMono)
        assertEquals(2, activity.previewFilterMode)
        assertEquals(View.VISIBLE, activity.overlayDark!!.visibility)
        assertEquals("Smooth", activity.blurLabel!!.text)
        // A frame update draws the filtered frame onto the dark overlay.
        activity.surfaceListener.onSurfaceTextureUpdated(activity.tvCamPreview!!.surfaceTexture!!)
        assertNotNull(activity.overlayDark!!.drawable)
        // Two more clicks go through mode 3 back to mode 0, so the cycle has four modes.
        click(R.id.bnColorMono)
        click(R.id.bnColorMono)
        assertEquals(0, activity.previewFilterMode)
        assertEquals("Blur", activity.blurLabel!!.text)
        // In mode 0 the weight is 0, as in the identity matrix, so the filter no longer mixes
        // channels.
        assertEquals(0f, previewColorMatrix()[1], 0.001f)
    }

    private fun previewColorMatrix(): FloatArray {
        // mLayerPaint is read by reflection, and its colour filter must be a
        // ColorMatrixColorFilter.
        val paint = ReflectionHelpers.getField<Paint>(activity.tvCamPreview!!, "mLayerPaint")
        return ColorMatrix().also { (paint.colorFilter as ColorMatrixColorFilter).getColorMatrix(it) }.array
    }

    @Test
    fun whiteBalancePanelSlidesInAndTheChosenModeReachesTheCamera() {
        click(R.id.bnWhiteBalance)
        assertTrue(activity.whiteBalanceVisible && activity.whiteBalanceButton!!.isSelected)
        (activity.whiteBalanceGroup!!.findViewById<RadioButton>(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT)).isChecked = true
        // Radio ids are the AWB mode constants, so the daylight button is found by its constant;
        // idling lets the camera update from its listener run.
        CameraHost.idle()
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, CameraHost.camera2(activity).whiteBalanceMode)
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, CaptureSessionStandIn.repeating!!.get(CaptureRequest.CONTROL_AWB_MODE))
        // A second press hides the panel.
        click(R.id.bnWhiteBalance)
        assertFalse(activity.whiteBalanceVisible)
    }

    @Test
    fun helpPanelsOpenAndClose() {
        click(R.id.bnHelp)
        assertEquals(View.VISIBLE, activity.helpLayout!!.visibility)
        assertEquals(View.INVISIBLE, activity.helpButton!!.visibility)
        assertEquals("Version: 2.2", activity.findViewById<android.widget.TextView>(R.id.txtVersion).text)
        click(R.id.bnHelpClose)
        assertEquals(View.INVISIBLE, activity.helpLayout!!.visibility)
        assertEquals(View.VISIBLE, activity.helpButton!!.visibility)
    }

    @Test
    fun blurSliderShowsBlurredFramesOnTheLightOverlay() {
        // Any blur above 0 shows the light overlay and the next frame update draws the blurred
        // frame onto it; 0 hides it again.
        activity.blurSeekBar!!.progress = 10
        assertEquals(View.VISIBLE, activity.overlayLight!!.visibility)
        activity.surfaceListener.onSurfaceTextureUpdated(activity.tvCamPreview!!.surfaceTexture!!)
        assertNotNull(activity.overlayLight!!.drawable)
        activity.blurSeekBar!!.progress = 0
        assertEquals(View.INVISIBLE, activity.overlayLight!!.visibility)
    }

    @Test
    fun shutterSavesAJpegToPicturesCamFlip() {
        ShadowMediaActionSound.reset()
        val media = CameraHost.mediaStore()
        val button = activity.takePhotoButton!!
        val now = SystemClock.uptimeMillis()
        // The shutter acts on ACTION_DOWN and disables the button until the capture finishes.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertFalse(button.isEnabled)
        CameraHost.idle(300)
        val values = media.inserted.single()
        // The name is IMG_ followed by groups of eight, six and three digits, stored under
        // Pictures/CamFlip+.
        assertTrue(values.getAsString("_display_name").matches(Regex("IMG_\\d{8}_\\d{6}_\\d{3}\\.jpg")))
        assertEquals("Pictures/CamFlip+", values.getAsString("relative_path"))
        val saved = media.files.values.single()
        // 0xFF is the first byte of every JPEG stream.
        assertEquals(0xFF.toByte(), saved.readBytes()[0])
        // The saved image is as wide as the preview view.
        assertEquals(activity.viewWidth, BitmapFactory.decodeFile(saved.path).width)
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
        assertEquals("(Image Saved)", activity.messageText!!.text)
        // The button is enabled again once the save completes.
        assertTrue(button.isEnabled)
    }
}
