/*
 * Ties the preview TextureView's surface to the activity. When the surface becomes available it is
 * wrapped and the camera is started unless in image mode. When it is destroyed the controller is
 * stopped and dropped. Each new frame may be filtered into the overlay images. The overlay matrix
 * is built only while imageMatrix is null, so clearing it forces a rebuild on the next frame.
 */
package app.camera2

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.caldedor.camflip.MainActivity

class PreviewSurfaceListener(val activity: MainActivity) :
    TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, w: Int, h: Int) {
        try {
            val a = activity
            a.previewSurface = Surface(surface)
            if (!a.imageMode) a.startCamera()
        } catch (e: Exception) { }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, w: Int, h: Int) { }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        val a = activity
        try {
            a.cameraController?.stopCamera()
        } catch (e: Exception) { }
        finally {
            // The controller reference is cleared even if stopCamera throws.
            a.cameraController = null
        }
        // Returning false means the TextureView does not release the SurfaceTexture itself.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        val a = activity
        try {
            if (a.imageMatrix == null) {
                // Build the overlay matrix from the original transform, mirrored when flipped
                a.imageMatrix = Matrix(a.baseMatrix)
                val m = Matrix(a.imageMatrix!!)
                // Mirrors about the view's vertical centre line: in a 1080-wide view, x 0 maps to
                // 1080.
                if (a.horizFlipped) m.postScale(-1f, 1f, a.tvCamPreview!!.width / 2f, 0f)
                if (a.vertFlipped) m.postScale(1f, -1f, 0f, a.tvCamPreview!!.height / 2f)
                a.overlayDark!!.imageMatrix = m
                a.overlayLight!!.imageMatrix = m
            }
            // Frames are filtered only when previewBlur is positive or previewFilterMode is 2 or 3.
            // The dark overlay gets the result only in those two modes.
            if (a.previewBlur > 0f || a.previewFilterMode == 2 || a.previewFilterMode == 3) {
                val frame = (a.tvCamPreview?.bitmap)!!
                val result = a.applyFilter(frame, a.previewFilterMode, a.previewBlur)
                a.overlayLight?.setImageBitmap(result)
                if (a.previewFilterMode == 2 || a.previewFilterMode == 3) {
                    a.overlayDark?.setImageBitmap(result)
                }
            }
        } catch (e: Exception) { }
    }
}
