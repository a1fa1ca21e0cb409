/*
 * Runs on the main thread after setupCamera. It sizes the preview view, attaches the preview
 * texture and starts the preview, then replays any pending zoom, exposure, white balance and focus
 * state.
 */
package app.camera2

import android.os.Handler
import android.os.Looper

class PreviewLayoutTask(
    val height: Int,
    val controller: CameraController,
    val width: Int) : Runnable {
    override fun run() {
        val c = controller
        val pw = c.previewSize.height   // rotated 90 degrees
        val ph = c.previewSize.width
        var sX = height.toFloat() / pw
        val sY = width.toFloat() / ph
        // Takes the larger scale so the view covers both requested sides and overflows on the
        // other. Example: preview 1280x960 gives pw 960 and ph 1280. With height 1080 and width
        // 1920, sX is 1.125 and sY is 1.5, so the view becomes 1440x1920.
        if (sY > sX) sX = sY
        c.previewView?.layoutParams?.width = (pw * sX).toInt()
        c.previewView?.layoutParams?.height = (ph * sX).toInt()
        c.previewView?.requestLayout()
        val a = c.mainActivity
        val cam = c.camera ?: return
        cam.setDisplayOrientation(90)
        cam.setPreviewTexture(a.tvCamPreview!!.surfaceTexture!!)
        try {
            try {
                cam.startPreview()
            } catch (e: Exception) {
                throw Exception(e)
            }
        } catch (e: Throwable) {
            // A failed start posts code 4 after one second and rethrows, so no state is restored.
            Handler(Looper.getMainLooper()).postDelayed(CameraMessageTask(c, 4), 1000L)
            throw e
        }
        Handler(Looper.getMainLooper()).postDelayed(CameraMessageTask(c, 3), 1000L)
        // The flag is cleared before restoring, so the pending values are applied only once.
        if (c.needsRestore) {
            c.needsRestore = false
            // Restore state
            if (c.pendingZoom != c.zoom) c.setZoom(c.pendingZoom)
            if (c.pendingExposure != c.exposureCompensation)
                c.setExposureCompensation(c.pendingExposure)
            if (c.pendingWhiteBalance != c.whiteBalanceIndex)
                c.setWhiteBalanceIndex(c.pendingWhiteBalance)
            if (c.pendingFocusPoint != c.focusPoint)
                c.focusAt(c.pendingFocusPoint.x, c.pendingFocusPoint.y)
        }
    }
}
