/*
 * Covers image mode, where a picture chosen through the document picker replaces the live preview
 * in ZoomImageView and the camera is released. Each picture is written as a temporary JPEG and
 * delivered through the picker's activity result. settle then waits for the background decode, the
 * ZoomImageView render thread and the layout. Flips, colour mode and blur re-render the bitmap on
 * that thread, gestures on zoomGestureOverlay move and scale it, and the shutter saves what is
 * visible. Closing or pressing back must leave image mode and reopen the camera with its earlier
 * settings.
 */
package com.caldedor.camflip

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import com.caldedor.camflip.CameraHost.secondPointer
import com.caldedor.camflip.CameraHost.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.File

/** Jobs 10 to 13: load a picture, edit it, save it, close it. */
@RunWith(RobolectricTestRunner::class)
class ImageModeTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so each use reads the activity's current zoom view.
     */
    private val view get() = activity.zoomView!!

    @Before
    fun start() {
        CameraHost.addCameras()
        activity = CameraHost.start().get()
    }

    /**
     * Writes a blank bitmap of the given size as a JPEG at quality 90; the EXIF tag is added
     * afterwards because ExifInterface edits the saved file in place.
     */
    private fun picture(width: Int, height: Int, exifOrientation: Int? = null): File {
        val file = File.createTempFile("picture", ".jpg")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        if (exifOrientation != null) ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$exifOrientation"); saveAttributes() }
        return file
    }

    /** Button 4, then the document picker answers with the file. */
    private fun load(file: File) {
        activity.findViewById<View>(R.id.bnLoadImage).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The answer goes through the activity's result handling with a file URI as its data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    /** Lets the background load, the render thread and the layout finish. */
    private fun settle() {
        // Each round idles the looper and then waits up to 5 s for any render thread; three rounds
        // cover work that one stage posts for the next.
        repeat(3) {
            CameraHost.idle(50)
            ZoomImageView.renderThread?.join(5000)
        }
        // A final idle lets the last render's result reach the view.
        CameraHost.idle(50)
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        settle()
    }

    @Test
    fun loadingDecodesScaledAndRotatedAndReleasesTheCamera() {
        // A 1280 x 960 picture is expected to be decoded at half size, 640 wide, and the camera
        // device is closed once the image is shown.
        load(picture(1280, 960))
        assertTrue(activity.imageMode)
        assertEquals(View.VISIBLE, activity.imageLayout!!.visibility)
        assertEquals(640, view.sourceBitmap.width)
        assertEquals(null, CameraHost.camera2(activity).cameraDevice)
        // With EXIF rotate 90, a 640 x 480 picture comes out 480 wide and 640 tall, so the
        // rotation is applied to the pixels.
        load(picture(640, 480, ExifInterface.ORIENTATION_ROTATE_90))
        assertEquals(480, view.sourceBitmap.width)
        assertEquals(640, view.sourceBitmap.height)
    }

    @Test
    fun anUnreadableFileShowsAnError() {
        // as on a device, data that is no picture decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // The file has a .jpg name but text content, so only decoding can fail.
        load(File.createTempFile("notes", ".jpg").apply { writeText("not a picture") })
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Error Loading Image File"))
    }

    @Test
    fun flipsColourModeAndBlurReRenderTheImage() {
        load(picture(640, 480))
        // In image mode the horizontal flip mirrors the image view itself, scaleX -1, and does not
        // touch the preview transform.
        click(R.id.bnHorizFlip)
        assertEquals(-1f, view.scaleX)
        assertTrue(activity.horizFlipButton!!.isSelected)
        click(R.id.bnColorMono)
        assertEquals(1, view.appliedColorMode)
        assertEquals(1, activity.filterMode)
        // The second click moves to the mode whose blur label reads "Smooth".
        click(R.id.bnColorMono)
        assertEquals("Smooth", activity.blurLabelImage!!.text)
        // Setting the slider directly fires its listener; settle waits for the render that applies
        // blur 5.
        activity.blurSeekBarImage!!.progress = 5
        settle()
        assertEquals(5f, view.appliedBlurAmount)
        assertNotNull(view.drawable)
    }

    @Test
    fun panPinchAndDoubleTapMoveZoomAndResetTheImage() {
        load(picture(640, 480))
        val overlay = activity.zoomGestureOverlay!!
        // Dragging 40 px left is expected to move the view centre 80 px right.
        val centre = view.viewCenter.x
        touch(overlay, MotionEvent.ACTION_DOWN, 100f to 100f)
        touch(overlay, MotionEvent.ACTION_MOVE, 60f to 100f)
        touch(overlay, MotionEvent.ACTION_UP, 60f to 100f)
        assertEquals(centre + 80f, view.viewCenter.x, 0.5f)
        touch(overlay, MotionEvent.ACTION_DOWN, 100f to 100f)
        // Fingers 50 px apart that spread to 100 px double the span, hence zoom 2.
        touch(overlay, secondPointer(MotionEvent.ACTION_POINTER_DOWN), 100f to 100f, 100f to 150f)
        touch(overlay, MotionEvent.ACTION_MOVE, 100f to 100f, 100f to 200f)
        assertEquals(2f, view.zoomScale, 0.001f)
        assertEquals("Zoom Level: 2.00x\n(Double-Tap image to reset it)", activity.messageText!!.text.toString())
        // A huge spread is held at maxZoom.
        touch(overlay, MotionEvent.ACTION_MOVE, 100f to 100f, 100f to 5000f)
        assertEquals(view.maxZoom, view.zoomScale)
        // Both fingers are lifted before the taps, so the taps count as a double tap and not as
        // part of the pinch.
        touch(overlay, secondPointer(MotionEvent.ACTION_POINTER_UP), 100f to 100f, 100f to 5000f)
        touch(overlay, MotionEvent.ACTION_UP, 100f to 100f)
        // Two down-up pairs on the overlay reset the zoom to 1.
        repeat(2) {
            touch(overlay, MotionEvent.ACTION_DOWN, 100f to 100f)
            touch(overlay, MotionEvent.ACTION_UP, 100f to 100f)
        }
        settle()
        assertEquals("(image reset)", activity.messageText!!.text.toString())
        assertEquals(1f, view.zoomScale)
    }

    @Test
    fun shutterSavesTheVisibleCrop() {
        val media = CameraHost.mediaStore()
        load(picture(640, 480))
        // The shutter acts on ACTION_DOWN; at zoom 1 the saved crop is the whole 640 x 480
        // picture.
        touch(activity.takePhotoButton!!, MotionEvent.ACTION_DOWN, 10f to 10f)
        CameraHost.idle(300)
        val saved = BitmapFactory.decodeFile(media.files.values.single().path)
        assertEquals(640, saved.width)
        assertEquals(480, saved.height)
        assertEquals("(Image Saved)", activity.messageText!!.text.toString())
        // zoomed in and panned to the right and bottom edges, the crop stays inside the picture
        val overlay = activity.zoomGestureOverlay!!
        touch(overlay, MotionEvent.ACTION_DOWN, 100f to 100f)
        touch(overlay, secondPointer(MotionEvent.ACTION_POINTER_DOWN), 100f to 100f, 100f to 150f)
        touch(overlay, MotionEvent.ACTION_MOVE, 100f to 100f, 100f to 200f)
        touch(overlay, secondPointer(MotionEvent.ACTION_POINTER_UP), 100f to 100f, 100f to 200f)
        touch(overlay, MotionEvent.ACTION_UP, 100f to 100f)
        settle()
        touch(overlay, MotionEvent.ACTION_DOWN, 300f to 300f)
        touch(overlay, MotionEvent.ACTION_MOVE, 50f to 50f)
        touch(overlay, MotionEvent.ACTION_UP, 50f to 50f)
        touch(activity.takePhotoButton!!, MotionEvent.ACTION_DOWN, 10f to 10f)
        CameraHost.idle(300)
        // A second save must succeed from that extreme position, leaving two files.
        assertEquals(2, media.files.size)
    }

    @Test
    fun grantedStoragePermissionClearsTheImageForGood() {
        load(picture(640, 480))
        activity.blurSeekBarImage!!.progress = 5
        // The render started by the slider is joined here, before the permission answer clears the
        // image.
        ZoomImageView.renderThread!!.join(5000)
        // Granting storage in image mode ends with the image cleared, so the view's bitmap
        // drawable holds no bitmap.
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0))
        settle()
        // the render that was under way is not shown after the clear
        assertEquals(null, (view.drawable as BitmapDrawable).bitmap)
        // Clicks on the view after the clear must not bring back a source bitmap.
        repeat(2) { view.performClick() }
        assertEquals(null, view.sourceBitmap)
    }

    @Test
    fun closeAndBackLeaveImageModeAndRestartTheCamera() {
        val camera = CameraHost.camera2(activity)
        // Exposure set before loading must be applied again when the camera reopens after close.
        camera.setExposureCompensation(4)
        load(picture(640, 480))
        click(R.id.bnImageClose)
        // 1200 ms allows the camera to reopen.
        CameraHost.idle(1200)
        assertFalse(activity.imageMode)
        assertEquals(View.GONE, activity.imageLayout!!.visibility)
        assertNotNull(camera.cameraDevice)
        assertEquals(4, camera.exposureCompensation)
        load(picture(640, 480))
        // Back acts like the close button while in image mode.
        activity.onBackPressed()
        CameraHost.idle(1200)
        assertFalse(activity.imageMode)
        assertNotNull(camera.cameraDevice)
    }
}
