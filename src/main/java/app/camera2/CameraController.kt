package app.camera2

import android.graphics.PointF
import android.graphics.Rect
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.widget.RadioGroup
import com.caldedor.camflip.MainActivity
import app.camera.TaskRunnable

/**
 * Controls camera hardware via legacy Camera API (android.hardware.Camera).
 */
class CameraController(ma: MainActivity) {
    val activity: MainActivity = ma
    /**
     * activity and mainActivity hold the same instance.
     */
    @JvmField
    val mainActivity: MainActivity = ma

    // Preview texture view
    var previewView: TextureView? = null

    // Camera instance
    var camera: Camera? = null

    // Index of the camera to use
    var cameraIndex = 0

    // Camera IDs
    val cameraIds = arrayOf(-1, -1)

    // White balance: current mode index
    @JvmField
    var whiteBalanceIndex = 0

    // Supported white balance modes (cached)
    @JvmField
    var whiteBalanceModes: List<String> = ArrayList()

    // Camera parameters
    @JvmField
    var parameters: Camera.Parameters? = null

    // Best fit preview size
    lateinit var previewSize: Camera.Size

    // Side length of the focus area, in camera area units
    var focusAreaSize = 20

    // Supported min / max exposure compensation
    var minExposure = 0
    var maxExposure = 0

    // Supported maximum zoom level
    var maxZoom = 0f
    /**
     * This is the zoom index passed to setZoom. setupCamera resets it to 0.
     */
    @JvmField
    var zoom = 1f

    // Supported maximum focus areas count
    var maxFocusAreas = 0
    var focusPoint = PointF(0f, 0f)
    // State to restore once the preview starts
    @JvmField
    var needsRestore = false
    /**
     * PreviewLayoutTask reads these only while needsRestore is true.
     */
    var pendingZoom = 0f
    var pendingExposure = 0
    @JvmField
    var pendingWhiteBalance = 0
    var pendingFocusPoint = PointF(0f, 0f)

    // Auto-focus callback
    val autoFocusListener = AutoFocusListener(this)

    /**
     * Exposure compensation.
     */
    val exposureCompensation: Int
        get() {
            // This reads the cached parameters object and returns 0 before setupCamera has run.
            parameters?.let { return it.exposureCompensation }
            return 0
        }

    /**
     * Sets up camera.
     *
     * @param group White balance radio group.
     * @param requestHeight Height of preview view.
     * @param requestWidth Width of preview view.
     */
    fun setupCamera(group: RadioGroup, requestHeight: Int, requestWidth: Int) {
        // Open camera
        try {
            // If opening fails, camera is left null and the failure is rethrown wrapped in
            // Exception.
            camera = Camera.open(cameraIds[cameraIndex])
            camera!!.setErrorCallback(CameraErrorListener(this))
        } catch (e: Exception) {
            camera = null
            throw Exception(e)
        }

        // Access camera parameters
        val cam = camera!!
        val p = cam.parameters
        parameters = p

        // List of all supported preview sizes
        val previewSizes: List<Camera.Size> = p.supportedPreviewSizes

        // Filter preview sizes according:
        // Prefer > or = then requested ones rather than <
        val bigSizes: MutableList<Camera.Size> = java.util.ArrayList()
        val smallSizes: MutableList<Camera.Size> = java.util.ArrayList()
        for (s in previewSizes) {
            if (s.height >= requestHeight && s.width >= requestWidth) {
                bigSizes.add(s)
            } else smallSizes.add(s)
        }
        // With fewer than two sizes at or above the request, the search runs over all sizes
        // instead.
        if (bigSizes.size < 2) {
            // Fewer than two large sizes: treat them all as small
            for (s in bigSizes) smallSizes.add(s)
            bigSizes.clear()
        }

        // Compute optimal size aspect and capacity
        var bestSize = previewSizes[0]
        // For example, a 1080x1920 request gives 0.5625. A 1280x720 size matches it exactly and
        // beats 1440x1080 at 0.75.
        val requestAspect = requestHeight.toDouble() / requestWidth.toDouble()
        var bestAspectDiff = 9999999.0
        var bestArea = 0
        if (!bigSizes.isEmpty()) {
            // Find best setting in large sizes (bigger or equal requested ones)
            // Find minimum aspect delta
            for (s in bigSizes) {
                var aspectDiff = s.height.toDouble() / s.width.toDouble()
                aspectDiff = Math.abs(aspectDiff - requestAspect)
                if (aspectDiff < bestAspectDiff) {
                    bestAspectDiff = aspectDiff
                }
            }
            // Find the smallest size among the minimum aspect deltas
            for (s in bigSizes) {
                var aspectDiff = s.height.toDouble() / s.width.toDouble()
                aspectDiff = Math.abs(aspectDiff - requestAspect)
                // Equality is exact because both passes compute the same expression. Among ties
                // the smallest area wins, and the first size seen with that area is kept.
                if (aspectDiff == bestAspectDiff) {
                    val area = s.height * s.width
                    if (bestArea == 0 || area < bestArea) {
                        bestSize = s
                        bestArea = area
                    }
                }
            }
        } else if (!smallSizes.isEmpty()) {
            // Find best setting in small sizes (littler then requested ones)
            // Find minimum aspect delta
            for (s in smallSizes) {
                var aspectDiff = s.height.toDouble() / s.width.toDouble()
                aspectDiff = Math.abs(aspectDiff - requestAspect)
                if (aspectDiff < bestAspectDiff) {
                    bestAspectDiff = aspectDiff
                }
            }
            // Find the smallest size among the minimum aspect deltas
            for (s in smallSizes) {
                var aspectDiff = s.height.toDouble() / s.width.toDouble()
                aspectDiff = Math.abs(aspectDiff - requestAspect)
                if (aspectDiff == bestAspectDiff) {
                    val area = s.height * s.width
                    if (bestArea == 0 || area < bestArea) {
                        bestSize = s
                        bestArea = area
                    }
                }
            }
        }
        previewSize = bestSize

        // Focus area size
        focusAreaSize = previewSize.height / 64

        // Set preview size
        parameters?.setPreviewSize(bestSize.width, bestSize.height)

        // Exposure compensation
        minExposure = p.minExposureCompensation
        maxExposure = p.maxExposureCompensation
        // Exposure and zoom are reset to 0 on every setup.
        parameters?.setExposureCompensation(0)

        // Zoom
        maxZoom = p.maxZoom.toFloat()
        parameters?.setZoom(0)
        zoom = 0f

        // Focus
        maxFocusAreas = p.maxNumFocusAreas
        focusPoint = PointF(0f, 0f)

        // Remove white balance options
        group.removeAllViews()

        // Set white balance options
        whiteBalanceIndex = 0
        // With no supported modes, a single "" entry keeps whiteBalanceModes[0] present, and code
        // 0 is posted.
        if (parameters!!.supportedWhiteBalance != null && parameters!!.supportedWhiteBalance.size > 0) {
            // Set current white balance
            whiteBalanceModes = parameters?.supportedWhiteBalance!!
            parameters?.setWhiteBalance(whiteBalanceModes[0])

            // Populate UI options from main thread
            Handler(Looper.getMainLooper()).post(TaskRunnable(this, 3, group))
        } else {
            // Use a single empty white balance entry
            whiteBalanceModes = arrayListOf("")

            // Notify the UI from main thread
            Handler(Looper.getMainLooper()).post(CameraMessageTask(this, 0))
        }

        // Apply parameters
        // Nothing set above reaches the camera before this call. The posted layout task then
        // starts the preview.
        camera!!.setParameters(parameters)

        // Layout preview view at appropriate size
        Handler(Looper.getMainLooper()).post(PreviewLayoutTask(requestHeight, this, requestWidth))
    }

