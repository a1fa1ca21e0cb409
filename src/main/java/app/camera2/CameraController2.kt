/*
 * Runs a Camera2 preview for the host activity: it opens the chosen camera on its own handler
 * thread, then changes zoom, exposure, tap-to-focus and white balance by editing one shared
 * CaptureRequest.Builder and sending it again as the repeating request. Each setter writes into
 * requestBuilder and then calls updatePreviewRequest, which does nothing until cameraDevice is
 * set. Crop and focus geometry use sensor active-array coordinates, which updateActiveArraySize
 * reads once and caches. setZoom stores crop offsets that computeMeteringRect reuses, so
 * tap-to-focus follows the zoomed view. closeCamera closes the session before the device.
 */
package app.camera2

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import android.view.TextureView
import android.widget.RadioGroup
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.roundToInt

import com.caldedor.camflip.MainActivity

class CameraController2(val ma: MainActivity) {
    @JvmField
    val hostActivity: MainActivity = ma

    var maxZoom = 1.0f
    /**
     * A width below 1 means the size is not loaded yet; updateActiveArraySize reads it only in
     * that state and keeps it afterwards.
     */
    @JvmField
    var activeArraySize = Rect(0, 0, 0, 0)

    @JvmField
    var radioGroup: RadioGroup? = null
    var textureView: TextureView? = null
    @JvmField
    var requestBuilder: CaptureRequest.Builder? = null
    var previewSize: Size? = null
    var cameraDevice: CameraDevice? = null
    /**
     * openCamera indexes this with cameraIndex; both entries start as "-1".
     */
    val cameraIds = arrayOf("-1", "-1")

    val cameraThread: HandlerThread = HandlerThread("CameraThread")
    @JvmField
    val cameraHandler: Handler

    init {
        // The thread has to be started before its looper is read for the handler below.
        cameraThread.start()
        cameraHandler = Handler(cameraThread.looper)
    }

    var cameraManager: CameraManager? = null
    @JvmField
    var captureSession: CameraCaptureSession? = null

    var pendingExposure = 0
    var minExposureCompensation = 0

    var cameraIndex = 0
    @JvmField
    var focusPoint = PointF(0f, 0f)
    var maxExposureCompensation = 0
    var zoomLevel = 0.0f // 0.0 = no zoom
    var focusAreaCount = 0
    /**
     * Side of the focus square in view pixels; computeMeteringRect scales it into sensor pixels.
     */
    var meteringSize = 10
    @JvmField
    var exposureCompensation = 0
    @JvmField
    var whiteBalanceMode = CameraMetadata.CONTROL_AWB_MODE_AUTO

    /**
     * Total sensor pixels that setZoom trims from the array width (and height for Y), with half
     * taken from each side.
     */
    var cropOffsetX = 0
    var cropOffsetY = 0
    @JvmField
    var needsRestore = false
    // White balance mode to restore (with needsRestore as the restore flag)
    @JvmField
    var pendingWhiteBalance = CameraMetadata.CONTROL_AWB_MODE_AUTO
    var pendingZoom = 0.0f
    var pendingFocusPoint = PointF(0f, 0f)

    @JvmField
    var afTriggered = false

    val availabilityCallback: CameraManager.AvailabilityCallback = CameraAvailabilityCallback(this)

    val stateCallback = CameraSessionCallback(this)

