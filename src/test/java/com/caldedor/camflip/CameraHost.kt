package com.caldedor.camflip

import android.Manifest
import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.camera2.CameraController2
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import java.time.Duration

/**
 * Test-side stand-in for the camera device (a custom shadow of Robolectric's CameraDeviceImpl):
 * its preview template holds a real device's defaults (auto white balance, exposure 0), and a
 * session created without a handler answers on the calling thread's looper, as on a device.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class CameraDeviceStandIn : ShadowCameraDeviceImpl() {
    @Implementation
    override fun createCaptureRequest(templateType: Int): CaptureRequest.Builder =
        super.createCaptureRequest(templateType).apply {
            set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
            set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0)
        }

    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) =
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
}

/**
 * Test-side stand-in for the device's capture pipeline: keeps the repeating request, and answers
 * an autofocus trigger with one result whose AF state is [focusState].
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class CaptureSessionStandIn : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSession

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        repeating = request
        if (callback != null && request.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            val result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.CONTROL_AF_STATE, focusState).build()
            (handler ?: Handler(Looper.myLooper()!!)).post { callback.onCaptureCompleted(session, request, result) }
        }
        return super.setRepeatingRequest(request, callback, handler)
    }

    companion object {
        @JvmStatic var repeating: CaptureRequest? = null
        @JvmStatic var focusState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
    }
}

/** Plays the host's part: cameras, permission, the display's SurfaceTexture, loopers. */
object CameraHost {
    fun addCameras() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        addCamera(manager, "0", CameraCharacteristics.LENS_FACING_BACK)
        addCamera(manager, "1", CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    private fun addCamera(manager: CameraManager, id: String, facing: Int) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(chars)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(Size(1920, 1080)).addOutputSize(Size(1280, 720)).addOutputSize(Size(640, 480)).build())
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(
            CaptureRequest.CONTROL_AWB_MODE_AUTO, CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT))
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        shadowOf(manager).addCamera(id, chars)
    }

    /** Builds MainActivity, lays it out, hands the preview its SurfaceTexture and runs the camera start. */
    fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val preview = controller.get().tvCamPreview!!
        val texture = SurfaceTexture(0)
        preview.setSurfaceTexture(texture)
        controller.get().surfaceListener.onSurfaceTextureAvailable(texture, preview.width, preview.height)
        idle(1200)
        return controller
    }

    /** Runs what is due on the main and camera threads, moving the clock on by [millis]. */
    fun idle(millis: Long = 0) {
        val main = shadowOf(Looper.getMainLooper())
        var left = millis
        do {
            main.idle()
            cameraThreads().forEach { shadowOf(it).idle() }
            main.idle()
            val step = minOf(left, 50)
            if (step > 0) main.idleFor(Duration.ofMillis(step))
            left -= step
        } while (left > 0)
        cameraThreads().forEach { shadowOf(it).idle() }
        main.idle()
    }

    private fun cameraThreads() = Thread.getAllStackTraces().keys
        .filterIsInstance<android.os.HandlerThread>().filter { it.isAlive && it.looper != null }.map { it.looper }

    /** One line for each visible view: class, id, bounds on screen, text. */
    fun describeScreen(root: View): List<String> {
        val lines = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE || view.alpha == 0f) return
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            val id = if (view.id == View.NO_ID) "-" else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.id.toString())
            val text = (view as? TextView)?.text?.let { " \"" + it.toString().replace("\n", "\\n") + "\"" } ?: ""
            lines.add("${view.javaClass.simpleName} #$id [${at[0]},${at[1]} ${view.width}x${view.height}]$text")
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return lines
    }

    fun camera2(activity: MainActivity) = activity.cameraController!!.delegate as CameraController2
}
