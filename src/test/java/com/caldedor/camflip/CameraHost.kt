/*
 * The host's part for the tests and the start example: stand-ins for the camera device, its capture
 * pipeline and the MediaStore provider (custom Robolectric shadows and a test provider), and the
 * steps a device and a display take (cameras, permission, sensor, SurfaceTexture, loopers).
 */
package com.caldedor.camflip

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.camera2.CameraController2
import app.camera2.OrientationTracker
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import java.io.File
import java.time.Duration

/**
 * Test-side stand-in for the camera device (a custom shadow of Robolectric's CameraDeviceImpl):
 * its preview template holds a real device's defaults (auto white balance, exposure 0), and a
 * session created without a handler answers on the calling thread's looper, as on a device.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class CameraDeviceStandIn : ShadowCameraDeviceImpl() {
    /**
     * Every template type, preview or not, comes back from Robolectric's builder with white
     * balance on auto and exposure compensation 0 already set, so code that reads these keys
     * before setting them finds values.
     */
    @Implementation
    override fun createCaptureRequest(templateType: Int): CaptureRequest.Builder =
        super.createCaptureRequest(templateType).apply {
            set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
            set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0)
        }

    /**
     * Only a null handler is replaced; Looper.myLooper()!! then requires the caller to be on a
     * thread with a looper, or it throws.
     */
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
    /**
     * Robolectric injects the session object this shadow belongs to; it is handed back as the
     * callback's session.
     */
    @RealObject
    private lateinit var session: CameraCaptureSession

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // Kept on every call, the latest winning, in the companion, so tests can read the crop
        // region and other keys without an instance.
        repeating = request
        // Only a request carrying an AF start trigger and a callback gets an answer; plain preview
        // requests pass straight through.
        if (callback != null && request.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            // The answer holds only the AF state, read from focusState at call time. It is posted
            // rather than called, so it arrives when a looper is idled, after setRepeatingRequest
            // has returned.
            val result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.CONTROL_AF_STATE, focusState).build()
            (handler ?: Handler(Looper.myLooper()!!)).post { callback.onCaptureCompleted(session, request, result) }
        }
        // Robolectric's own handling still runs and supplies the returned sequence id.
        return super.setRepeatingRequest(request, callback, handler)
    }

    companion object {
        /**
         * The last repeating request sent by any session, or null before the first.
         */
        @JvmStatic var repeating: CaptureRequest? = null
        /**
         * Defaults to focused and locked, so an AF trigger succeeds unless a test stores another
         * state first.
         */
        @JvmStatic var focusState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
    }
}

/**
 * Test-side stand-in for the device's MediaStore provider: keeps each inserted row and stores the
 * item's bytes in a temporary file.
 */
class MediaStoreStandIn : ContentProvider() {
    /**
     * Copies of the rows' values in insert order; row n has id n.
     */
    val inserted = ArrayList<ContentValues>()
    /**
     * Maps each returned item URI to its temporary file.
     */
    val files = HashMap<Uri, File>()

    /**
     * Returning true reports the provider as loaded.
     */
    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        inserted.add(ContentValues(values))
        // The id is the row count after adding, so the first insert returns uri/1 and the second
        // uri/2, each with a new temporary file.
        return ContentUris.withAppendedId(uri, inserted.size.toLong()).also { files[it] = File.createTempFile("media", ".jpg") }
    }

    /**
     * Only URIs returned by insert have a file; any other URI throws NullPointerException at the
     * !!. parseMode turns a mode string such as "w" or "rw" into open flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[uri]!!, ParcelFileDescriptor.parseMode(mode))

    /**
     * Queries find nothing, updates and deletes change no rows, and no item reports a MIME type.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}

/** Plays the host's part: cameras, permission, the display's SurfaceTexture, loopers. */
object CameraHost {
    /**
     * Called before start(), as CameraRulesTest does, so the cameras, the CAMERA permission and an
     * accelerometer exist when MainActivity is created.
     */
    fun addCameras() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Id 0 faces back and id 1 front; both get the same characteristics from addCamera.
        addCamera(manager, "0", CameraCharacteristics.LENS_FACING_BACK)
        addCamera(manager, "1", CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // the app keeps one tracker for the process; each test is a new process start
        OrientationTracker.instance = null
    }