    /**
     * Stops associated camera service and releases all camera resources.
     */
    fun releaseCamera() {
        // Release camera
        if (camera != null) {
            // The camera is locked, stopped and released in that order. camera is cleared even on
            // failure, and the failure is rethrown wrapped.
            try {
                // Take the camera lock
                camera?.lock()
                // Stop drawing preview frames
                camera?.stopPreview()
                // Close camera device connection
                camera?.release()
            } catch (e: Exception) {
                throw Exception(e)
            } finally {
                // Clear camera reference
                camera = null
            }
        }
    }

    /**
     * Change the exposure compensation (metering).
     *
     * @param value Exposure compensation value.
     */
    fun setExposureCompensation(value: Int) {
        // Set exposure compensation
        parameters = camera?.parameters
        // Parameters are re-read from the camera so this write does not push a stale copy. Without
        // a camera, parameters becomes null.
        parameters?.setExposureCompensation(value)
        camera?.parameters = parameters
    }

    /**
     * Invokes focus at the requested coordinates.
     *
     * @param fX X coordinate in the preview view.
     * @param fY Y coordinate in the preview view.
     */
    fun focusAt(fX: Float, fY: Float) {
        // Set focus point
        focusPoint = PointF(fX, fY)

        // Map view coordinates onto [-1000, 1000] camera coordinates (rotated 90 degrees)
        val ratioX = fX / previewView!!.width
        // View x maps to the camera's top axis inverted, and view y maps to left. On a 1080x1920
        // view, a touch at (540, 480) with size 16 gives top -8 and left -508.
        val frameY = (fY / previewView!!.height * 2000f - 1000f).toInt()
        val size = focusAreaSize
        val halfArea: Int = size / 2
        var top = 0 - (ratioX * 2000f - 1000f).toInt() - halfArea
        var left = frameY - halfArea

        // Keep the focus area inside the valid range
        if (top + size > 1000) top = 1000 - size
        if (top < -1000) top = -1000
        if (left + size > 1000) left = 1000 - size
        if (left < -1000) left = -1000
        val area = Rect(left, top, left + focusAreaSize, focusAreaSize + top)

        // Set new focus area
        val areas = listOf(Camera.Area(area, 1000))
        parameters?.setFocusAreas(areas)

        // Start auto-focusing
        // With flash off
        parameters?.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)
        // Flash is forced off before focusing. If applying parameters or autoFocus throws, the
        // error is ignored and no focus callback follows.
        parameters?.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
        camera?.let {
            try {
                it.parameters = parameters
                camera?.autoFocus(autoFocusListener)
            } catch (e: Exception){}
        }
    }

    /**
     * Change the white balance mode.
     *
     * @param index Index of white balance mode.
     */
    fun setWhiteBalanceIndex(index: Int) {
        // An index outside whiteBalanceModes throws here. The index is stored before the camera is
        // touched, and the camera is written only when the mode differs from the cached one.
        val wb = whiteBalanceModes[index]
        whiteBalanceIndex = index
        if (parameters?.whiteBalance != wb) {
            parameters = camera!!.parameters
            parameters?.setWhiteBalance(wb)
            camera?.setParameters(parameters)
        }
    }

    /**
     * Change the preview zoom.
     *
     * @param level Zoom level.
     */
    fun setZoom(level: Float) {
        // Set zoom
        zoom = level
        // The camera takes an integer index from 0 to maxZoom, so fractions are truncated and 2.7
        // becomes 2.
        parameters?.setZoom(level.toInt())
        camera?.setParameters(parameters)
    }
}
