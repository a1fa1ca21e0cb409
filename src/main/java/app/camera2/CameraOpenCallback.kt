/*
 * Handles camera state changes for a camera2 controller. When the camera opens, it builds a
 * preview capture request with auto control and auto exposure. It then copies the device's
 * white-balance modes, exposure-compensation range, autofocus region count and maximum digital
 * zoom into the owner, and picks a preview size for the given width and height. UI work is posted
 * to the main looper, and a follow-up task goes to the owner's camera handler after 100 ms.
 * Disconnects and errors close the camera through the owner, and errors also post a readable
 * message; the companion sizes the texture view and sets its transform.
 */
package app.camera2

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Size
import app.camera.TaskRunnable

/**
 * The width and height are the target view size, used both to choose the preview size and to
 * compute the scale ratio.
 */
internal class CameraOpenCallback(
    private val owner: CameraController2,
    private val cameraManager: CameraManager,
    private val width: Int,
    private val height: Int,
) : CameraDevice.StateCallback() {

    override fun onDisconnected(cameraDev: CameraDevice) {
        owner.closeCamera()
    }

    // ERROR_CAMERA_IN_USE: The camera device is in use already.
    // ERROR_MAX_CAMERAS_IN_USE: The system-wide limit for number of open cameras has been reached, and more camera devices cannot be opened until previously opened camera devices are closed.
    // ERROR_CAMERA_DISABLED: The camera is disabled due to a device policy, and cannot be opened.
    // ERROR_CAMERA_DEVICE: The camera device has encountered a fatal error.
    // ERROR_CAMERA_SERVICE: The camera service has encountered a fatal error.
    override fun onError(cameraDev: CameraDevice, error: Int) {
        // The camera is closed before the message is built, and the message is then posted to the
        // main looper so it is handled on the UI thread.
        owner.closeCamera()
        // Any error code not listed below maps to "Unknown".
        val sError = when (error) {
            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
            else -> "Unknown"
        }
        Handler(Looper.getMainLooper()).post(TaskRunnable(owner, 5, sError))
    }

    override fun onOpened(cameraDev: CameraDevice) {
        // This must be stored first, because the request builder on the next lines is created
        // through owner.cameraDevice.
        owner.cameraDevice = cameraDev
        var supportedAwbModes: IntArray? = null
        val characteristics = cameraManager.getCameraCharacteristics(cameraDev.id)
        owner.requestBuilder = owner.cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        // Set initial defaults so we always have known values.
        owner.requestBuilder?.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
        owner.requestBuilder?.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        supportedAwbModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)
        // The white-balance mode is read back from the preview template's defaults; the !! throws
        // if the template leaves it unset.
        owner.whiteBalanceMode = owner.requestBuilder?.get(CaptureRequest.CONTROL_AWB_MODE)!!
        val handler = Handler(Looper.getMainLooper())
        handler.post(TaskRunnable(owner, 4, supportedAwbModes))
        val exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        if (exposureRange != null) {
            owner.minExposureCompensation = exposureRange.lower
            owner.maxExposureCompensation = exposureRange.upper
        }
        // The starting compensation comes from the template default rather than from the range
        // read above.
        owner.exposureCompensation = owner.requestBuilder?.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)!!
        owner.focusAreaCount = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)!!
        // A reported maximum below 1 is clamped to 1, so the zoom limit is never less than no
        // zoom.
        owner.maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)!!   // mustn't be null
        if(owner.maxZoom < 1f) {
            owner.maxZoom = 1f
        }
        owner.zoomLevel = 0f
        owner.activeArraySize = Rect(0, 0, 0, 0)
        owner.focusPoint = PointF(0f, 0f)
        val streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val pvPreviewSizes = CameraSizes.getSurfaceTextureSizes(streamConfigurationMap!!)
        owner.previewSize = owner.getOptimalSize(pvPreviewSizes, width, height)
        // Integer division: a preview height of 1080 gives a metering size of 16.
        owner.meteringSize = owner.previewSize!!.height/64

        val hRatio = height.toFloat() / owner.previewSize!!.height.toFloat()
        val wRatio = width.toFloat() / owner.previewSize!!.width.toFloat()
        // The larger ratio is taken. For a 1080x1440 view and a 1440x1080 preview, hRatio is 1.333
        // and wRatio is 0.75, so the ratio is 1.333.
        val ratio = if (hRatio > wRatio) hRatio else wRatio
        handler.post(Runnable { applyAspectRatio(owner, ratio) })
        owner.cameraHandler.postDelayed(CameraTask(owner, 7), 100)
    }

    companion object {
        internal fun applyAspectRatio(view: CameraController2, aspectRatio: Float) {
            // Width uses the preview height and height uses the preview width, swapping sides. A
            // 1440x1080 preview at ratio 1.333 gives a 1440x1920 layout.
            view.textureView?.layoutParams?.width = (view.previewSize!!.height * aspectRatio).toInt()
            view.textureView?.layoutParams?.height = (view.previewSize!!.width * aspectRatio).toInt()

            val previewSizeAfterScale = Size((view.previewSize!!.height * aspectRatio).toInt(), (view.previewSize!!.width * aspectRatio).toInt())
            // Create a transformation matrix that correctly scales the output to fill the texture.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val rotation = view.hostActivity.getDisplayRotation()
                val matrix = Matrix()
                val viewRect = RectF(0f, 0f, previewSizeAfterScale.width.toFloat(), previewSizeAfterScale.height.toFloat())
                val bufferRect = RectF(0f, 0f, view.previewSize!!.height.toFloat(), view.previewSize!!.width.toFloat())
                val centerX = viewRect.centerX()
                val centerY = viewRect.centerY()
                // At 90 or 270 degrees, the buffer rect is centred on the view, mapped to it,
                // scaled by the scaled-to-preview ratios, then rotated by rotation minus 180 about
                // the centre.
                if (rotation == 90f  ||  rotation == 270f) {
                    bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
                    matrix.postScale(
                        previewSizeAfterScale.height.toFloat() / view.previewSize!!.height.toFloat(),
                        previewSizeAfterScale.width.toFloat() / view.previewSize!!.width.toFloat(),
                        centerX, centerY)
                    matrix.postRotate(rotation - 180f, centerX, centerY)
                } else if (rotation == 180f) {
                    matrix.postRotate(180f, centerX, centerY)
                }
                // A copy of the matrix is stored before the flips, so the base transform holds no
                // mirroring.
                view.hostActivity.baseMatrix = Matrix(matrix)
                if (view.hostActivity.horizFlipped)
                    // Negative x scale about the horizontal midpoint mirrors the image left to
                    // right in place.
                    matrix.postScale(-1f, 1f, previewSizeAfterScale.width / 2f, 0f)
                if (view.hostActivity.vertFlipped)
                    matrix.postScale(1f, -1f, 0f, previewSizeAfterScale.height / 2f)
                view.hostActivity.tvCamPreview!!.setTransform(matrix)
            }

            // The layout params set above take effect only after a new layout pass.
            view.textureView?.requestLayout()
        }
    }
}