    /** Turns the device: an accelerometer reading through the sensor manager. */
    fun tilt(x: Float, y: Float) {
        // Values are x, y and z, with z always 0; in CameraRulesTest (0, 9) reads as orientation 0
        // and (-8, 2) as 90. The event goes to the listeners registered with the sensor manager.
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(x, y, 0f)).build())
    }

    /** A touch event with one pointer per point, pointer ids 0, 1, ... */
    fun touch(view: View, action: Int, vararg points: Pair<Float, Float>) {
        // Pointer id i is the point's index, so ids and indices match within each event.
        val properties = points.indices.map { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = points.map { MotionEvent.PointerCoords().apply { x = it.first; y = it.second } }
        // Down time and event time are both now, so the event carries no duration.
        val now = SystemClock.uptimeMillis()
        // For pointer actions the action must already hold the pointer index, see secondPointer;
        // meta state, buttons, device, edge flags, source and flags are 0 and precision is 1.
        // dispatchTouchEvent runs the view's own dispatch, so its OnTouchListener sees the event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.size, properties.toTypedArray(),
            coords.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /**
     * Puts pointer index 1 into the action: ACTION_POINTER_DOWN (5) with 1 shifted left by 8 gives
     * 261, which getActionMasked reads as 5 and getActionIndex as 1.
     */
    fun secondPointer(action: Int) = action or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

    /**
     * Both cameras offer 1920x1080, 1280x720 and 640x480. The 4000x3000 active array is the space
     * CameraRulesTest's metering and crop rectangles are in, and 8 is the maximum digital zoom
     * behind its zoom limit. CONTROL_MAX_REGIONS_AF 1 reports that one focus region may be set.
     */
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

    /** Builds MainActivity, lays it out, hands the preview its SurfaceTexture and runs the camera start for [millis]. */
    fun start(millis: Long = 1200): ActivityController<MainActivity> {
        // setup() takes the activity through create, start and resume and makes it visible; idle()
        // then runs what those steps posted.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val preview = controller.get().tvCamPreview!!
        // A SurfaceTexture from texture name 0 is set on the preview. The listener is then called
        // by hand with the preview's laid-out size, the call the platform makes once a texture is
        // ready.
        val texture = SurfaceTexture(0)
        preview.setSurfaceTexture(texture)
        controller.get().surfaceListener.onSurfaceTextureAvailable(texture, preview.width, preview.height)
        // Moves the clock on, by 1200 ms by default, so the posted and delayed work of the camera
        // start can run.
        idle(millis)
        return controller
    }

    /** Runs what is due on the main and camera threads, moving the clock on by [millis]. */
    fun idle(millis: Long = 0) {
        // Each round runs the main looper, every live HandlerThread looper, then main again for
        // what those posted back, and only then moves the main clock by at most 50 ms. Example:
        // 120 ms runs rounds of 50, 50 and 20, while 0 runs one round without moving the clock.
        // Small steps let delayed work and the replies it causes on other threads alternate.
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
        // A last pass runs work posted during the final clock step.
        cameraThreads().forEach { shadowOf(it).idle() }
        main.idle()
    }

    /**
     * HandlerThreads are found by scanning all live threads, so threads the test holds no
     * reference to are covered too; dead ones are skipped.
     */
    private fun cameraThreads() = Thread.getAllStackTraces().keys
        .filterIsInstance<android.os.HandlerThread>().filter { it.isAlive && it.looper != null }.map { it.looper }

    /** One line for each visible view: class, id, bounds on screen, text. */
    fun describeScreen(root: View): List<String> {
        val lines = ArrayList<String>()
        fun walk(view: View) {
            // An invisible or fully transparent view is left out together with its whole subtree.
            if (view.visibility != View.VISIBLE || view.alpha == 0f) return
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            // No id prints as -, and an id without a resource entry name prints as its number.
            val id = if (view.id == View.NO_ID) "-" else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.id.toString())
            // Newlines in the text become \n so each view stays on one line; views without text
            // add nothing.
            val text = (view as? TextView)?.text?.let { " \"" + it.toString().replace("\n", "\\n") + "\"" } ?: ""
            // Example: a visible 352x470 TextureView with id tvCamPreview at 0,0 gives TextureView
            // #tvCamPreview [0,0 352x470].
            lines.add("${view.javaClass.simpleName} #$id [${at[0]},${at[1]} ${view.width}x${view.height}]$text")
            // Children follow their parent in child order, depth first.
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return lines
    }

    /**
     * Registered under MediaStore.AUTHORITY, so resolver calls on MediaStore URIs reach this
     * instance; tests read inserted and files from it.
     */
    fun mediaStore(): MediaStoreStandIn = Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create(MediaStore.AUTHORITY).get()

    /**
     * Casts the controller's delegate; a delegate of another type throws ClassCastException.
     */
    fun camera2(activity: MainActivity) = activity.cameraController!!.delegate as CameraController2
}