    val captureCallback: CameraCaptureSession.CaptureCallback = AutoFocusCallback(this, 0)
    @JvmField
    val focusCallback: CameraCaptureSession.CaptureCallback = AutoFocusCallback(this, 1)

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("MissingPermission", "WrongConstant")
    fun openCamera(radioGroup: RadioGroup, width: Int, height: Int) {
        this.radioGroup = radioGroup
        val manager = hostActivity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            val stateCallback = CameraOpenCallback(this, manager, height, width)
            manager.openCamera(cameraIds[cameraIndex], stateCallback, cameraHandler) // stateCallback runs in cameraThread
        } catch (e: Exception) {
            Handler(Looper.getMainLooper()).post(ErrorDialogTask(e, this, 1))
        }
    }

    fun closeCamera() {
        // The session, if one was made, is closed before the device. The finally blocks null both
        // fields even if closing throws.
        if (Build.VERSION.SDK_INT >= 21 && (captureSession != null || cameraDevice != null)) {
            try {
                try {
                    captureSession?.stopRepeating()
                    captureSession?.close()
                } catch (e: Exception) {
                }
            } finally {
                captureSession = null
                try {
                    cameraDevice?.close()
                } catch (e: Exception) {
                } finally {
                    cameraDevice = null
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun resetAutoControls() {
        if (Build.VERSION.SDK_INT < 21) return

        updateActiveArraySize()

        // Zoom
        if (zoomLevel > 0f) {
            zoomLevel = 0f
            val rect = Rect(0, 0, activeArraySize.width(), activeArraySize.height())
            requestBuilder?.set(CaptureRequest.SCALER_CROP_REGION, rect)
        }
        // The offsets are cleared even without zoom, so later metering rectangles use the whole
        // array.
        cropOffsetX = 0
        cropOffsetY = 0

        // Exposure
        exposureCompensation = 0
        requestBuilder?.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0)

        // Auto Focus
        if (focusAreaCount > 0) {
            val focusAreas = arrayOf(MeteringRectangle(activeArraySize, MeteringRectangle.METERING_WEIGHT_MAX))
            requestBuilder?.set(CaptureRequest.CONTROL_AF_REGIONS, focusAreas)
            requestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        }

        // White balance
        whiteBalanceMode = CaptureRequest.CONTROL_AWB_MODE_AUTO
        requestBuilder?.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalanceMode)

        updatePreviewRequest()
    }

    fun setExposureCompensation(compensation: Int) {
        // The value is stored even below API 21, where no request is sent.
        exposureCompensation = compensation
        if (Build.VERSION.SDK_INT >= 21) {
            requestBuilder?.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation)
            updatePreviewRequest()
        }
    }

    /**
     * Stops the repeating request and starts a one-off auto-focus scan on a small region around
     * the tap. AF mode AUTO with trigger START is tagged and flagged in afTriggered, then
     * resubmitted as the repeating request. Any exception is dropped.
     */
    fun focusAtPoint(x: Float, y: Float) {
        focusPoint = PointF(x, y)
        if (Build.VERSION.SDK_INT < 21) return

        try {
            val afRegion = MeteringRectangle(computeMeteringRect(x, y), MeteringRectangle.METERING_WEIGHT_MAX)
            captureSession?.stopRepeating()
            requestBuilder?.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
            requestBuilder?.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(afRegion))
            requestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
            requestBuilder?.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
            requestBuilder?.setTag("FOCUS_TAG")
            afTriggered = true
            updatePreviewRequest()
        } catch (e: Exception) {
        }
    }

    /**
     * Example: a 1000x2000 view, a 4000x3000 array, no zoom, meteringSize 10 and a tap at (250,
     * 500) give fx 0.75, fy 0.25 and a size of 40. x2 = 2250-20 = 2230 and y2 = 1000-20 = 980, so
     * the result is Rect(980, 2230, 1020, 2270).
     */
    fun computeMeteringRect(x: Float, y: Float): Rect { // Returns a rectangle centered at x,y
        updateActiveArraySize()
        val croppedActiveArray = Rect(cropOffsetX/2, cropOffsetY/2, activeArraySize.width() - cropOffsetX/2, activeArraySize.height() - cropOffsetY/2)
        // The view's horizontal axis maps to the sensor's vertical axis and vice versa
        val fx = (textureView!!.width-x)/textureView!!.width
        val fy = y/textureView!!.height
        // The square is scaled by cropped width over view width, so zooming in makes the sensor
        // square smaller.
        val focusAreaSize = meteringSize * croppedActiveArray.width() / (textureView!!.width)
        val x2 = (croppedActiveArray.height()*fx).toInt() + cropOffsetY/2 - focusAreaSize/2 // CENTER the focusArea on a given point
        val y2 = (croppedActiveArray.width()*fy).toInt() + cropOffsetX/2 - focusAreaSize/2
        // The value from the view's x is clamped against the array height and becomes the rect's
        // top. If it would overflow, it is pulled back inside with a one-pixel margin; if
        // negative, it becomes 0.
        val left = if (x2 + focusAreaSize > activeArraySize.height() - 1) activeArraySize.height() - focusAreaSize - 1 else x2
        val top = if (left < 0) 0 else left
        // The value from the view's y is clamped against the array width in the same way and
        // becomes the rect's left.
        val right2 = if (y2 + focusAreaSize > activeArraySize.width() - 1) activeArraySize.width() - focusAreaSize - 1 else y2
        val right = if (right2 < 0) 0 else right2
        return Rect(right, top, right + focusAreaSize, top + focusAreaSize)
    }

    fun setWhiteBalanceMode(mode: Int) {
        if (whiteBalanceMode != mode && Build.VERSION.SDK_INT >= 21) {
            whiteBalanceMode = mode
            requestBuilder?.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalanceMode)
            updatePreviewRequest()
        }
    }

    /**
     * Example: zoom 1.0 gives a factor of 0.5. A 4000x3000 array then gets offsets of 2000 and
     * 1500 and a centered crop of Rect(1000, 750, 3000, 2250).
     */
    fun setZoom(zoom: Float) { // Zoom - from 0.0 (not zoomed) onward
        if (Build.VERSION.SDK_INT < 21) return
        updateActiveArraySize()
        zoomLevel = zoom
        // The +1 makes zoom 0 map to a factor of 1, which means the full array.
        val factor = 1.0f / (zoom + 1)

        cropOffsetX = activeArraySize.width() - (activeArraySize.width() * factor).roundToInt()
        cropOffsetY = activeArraySize.height() - (activeArraySize.height() * factor).roundToInt()

        val croppedRegion = Rect(
                cropOffsetX / 2, // left
                cropOffsetY / 2, // top
                activeArraySize.width() - cropOffsetX / 2, // right
                activeArraySize.height() - cropOffsetY / 2 // bottom
        )

        requestBuilder?.set(CaptureRequest.SCALER_CROP_REGION, croppedRegion)
        updatePreviewRequest()
    }

    fun updatePreviewRequest() {
        val cameraDevice = this.cameraDevice ?: return
        // Builds a snapshot, so later changes to the builder need another call to take effect.
        val request = this.requestBuilder?.build()!!
        try {
            // The old repeating request is stopped and replaced with the new one. captureCallback
            // gets results on cameraHandler, and failures raise an error dialog on the UI thread.
            captureSession?.stopRepeating()
            captureSession?.setRepeatingRequest(request, captureCallback, cameraHandler)
        } catch (e: Exception) {
            ma.runOnUiThread(ErrorDialogTask(this, e))
        }
    }

    /**
     * Same rule as the legacy controller's preview size search: when two or more sizes are at
     * least width x height, only those are searched, otherwise all are. Among them the closest
     * aspect ratio wins, then the smallest area, then the first seen.
     */
    fun getOptimalSize(sizes: Array<Size>, width: Int, height: Int): Size {
        val bigSizes = sizes.filter { it.width >= width && it.height >= height }
        // Example: with sizes 1920x1080, 1280x720 and 640x480, and a request of 1280 wide by 720
        // high, the two large sizes are the only candidates. Both match the aspect 0.5625 exactly,
        // so 1280x720 wins by area.
        val candidates = if (bigSizes.size < 2) sizes.toList() else bigSizes
        val requestAspect = height.toDouble() / width.toDouble()
        // Aspect is height over width here. An empty array makes minOf throw
        // NoSuchElementException.
        val bestAspectDiff = candidates.minOf { abs(it.height.toDouble() / it.width.toDouble() - requestAspect) }
        return candidates.filter { abs(it.height.toDouble() / it.width.toDouble() - requestAspect) == bestAspectDiff }
            .minBy { it.width * it.height }
    }

	/**
	 * Needs both cameraManager and cameraDevice set. Otherwise the !! throws, the catch drops the
	 * error, and the size stays zero, so a later call tries again.
	 */
	fun updateActiveArraySize() {
		try {
            if (activeArraySize.width() < 1) {
                val cameraCharacteristics = cameraManager!!.getCameraCharacteristics(cameraDevice!!.id)
                activeArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!! // Only needed if its width is < 1
                // When distortion correction is supported and OFF, the pre-correction array is
                // used, so crops and regions are computed in that coordinate system.
                if (Build.VERSION.SDK_INT >= 28 && requestBuilder!!.get(CaptureRequest.DISTORTION_CORRECTION_MODE) != null &&
                    requestBuilder!!.get(CaptureRequest.DISTORTION_CORRECTION_MODE)?.toInt() ==
                        CaptureRequest.DISTORTION_CORRECTION_MODE_OFF) {
                    // With distortion correction off, use the pre-correction array
                    activeArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE)!!
                }
            }
        } catch (e: Exception) {}
    }
}
