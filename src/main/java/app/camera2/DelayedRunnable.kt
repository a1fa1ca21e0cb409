/*
 * Runs one of several deferred UI tasks for MainActivity, chosen by the integer action code it is
 * built with and carried out when a Handler or caller invokes run(). The codes cover hiding the
 * status message, moving the white-balance form off screen, long-press focus, frame capture,
 * camera switching, image loading, re-enabling the photo button, a saved-image notice and, for any
 * other code, a shutter flash. Every branch reads and writes MainActivity fields directly and
 * keeps no state of its own. Action 3 chains into action 6 by posting a new instance to the main
 * looper 200 ms later.
 */
package app.camera2

import android.app.AlertDialog
import android.Manifest
import android.content.pm.PackageManager
import android.graphics.PointF
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.caldedor.camflip.MainActivity
import com.caldedor.camflip.R
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Codes 0 to 7 each have their own branch, and any other value falls through to the shutter
 * animation at the end.
 */
class DelayedRunnable(@JvmField val activity: MainActivity, @JvmField val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                activity.hideMessage()
            }
            // Puts the form's left edge 10 px past the right edge of the view, for example x =
            // 1090 when viewWidth is 1080, so the form sits off screen.
            1 -> activity.whiteBalanceForm!!.x = activity.viewWidth.toFloat() + 10.0f
            2 -> {
                // These touch flags are set before any early return, so they change even when
                // focusing turns out to be impossible.
                activity.longPressFired = true
                activity.dragActive = false
                activity.lastTapTime = 0L
                val controller = activity.cameraController
                if (controller == null || activity.previewHolder == null || activity.tvCamPreview == null) return
                //Check the camera supports a focus point action
                val legacy = controller.service as CameraController?
                val maxFocusPoints = if (legacy != null) {
                    legacy.maxFocusAreas
                } else {
                    val camera2 = controller.delegate as CameraController2
                    camera2.focusAreaCount
                }
                // A count below 1 means the camera cannot focus on a point, so a notice is shown
                // instead.
                if (maxFocusPoints < 1) {
                    activity.showMessage("(focus point not supported by camera)")
                    activity.scheduleDelayedTask()
                    return
                }
                activity.hideMessage()
                // Zoom is judged from scaleX alone, while the mapping below divides by scaleX and
                // scaleY separately.
                val noZoom = activity.previewHolder!!.scaleX == 1.0f
                var x: Float
                var y: Float
                var tapPoint = activity.touchPoint
                if (noZoom) {
                    x = tapPoint.x
                    y = tapPoint.y
                    // Mirroring flips the coordinate within the texture, so on a 1000 px wide
                    // preview a tap at x = 300 becomes 700.
                    if (activity.horizFlipped) x = activity.tvCamPreview!!.width - x
                    if (activity.vertFlipped) y = activity.tvCamPreview!!.height - y
                } else {
                    // Map the tap on the zoomed preview back onto the unscaled texture
                    val previewRect =
                        RectF(
                            activity.viewWidth / 2 - (activity.viewWidth * activity.previewHolder!!.scaleX) / 2f,
                            activity.viewHeight / 2 - (activity.viewHeight * activity.previewHolder!!.scaleX) / 2f,
                            activity.viewWidth / 2 + (activity.viewWidth * activity.previewHolder!!.scaleX) / 2f,
                            activity.viewHeight / 2 + (activity.viewHeight * activity.previewHolder!!.scaleX) / 2f
                        )
                    // A tap outside the scaled rectangle sets both coordinates to -1, which the
                    // check further down treats as "do not focus".
                    if (tapPoint.x < previewRect.left || tapPoint.x > previewRect.right ||
                        tapPoint.y < previewRect.top || tapPoint.y > previewRect.bottom
                    ) {
                        activity.showMessage("(trying to focus outside the viewing window)")
                        activity.scheduleDelayedTask()
                        x = -1.0f
                        y = -1.0f
                    } else {
                        // With a 1000 px view, scale 2 and a tap at x = 750, the offset from the
                        // centre is 250, unscaled to 125, then shifted by half the texture width
                        // (500 for a 1000 px texture) to give 625.
                        val previewPoint =
                            PointF(
                                tapPoint.x - previewRect.centerX(),
                                tapPoint.y - previewRect.centerY()
                            )
                        previewPoint.x = previewPoint.x / activity.previewHolder!!.scaleX
                        previewPoint.y = previewPoint.y / activity.previewHolder!!.scaleY
                        val texturePoint =
                            PointF(
                                previewPoint.x + activity.tvCamPreview!!.width / 2,
                                previewPoint.y + activity.tvCamPreview!!.height / 2
                            )
                        tapPoint = texturePoint
                        x = tapPoint.x
                        if (activity.horizFlipped) x = activity.tvCamPreview!!.width - x
                        y = tapPoint.y
                        if (activity.vertFlipped) y = activity.tvCamPreview!!.height - y
                    }
                }
                // Only non-negative coordinates reach the camera, which filters out the
                // outside-window sentinel.
                if (x >= 0.0f && y >= 0.0f) {
                    val cameraController = activity.cameraController!!
                    // The backend is chosen the same way as in the focus-area check above.
                    val legacy = cameraController.service as CameraController?
                    if (legacy != null) {
                        legacy.focusAt(x, y)
                    } else {
                        val camera2 = cameraController.delegate as CameraController2
                        camera2.focusAtPoint(x, y)
                    }
                }
            }
            3 -> {
                // Capture the frame and pass a bitmap to the save image method
                if (activity.imageMode) {
                    // On API 29 and later no storage check is made, on API 23 to 28 ContextCompat
                    // checks the permission, and below 23 the calling-or-self check is used.
                    val permissionOK =
                        android.os.Build.VERSION.SDK_INT >= 29 ||
                                ((if (android.os.Build.VERSION.SDK_INT >= 23) ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) else activity.applicationContext.checkCallingOrSelfPermission(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )) == PackageManager.PERMISSION_GRANTED)
                    // In image mode the cropped zoom view is saved instead of a camera frame, and
                    // a missing permission triggers a request with code 101.
                    if (permissionOK) activity.zoomView!!.captureCroppedBitmap()
                    else ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        101
                    )
                } else {
                    val permissionOK =
                        android.os.Build.VERSION.SDK_INT >= 29 ||
                                ((if (android.os.Build.VERSION.SDK_INT >= 23) ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) else activity.applicationContext.checkCallingOrSelfPermission(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )) == PackageManager.PERMISSION_GRANTED)
                    if (permissionOK) {
                        val cameraController = activity.cameraController!!
                        // The shared OrientationTracker is created on first use, so that
                        // captureFrame receives the current orientation.
                        if (OrientationTracker.instance == null) {
                            OrientationTracker.instance = OrientationTracker(activity)
                        }
                        cameraController.captureFrame(OrientationTracker.instance!!.orientation)
                    }
                    else ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        101
                    )
                }
                // Re-enable the photo button after a short delay
                val mainLooper = Looper.getMainLooper()
                // The button is re-enabled by action 6 after 200 ms, whether the capture ran or a
                // permission request was shown.
                Handler(mainLooper).postDelayed(
                    DelayedRunnable(
                        activity,
                        6
                    ), 200
                )
            }
            4 -> {
                try {
                    // The camera is stopped before cycling and restarted afterwards, and an
                    // exception at any of these steps goes to the dialog below.
                    activity.cameraController!!.stopCamera()
                    activity.cameraController!!.cycleCamera()
                    activity.startCamera()
                } catch (e: Exception) {
                    // By default the full stack trace becomes the text, but when frames exist it
                    // is replaced by the top frame's file and line, for example "Error Ref: Foo.kt
                    // line: 42".
                    var error: String = StringWriter().apply {
                        e.printStackTrace(PrintWriter(this))
                    }.toString()
                    val stackTrace = e.stackTrace
                    if (stackTrace.isNotEmpty()) {
                        error =
                            "Error Ref: " + stackTrace[0].fileName + " line: " + stackTrace[0].lineNumber
                    }
                    // The message is included only when it is neither null nor the literal text
                    // "null".
                    if (e.message != null && e.message != "null") error =
                        "Error Switching Camera\r\n\r\n" + e.message + "\r\n\r\n" + error
                    else error = "Error Switching Camera\r\n\r\n" + error
                    AlertDialog.Builder(activity).apply {
                        setMessage(error)
                        setCancelable(true)
                        setPositiveButton("OK", DialogDismissListener(16))
                    }.create().show()
                }
            }
            // Image loading is handed to MainActivity's static loader.
            5 -> MainActivity.loadImageFromUri(activity)
            6 -> {
                // The safe calls leave this branch as a no-op when no photo button exists.
                activity.takePhotoButton?.setImageResource(R.drawable.photobutton)
                activity.takePhotoButton?.isClickable = true
                activity.takePhotoButton?.isEnabled = true
            }
            7 -> {
                activity.showMessage("(Image Saved)")
                // The same scheduled task follows the notice here as in the focus branches.
                activity.scheduleDelayedTask()
            }
            else -> {
                // The shutter overlay becomes fully opaque and then fades to transparent over 10
                // ms after a 100 ms delay. A ViewPropertyAnimator starts on its own, so no start()
                // call is needed.
                activity.cameraShutter!!.alpha = 1f
                activity.cameraShutter!!.animate().alpha(0.0f).setDuration(10).setStartDelay(100)
            }
        }
    }
}
