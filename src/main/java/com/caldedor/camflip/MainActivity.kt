/*
 * Hosts a live camera preview that can be mirrored on either axis and shown in color or one of
 * three monochrome modes, plus an image mode that shows a picked picture instead of the feed.
 * Lifecycle callbacks create a CameraController and start it once the preview surface and the
 * camera permission are both available. Before each stop, zoom, exposure, white balance and focus
 * are copied into pending fields of the active controller for the next start. Clicks, touches and
 * seek bars reach the activity through listener objects that take this activity and an integer
 * code, and those objects call back into its public fields and methods. Bitmap saving is posted to
 * a private background HandlerThread, while decoded images and UI work are posted to the main
 * looper.
 */
package com.caldedor.camflip

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.ExifInterface
import android.media.MediaActionSound
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.view.Display
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.renderscript.Allocation
import androidx.renderscript.Element
import androidx.renderscript.RenderScript
import androidx.renderscript.ScriptIntrinsicBlur
import app.camera2.ActivityTouchListener
import app.camera2.CameraModeListener
import app.camera2.CameraController2
import app.camera2.DelayedRunnable
import app.camera2.DialogDismissListener
import app.camera2.MainClickListener
import camera.MonoFilter
import camera.NotanFilter
import app.camera2.OrientationAware
import app.camera2.OrientationTracker
import app.camera2.PreviewLayoutListener
import app.camera2.PreviewSurfaceListener
import app.camera2.SeekBarListener
import camera.ThreeValueFilter
import app.camera.CameraController
import app.camera.TaskRunnable
import databinding.ActivityMainBinding
import picker.ImagePickedCallback
import util.ImageHolder
import util.NullChecks
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import kotlin.math.sqrt

class MainActivity : AppCompatActivity(), OrientationAware {

    val messageDelayMs: Long = 500L
    /**
     * Started as soon as the activity object is constructed, so backgroundHandler can be built
     * from its looper on the next line. onDestroy quits it with quitSafely, which still runs
     * messages that are already due, such as a queued save.
     */
    val backgroundThread: HandlerThread = HandlerThread("maBGThread").also { it.start() }
    /**
     * Receives saveBitmap's TaskRunnable jobs, which keeps bitmap saving off the main thread.
     */
    val backgroundHandler: Handler = Handler(backgroundThread.looper)
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    val helperAction = DelayedRunnable(this, 2)
    /**
     * Installed as the TextureView's surfaceTextureListener in initializeUI. tryStartCamera will
     * not start the camera until that view has a SurfaceTexture.
     */
    val surfaceListener = PreviewSurfaceListener(this)
    lateinit var binding: ActivityMainBinding
    var gestureView: View? = null
    /**
     * Computed once in onCreate as the mean of the horizontal and vertical screen DPI, divided by
     * 16 and rounded. For example, 420 and 440 dpi give 430 / 16 = 26.875, which is stored as 27.
     */
    var dpiScale = 0
    var previewHolder: ConstraintLayout? = null
    @JvmField
    var overlayDark: AppCompatImageView? = null
    @JvmField
    var overlayLight: AppCompatImageView? = null
    var previewSurface: Surface? = null
    var takePhotoButton: ImageButton? = null
    var colorModeButton: ImageButton? = null
    @JvmField
    var horizFlipButton: ImageButton? = null
    @JvmField
    var vertFlipButton: ImageButton? = null
    @JvmField
    var switchCameraButton: ImageButton? = null
    var whiteBalanceButton: ImageButton? = null
    var cameraShutter: LinearLayout? = null
    var whiteBalanceForm: ScrollView? = null
    @JvmField
    var whiteBalanceGroup: RadioGroup? = null
    var whiteBalanceVisible = false
    @JvmField
    var wbModeTitle: TextView? = null
    var imageLayout: ConstraintLayout? = null
    @JvmField
    var zoomView: ZoomImageView? = null
    var zoomGestureOverlay: ZoomImageViewGestureOverlay? = null
    var blurSeekBar: SeekBar? = null
    var blurLabel: TextView? = null
    @JvmField
    var blurSeekBarImage: SeekBar? = null
    @JvmField
    var blurLabelImage: TextView? = null
    /**
     * True while a picked image is shown instead of the live preview. In that state onResume skips
     * starting the camera, Back closes the image instead of leaving, and setControlsEnabled keeps
     * the flip, color and photo buttons usable.
     */
    var imageMode = false
    /**
     * Set by startCamera after each permission check. closeImageView reuses it to decide which
     * controls come back enabled.
     */
    var cameraPermissionGranted = true
    var helpLayout: ConstraintLayout? = null
    var helpButton: ImageButton? = null
    var imageHelpLayout: ConstraintLayout? = null
    /**
     * The flip flags are the source of truth for the overlays: onResume and both toggle methods
     * rebuild the overlay matrices from them. The preview TextureView is flipped differently, by
     * composing a mirror onto its current transform.
     */
    var horizFlipped = false
    var vertFlipped = false
    @JvmField
    var deviceOrientation = 0
    @JvmField
    var filterMode = 0
    var previewFilterMode = 0
    @JvmField
    var previewBlur = 0f
    @JvmField
    var imageBlur = 0f
    /**
     * Taken from the preview's transform in initializeUI, which runs right after setContentView
     * and before the first layout pass.
     */
    var baseMatrix: Matrix? = null
    var imageMatrix: Matrix? = null
    @JvmField
    var viewWidth = 0
    @JvmField
    var viewHeight = 0
    val touchPoint = PointF()
    var exposureAtTouch = 0
    var contrastAtTouch = 0
    var previewContrast = 0
    var savedExposure = 0
    var messageView: LinearLayout? = null
    var messageText: TextView? = null
    /**
     * MotionEvent pointer ids are never negative, so -1 marks a slot that holds no pointer.
     */
    var activePointerA = -1
    var activePointerB = -1
    var activityResultLauncher: ActivityResultLauncher<Intent>? = null
    var pinchDistance = 0f
    var lastTapTime: Long = 0

    @JvmField
    var cameraController: CameraController? = null
    @JvmField
    var tvCamPreview: TextureView? = null
    var pinchActive = false
    var longPressFired = false
    var dragActive = false
    var imageUri: Uri? = null

    /**
     * The camera controller is created and its cameras detected before the layout is inflated.
     * Insets are handled before setContentView. initializeUI must run before setupListeners,
     * because setupListeners dereferences fields that initializeUI fills, such as gestureView,
     * with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Initialize Camera Controller
        cameraController = CameraController(this)
        cameraController!!.initCamera()

        //Average screen DPI, divided by 16
        dpiScale =
            ((Resources.getSystem().displayMetrics.xdpi + Resources.getSystem().displayMetrics.ydpi) / 2f / 16).roundToInt()

        //Detect Available Cameras
        cameraController?.detectCameras()

        // Version-specific window setup
        handleInsets()

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize UI elements
        initializeUI()

        // Set up listeners
        setupListeners()
    }

    /**
     * Picks one window adjustment by API level. On Android 9 and later the layout may extend into
     * the short-edge display cutout. On 6.0 through 8.1 it only re-requests insets, and only when
     * the decor view already has root insets. Earlier versions get no change.
     */
    private fun handleInsets() {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && window != null && window.decorView != null
                    && window.decorView.rootWindowInsets != null -> {
                window.decorView.requestApplyInsets()
            }
        }
    }

    /**
     * Binds view fields from the generated binding and sets their starting state. The shutter
     * layer starts fully transparent, the image layout gone, both help panels invisible, and the
     * white balance panel is marked hidden. The zoom view gets a back reference to this activity,
     * and the gesture overlay gets the zoom view.
     */
    private fun initializeUI() {
        tvCamPreview = binding.tvCamPreview
        gestureView = binding.tvCamGestureView
        previewHolder = binding.tvCamPreviewHolder
        overlayDark = binding.tvCamPreviewOverlayDk
        overlayLight = binding.tvCamPreviewOverlayLt
        tvCamPreview!!.surfaceTextureListener = surfaceListener
        cameraShutter = binding.cameraShutter
        cameraShutter!!.alpha = 0f
        whiteBalanceForm = binding.whiteBalanceForm
        imageLayout = binding.loadImageBG
        imageLayout!!.visibility = View.GONE
        zoomView = binding.loadImageView
        zoomView!!.setMainActivity(this)
        zoomGestureOverlay = binding.loadImageViewGestureOverlay
        zoomGestureOverlay!!.zoomImageView = zoomView
        whiteBalanceVisible = false
        baseMatrix = tvCamPreview!!.getTransform(null)
        whiteBalanceGroup = binding.rgWhiteBalance
        whiteBalanceGroup!!.setOnCheckedChangeListener(CameraModeListener(this))
        helpLayout = binding.vwHelp
        helpLayout!!.visibility = View.INVISIBLE
        imageHelpLayout = binding.vwHelp2
        imageHelpLayout!!.visibility = View.INVISIBLE
        wbModeTitle = binding.wbModeTitle
        blurLabel = binding.lbBlurTitle
        blurLabelImage = binding.lbBlurTitleImage
    }

    /**
     * Each button gets its own integer code inside a MainClickListener, ActivityTouchListener or
     * SeekBarListener, so the code passed here, not the button, selects the action. The camera
     * switch button starts disabled. The picker launcher is registered here during onCreate,
     * because registerForActivityResult may not be called once the activity has started.
     */
    private fun setupListeners() {
        gestureView!!.setOnTouchListener(ActivityTouchListener(0, this))
        val availableViewPort = findViewById<ConstraintLayout>(R.id.availViewPort)
        availableViewPort.viewTreeObserver.addOnGlobalLayoutListener(PreviewLayoutListener(availableViewPort, this))
        horizFlipButton = findViewById(R.id.bnHorizFlip)
        horizFlipButton?.setOnClickListener(MainClickListener(this, 5))
        vertFlipButton = findViewById(R.id.bnVertFlip)
        vertFlipButton?.setOnClickListener(MainClickListener(this, 6))
        switchCameraButton = findViewById(R.id.bnSwitchCamera)
        switchCameraButton?.isEnabled = false
        switchCameraButton?.setOnClickListener(MainClickListener(this, 7))
        colorModeButton = findViewById(R.id.bnColorMono)
        colorModeButton?.setOnClickListener(MainClickListener(this, 8))
        takePhotoButton = findViewById(R.id.bnTakePhoto)
        takePhotoButton?.setOnTouchListener(ActivityTouchListener(1, this))
        whiteBalanceButton = findViewById(R.id.bnWhiteBalance)
        whiteBalanceButton?.setOnClickListener(MainClickListener(this, 9))
        helpButton = findViewById(R.id.bnHelp)
        helpButton!!.setOnClickListener(MainClickListener(this, 0))
        findViewById<ImageButton>(R.id.bnHelpClose).setOnClickListener(MainClickListener(this, 1))
        findViewById<ImageButton>(R.id.bnHelpClose2).setOnClickListener(MainClickListener(this, 2))
        findViewById<ImageButton>(R.id.bnImageClose).setOnClickListener(MainClickListener(this, 3))
        findViewById<TextView>(R.id.txtVersion)!!.text = "Version: 2.2"
        findViewById<TextView>(R.id.txtVersion2)!!.text = "Version: 2.2"
        messageView = findViewById(R.id.messageView)
        messageText = findViewById(R.id.messageText)
        activityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ImagePickedCallback(this))
        findViewById<ImageButton>(R.id.bnLoadImage).setOnClickListener(MainClickListener(this, 4))
        blurSeekBar = findViewById(R.id.seekBarBlur)
        blurSeekBar!!.setOnSeekBarChangeListener(SeekBarListener(this, 0))
        blurSeekBarImage = findViewById(R.id.seekBarBlurImage)
        blurSeekBarImage!!.setOnSeekBarChangeListener(SeekBarListener(this, 1))
    }

    /**
     * Teardown order: stop the camera, then quit the camera2 controller's own thread when that
     * delegate exists, then release the preview surface and the shutter sound player. The
     * activity's background thread is quit last.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraController?.let {
            it.stopCamera()
            (it.delegate as CameraController2?)?.let { camera2 -> camera2.cameraThread.quitSafely() }
        }
        previewSurface?.release()
        shutterSound.release()
        backgroundThread.quitSafely()
    }

    /**
     * Removes this activity's weak reference from the shared OrientationTracker, creating the
     * tracker first if none exists. The accelerometer listener is unregistered only when no
     * listener remains, which mirrors the registration in onResume. The camera is then released,
     * which also records its settings for the next start.
     */
    override fun onPause() {
        super.onPause()
        // Unregister the orientation listener
        if (OrientationTracker.instance == null) {
            OrientationTracker.instance = OrientationTracker(this)
        }
        val tracker = OrientationTracker.instance!!
        val listenerRef = tracker.listeners.find { it.get() == this }
        if (listenerRef != null) {
            tracker.listeners.remove(listenerRef)
        }
        // Unregister the sensor listener if no longer needed
        if (tracker.listeners.isEmpty()) {
            tracker.sensorManager.unregisterListener(tracker.listener)
        }
        releaseCamera()
    }

    override fun onResume() {
        super.onResume()

        // Reading the transform and writing it straight back re-applies the TextureView's current
        // matrix unchanged.
        val transform = tvCamPreview!!.getTransform(null)
        tvCamPreview!!.setTransform(transform)
        // The overlays get a fresh matrix built only from the flip flags, mirrored about the
        // view's centre. With a 1080-pixel-wide view, a horizontal flip maps x = 0 to x = 1080.
        val matrix = Matrix()
        if (horizFlipped) matrix.postScale(-1f, 1f, tvCamPreview!!.width / 2f, 0f)
        if (vertFlipped) matrix.postScale(1f, -1f, 0f, tvCamPreview!!.height / 2f)
        overlayDark!!.imageMatrix = matrix
        overlayLight!!.imageMatrix = matrix

        // Register for orientation changes in onResume
        if (OrientationTracker.instance == null) {
            OrientationTracker.instance = OrientationTracker(this)
        }
        val tracker = OrientationTracker.instance!!
        // A weak reference lets the tracker hold this activity without keeping it alive. The find
        // check prevents duplicate entries across repeated resumes.
        if (tracker.listeners.find { it.get() == this } == null) {
            tracker.listeners.add(WeakReference(this))
        }
        // Register the sensor listener if not already registered
        if (tracker.listeners.size == 1) {
            // The sensor is registered only when this activity is the tracker's sole listener. So
            // the first listener turns the accelerometer on, and onPause turns it off once the
            // list is empty.
            tracker.sensorManager.registerListener(
                tracker.listener,
                tracker.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }

        // In image mode the camera stays off; closeImageView restarts it.
        if (!imageMode) {
            tryStartCamera()
        }

        // View.post queues the runnable to run on the main thread once the form is attached, after
        // the work already queued there.
        whiteBalanceForm!!.post(DelayedRunnable(this, 1))
    }

    /**
     * Both conditions must hold: there must be a SurfaceTexture to draw into, and the permission
     * must already be granted. Unlike startCamera, this never asks for the permission; it simply
     * does nothing.
     */
    fun tryStartCamera() {
        if (tvCamPreview?.surfaceTexture != null && ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        }
    }

    /**
     * When the camera permission is missing, it is requested under code 100, and the answer
     * arrives in onRequestPermissionsResult. Otherwise the preview is configured at the current
     * viewWidth by viewHeight with the white balance group. Either way the controls are enabled or
     * disabled to match, and any exception is shown in a dialog instead of propagating.
     */
    fun startCamera() {
        try {
            // Check camera permission
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.CAMERA),
                    100
                )
                cameraPermissionGranted = false
            } else {
                // Configure preview using CameraController
                cameraController!!.configurePreview(
                    whiteBalanceGroup!!,
                    tvCamPreview!!,
                    viewWidth,
                    viewHeight
                )
                cameraPermissionGranted = true
            }
            setControlsEnabled(cameraPermissionGranted)

        } catch (e: Exception) {
            // The full stack trace text is used only when the exception has no frames. Otherwise
            // it is replaced by the top frame, for example "Error Ref: Foo.kt line: 42". A message
            // that is null or the literal text "null" is left out of the dialog.
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            var sError = sw.toString()
            if (e.stackTrace.isNotEmpty()) {
                sError = "Error Ref: ${e.stackTrace[0].fileName} line: ${e.stackTrace[0].lineNumber}"
            }
            var message = if (e.message != null && e.message != "null") "Error Starting Camera\r\n\r\n${e.message}\r\n\r\n" else "Error Starting Camera\r\n\r\n"
            message += sError
            val builderAlert = AlertDialog.Builder(this)
            builderAlert.setMessage(message)
            builderAlert.setCancelable(true)
            builderAlert.setPositiveButton("OK", DialogDismissListener(7))
            val alert = builderAlert.create()
            alert.show()
        }
    }

    /**
     * Copies zoom, exposure compensation, white balance and focus point into the pending fields of
     * the active controller and sets needsRestore, so those values are recorded before the stop.
     * The legacy service is used when present; the camera2 delegate is used only when the service
     * is null.
     */
    fun releaseCamera() {
        val controller = cameraController ?: return
        // Keep the current camera settings for the next start
        val legacy = controller.service as app.camera2.CameraController?
        if (legacy != null) {
            legacy.needsRestore = true
            legacy.pendingZoom = legacy.zoom
            legacy.pendingExposure = legacy.exposureCompensation
            legacy.pendingWhiteBalance = legacy.whiteBalanceIndex
            legacy.pendingFocusPoint = legacy.focusPoint
        } else {
            val camera2 = controller.delegate as CameraController2
            camera2.needsRestore = true
            camera2.pendingZoom = camera2.zoomLevel
            camera2.pendingExposure = camera2.exposureCompensation
            camera2.pendingWhiteBalance = camera2.whiteBalanceMode
            camera2.pendingFocusPoint = camera2.focusPoint
        }
        // Exceptions thrown while stopping are shown in a dialog with the same layout as
        // startCamera's, instead of propagating out of onPause or onStop.
        try {
            cameraController!!.stopCamera()
        } catch (e: Exception) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            var sError = sw.toString()
            if (e.stackTrace.isNotEmpty()) {
                sError = "Error Ref: ${e.stackTrace[0].fileName} line: ${e.stackTrace[0].lineNumber}"
            }
            var message = if (e.message != null && e.message != "null") "Error Releasing Camera\r\n\r\n${e.message}\r\n\r\n" else "Error Releasing Camera\r\n\r\n"
            message += sError
            val builderAlert = AlertDialog.Builder(this)
            builderAlert.setMessage(message)
            builderAlert.setCancelable(true)
            builderAlert.setPositiveButton("OK", DialogDismissListener(10))
            val alert = builderAlert.create()
            alert.show()
        }
    }

    /**
     * Besides relabelling, this recolors the live preview. The layer paint gets a color filter
     * built from the contrast value, with saturation -100 in every non-zero filter mode and 0 in
     * color mode. Modes 2 and 3 show the dark overlay and label the seek bar as smoothing; any
     * other mode hides the overlay and labels it as blur.
     */
    fun updateBlurLabel(contrast: Int) {
        val iSaturation = if (previewFilterMode != 0) -100 else 0
        val pBlur = Paint()
        pBlur.colorFilter = NullChecks.createColorFilter(0, contrast, iSaturation)
        tvCamPreview!!.setLayerPaint(pBlur)

        if (previewFilterMode == 2 || previewFilterMode == 3) {
            overlayDark!!.visibility = View.VISIBLE
            blurLabel!!.text = resources.getString(R.string.seekBarBlur_lbSmooth)
        } else {
            overlayDark!!.visibility = View.INVISIBLE
            blurLabel!!.text = resources.getString(R.string.seekBarBlur_lbBlur)
        }
    }

    //Filter Mode 0=Color  1=Mono  2=3-Value Mono  3=Notan Mono
    fun updateColorModeButton(filterMode: Int) {
        when (filterMode) {
            0 -> colorModeButton!!.setImageResource(R.drawable.flat_color_button_selector)
            1 -> colorModeButton!!.setImageResource(R.drawable.flat_mono_button_selector)
            2 -> colorModeButton!!.setImageResource(R.drawable.flat_3val_button_selector)
            3 -> colorModeButton!!.setImageResource(R.drawable.flat_notan_button_selector)
        }
    }

    /**
     * Fades the message panel in over 500 ms with no delay.
     */
    fun showMessage(message: String) {
        messageText!!.text = message
        messageView!!.animate().alpha(1f).setDuration(500L).setStartDelay(0L)
    }

    /**
     * The 500 ms start delay keeps the message up for at least that long before the 500 ms
     * fade-out begins.
     */
    fun hideMessage() {
        messageView!!.animate().alpha(0f).setDuration(500L).setStartDelay(500L)
    }

    /**
     * Only replaces the text; whether the panel is visible is left to showMessage and hideMessage.
     * A level of 1.5 renders as "Zoom Level: 1.50x". String.format uses the default locale, so the
     * decimal separator may be a comma.
     */
    fun showZoomLevel(zoomLevel: Float) {
        val message = String.format("Zoom Level: %.2fx\n(Double-Tap image to reset it)", zoomLevel)
        messageText!!.text = message
    }

    /**
     * Posts DelayedRunnable code 0 to the main looper to run after 800 ms. A fresh Handler is
     * built on each call and no reference to it is kept.
     */
    fun scheduleDelayedTask() {
        val mHandler = Handler(Looper.getMainLooper())
        mHandler.postDelayed(DelayedRunnable(this, 0), 800)
    }

    /**
     * Animates the panel over 200 ms to x = viewWidth, which puts its left edge at the right edge
     * of a viewWidth-wide viewport. The button's selected state is cleared to match.
     */
    fun hideWhiteBalancePanel() {
        whiteBalanceForm!!.animate().x(viewWidth.toFloat()).setDuration(200).start()
        whiteBalanceVisible = false
        whiteBalanceButton?.isSelected = false
    }

    /**
     * In image mode, Back returns to the live camera instead of finishing the activity.
     */
    override fun onBackPressed() {
        if (imageMode) {
            closeImageView()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * onCreate already builds a controller, so this branch runs only when cameraController is
     * null. It then repeats the same init and detect sequence.
     */
    override fun onStart() {
        super.onStart()

        if (cameraController == null) {
            cameraController = CameraController(this)
            cameraController!!.initCamera()

            //Detect Available Cameras
            cameraController!!.detectCameras()
        }
    }

    /**
     * Releases the camera again after onPause and drops imageMatrix. The toggle methods copy
     * imageMatrix when they rebuild the overlays.
     */
    override fun onStop() {
        super.onStop()
        releaseCamera()
        imageMatrix = null
    }

    /**
     * Code 100 answers startCamera's camera request. Code 101 handles a second request, whose
     * refusal text concerns storing photos; when granted, it clears the zoom image in image mode
     * or captures a frame at the tracker's current orientation. Only the first entry is checked,
     * and a negative value means denied because PERMISSION_DENIED is -1 and PERMISSION_GRANTED is
     * 0. An empty result shows nothing for 100 but the refusal dialog for 101.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            100 -> {
                if (grantResults.isNotEmpty() && grantResults[0] < 0) {
                    val message = "CamFlip+ needs to access your camera. It takes the camera feed and allows you to manipulate it. Without camera access, this app cannot do anything.\r\n\r\nPlease restart the app and grant access."
                    val builderAlert = AlertDialog.Builder(this)
                    builderAlert.setMessage(message)
                    builderAlert.setCancelable(true)
                    builderAlert.setPositiveButton("Cancel", DialogDismissListener(8))
                    val alert = builderAlert.create()
                    alert.show()
                }
                return
            }
            101 -> {
                if (grantResults.isNotEmpty() && grantResults[0] >= 0) {
                    if (imageMode) {
                        zoomView!!.clearImage()
                    } else {
                        val controller = cameraController!!
                        if (OrientationTracker.instance == null) {
                            OrientationTracker.instance = OrientationTracker(this)
                        }
                        controller.captureFrame(OrientationTracker.instance!!.orientation)
                    }
                } else {
                    val message = "CamFlip+ needs to be able to store images that it takes. You must grant this permission if you want to take photographs of the images in CamFlip+."
                    val builderAlert = AlertDialog.Builder(this)
                    builderAlert.setMessage(message)
                    builderAlert.setCancelable(true)
                    builderAlert.setPositiveButton("Cancel", DialogDismissListener(9))
                    val alert = builderAlert.create()
                    alert.show()
                }
                return
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                return
            }
        }
    }

    /**
     * Hands the bitmap to the background thread as TaskRunnable code 6, so the caller returns
     * before any saving work starts.
     */
    fun saveBitmap(outputbitmap: Bitmap) {
        backgroundHandler.post(TaskRunnable(this, 6, outputbitmap))
    }

    /**
     * On API 30 and later this reads the activity's own display; earlier versions use the window
     * manager's default display. Surface rotation constants map to degrees, and any other value
     * counts as 0.
     */
    fun getDisplayRotation(): Float {
        val display: Display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) this.display!! else windowManager.defaultDisplay!!
        return when (display.rotation) {
            Surface.ROTATION_90 -> 90f
            Surface.ROTATION_180 -> 180f
            Surface.ROTATION_270 -> 270f
            else -> 0f
        }
    }

    /**
     * Resolves a content URI to a file path with two queries. First, the first column of the first
     * row is read as a document id, and the text after its last colon is kept, so "image:42" gives
     * "42". That id is then looked up in the external MediaStore images table, and the _data
     * column, or column 0 when _data is absent, is returned. Any exception, including an empty
     * cursor, falls back to the URI's own path, which may be null.
     */
    fun getRealPathFromUri(contentUri: Uri): String? {
        var realPath = contentUri.path
        var cursor: Cursor? = null
        try {
            // filePathColumn is passed as the selection arguments for "_id = ? ", not as a
            // projection.
            val filePathColumn = arrayOfNulls<String>(1)
            cursor = contentResolver.query(contentUri, null, null, null, null)
            cursor!!.moveToFirst()
            val documentId: String = cursor.getString(0)
            val idSplitPosition = documentId.lastIndexOf(":") + 1
            filePathColumn[0] = documentId.substring(idSplitPosition)
            cursor.close()
            cursor =
                contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_id = ? ", filePathColumn, null)
            cursor!!.moveToFirst()
            var columnIndex = cursor.getColumnIndex("_data")
            if (columnIndex < 0) {
                columnIndex = 0
            }
            realPath = cursor.getString(columnIndex)
            cursor.close()
            return realPath
        } catch (e: Exception) {
            cursor?.close()
        }
        return realPath
    }

    /**
     * With a positive radius, the Gaussian blur writes into outputAllocation, which is copied to
     * the result. A filter in modes 1 to 3 then reads that blurred allocation, writes into
     * inputAllocation, and replaces the result. Without blur, the filter runs straight from input
     * to output, and mode 0 skips RenderScript entirely. Each branch destroys its allocations and
     * the RenderScript context before returning.
     */
    fun applyFilter(inputBitmap: Bitmap, filterMode: Int, blurIntensity: Float): Bitmap {
        val resultBitmap = Bitmap.createBitmap(inputBitmap)
        if (blurIntensity > 0f) {
            // Initialize RenderScript
            val rs = RenderScript.create(this.applicationContext)

            // Create input and output Allocations
            val inputAllocation =
                Allocation.createFromBitmap(rs, resultBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE)
            val outputAllocation = Allocation.createFromBitmap(rs, resultBitmap)

            // Apply blur
            val blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            // ScriptIntrinsicBlur accepts only radii greater than 0 and at most 25, so
            // blurIntensity must stay in that range.
            blurScript.setRadius(blurIntensity)
            blurScript.setInput(inputAllocation)
            blurScript.forEach(outputAllocation)
            outputAllocation.copyTo(resultBitmap)
            when (filterMode) {
                1 -> {
                    val monoFilter = MonoFilter(rs)
                    monoFilter.process(outputAllocation, inputAllocation)
                }
                2 -> {
                    val threeValueFilter = ThreeValueFilter(rs)
                    threeValueFilter.process(outputAllocation, inputAllocation)
                }
                3 -> {
                    val notanFilter = NotanFilter(rs)
                    notanFilter.process(outputAllocation, inputAllocation)
                }
            }
            // After a filter has run, inputAllocation holds the final pixels. For mode 0 the
            // blurred copy made above stays in the result.
            if (filterMode == 1 || filterMode == 2 || filterMode == 3) {
                inputAllocation.copyTo(resultBitmap)
            }
            inputAllocation.destroy()
            outputAllocation.destroy()
            rs.destroy()
        } else {
            //Just apply image conversion filters like Mono, 3-Value, Notan
            if (filterMode == 1 || filterMode == 2 || filterMode == 3) {
                // Initialize RenderScript
                val rs = RenderScript.create(this.applicationContext)

                // Create input and output Allocations
                val inputAllocation =
                    Allocation.createFromBitmap(rs, resultBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE)
                val outputAllocation = Allocation.createFromBitmap(rs, resultBitmap)
                when (filterMode) {
                    1 -> {
                        val monoFilter = MonoFilter(rs)
                        monoFilter.process(inputAllocation, outputAllocation)
                    }
                    2 -> {
                        val threeValueFilter = ThreeValueFilter(rs)
                        threeValueFilter.process(inputAllocation, outputAllocation)
                    }
                    else -> {
                        val notanFilter = NotanFilter(rs)
                        notanFilter.process(inputAllocation, outputAllocation)
                    }
                }
                outputAllocation.copyTo(resultBitmap)
                inputAllocation.destroy()
                outputAllocation.destroy()
                rs.destroy()
            }
        }
        return resultBitmap
    }

    // One player serves every shot; onDestroy releases it.
    private val shutterSound = MediaActionSound()

    /**
     * Plays the shutter click, then posts DelayedRunnable code 8 to the main looper, where it runs
     * after the main-thread work already queued.
     */
    fun playShutterSound() {
        shutterSound.play(MediaActionSound.SHUTTER_CLICK)
        Handler(Looper.getMainLooper()).post(DelayedRunnable(this, 8))
    }

    /**
     * Flips the preview by composing a mirror about its vertical centre line onto the current
     * transform, so a second call undoes the first; in a 1080-pixel-wide view, x maps to 1080 - x.
     * The overlays are instead rebuilt from imageMatrix plus both flags, so their mirrors do not
     * accumulate. Button selection changes only when animate is true.
     */
    fun toggleHorizontalFlip(animate: Boolean) {
        horizFlipped = !horizFlipped
        val matrix = tvCamPreview!!.getTransform(null)
        matrix.postScale(
            -1f, 1f,
            tvCamPreview!!.width / 2f, 0f
        )
        tvCamPreview!!.setTransform(matrix)
        val matrix2 = Matrix(imageMatrix)
        if (horizFlipped) matrix2.postScale(-1f, 1f, tvCamPreview!!.width / 2f, 0f)
        if (vertFlipped) matrix2.postScale(1f, -1f, 0f, tvCamPreview!!.height / 2f)
        overlayDark!!.imageMatrix = matrix2
        overlayLight!!.imageMatrix = matrix2
        if (animate) {
            horizFlipButton?.isSelected = horizFlipped
            vertFlipButton?.isSelected = vertFlipped
        }
    }

    /**
     * Mirrors toggleHorizontalFlip on the other axis. The flip is about the horizontal centre
     * line, so in a 1920-pixel-tall view, y maps to 1920 - y.
     */
    fun toggleVerticalFlip(animate: Boolean) {
        vertFlipped = !vertFlipped
        val matrix = tvCamPreview!!.getTransform(null)
        matrix.postScale(
            1f, -1f,
            0f, tvCamPreview!!.height / 2f
        )
        tvCamPreview!!.setTransform(matrix)
        val matrix2 = Matrix(imageMatrix)
        if (horizFlipped) matrix2.postScale(-1f, 1f, tvCamPreview!!.width / 2f, 0f)
        if (vertFlipped) matrix2.postScale(1f, -1f, 0f, tvCamPreview!!.height / 2f)
        overlayDark!!.imageMatrix = matrix2
        overlayLight!!.imageMatrix = matrix2
        if (animate) {
            horizFlipButton?.isSelected = horizFlipped
            vertFlipButton?.isSelected = vertFlipped
        }
    }

    /**
     * imageMode is cleared first because setControlsEnabled reads it, so the flip, color and photo
     * buttons follow the permission flag again. The camera restarts only if both its surface and
     * the permission are ready. The code 0 touch listener is reinstalled on gestureView.
     */
    fun closeImageView() {
        imageMode = false

        //Restart camera
        setControlsEnabled(cameraPermissionGranted)
        tryStartCamera()
        imageLayout!!.visibility = View.GONE

        //Reset Gestures
        gestureView!!.setOnTouchListener(ActivityTouchListener(0, this))
        updateColorModeButton(filterMode)
        horizFlipButton?.isSelected = horizFlipped
        vertFlipButton?.isSelected = vertFlipped
        val controller = cameraController!!
        val legacy = controller.service as app.camera2.CameraController?
        if (legacy != null) {
            // Restores the exposure last set by a drag (savedExposure) on whichever controller
            // exists. The camera2 controller must be set when the legacy one is null.
            legacy.setExposureCompensation(savedExposure)
        } else {
            (controller.delegate as CameraController2).setExposureCompensation(savedExposure)
        }
    }

    /**
     * The preview, the gesture view and the white balance button follow iValue alone. The flip,
     * color and photo buttons stay enabled in image mode even when iValue is false.
     */
    fun setControlsEnabled(iValue: Boolean) {
        tvCamPreview!!.isEnabled = iValue
        gestureView!!.isEnabled = iValue
        whiteBalanceButton!!.isEnabled = iValue
        horizFlipButton!!.isEnabled = iValue || imageMode
        vertFlipButton!!.isEnabled = iValue || imageMode
        colorModeButton!!.isEnabled = iValue || imageMode
        takePhotoButton!!.isEnabled = iValue || imageMode
    }

    fun getPreviewRect(): Rect {
        // Centres a viewWidth x viewHeight rectangle in the TextureView. A 1440x1920 texture view
        // with a 1080x1920 view gives Rect(180, 0, 1260, 1920).
        val left = ((tvCamPreview!!.width - viewWidth) / 2f).toInt()
        val top = ((tvCamPreview!!.height - viewHeight) / 2f).toInt()
        return Rect(
            left,
            top,
            viewWidth + left,
            viewHeight + top
        )
    }

    companion object {
        /**
         * Euclidean distance between two pointers of one event; for example, (100, 100) and (400,
         * 500) give 500. The arguments are pointer indices, not ids, as MotionEvent.getX(int)
         * expects.
         */
        fun pointerDistance(iIndexA: Int, iIndexB: Int, motionEvent: MotionEvent): Float {
            val x = motionEvent.getX(iIndexA) - motionEvent.getX(iIndexB)
            val y = motionEvent.getY(iIndexA) - motionEvent.getY(iIndexB)
            return sqrt((y * y + x * x).toDouble()).toFloat()
        }

        /**
         * Decodes context.imageUri into a bitmap sized near the view and rotates it for both EXIF
         * orientation and the current display rotation. The result is posted to the main thread as
         * TaskRunnable code 7. EXIF is read first from the resolved file path and, on API 24 and
         * later, from the content stream if that fails. Any other exception ends in a dialog built
         * with the context.
         */
        fun loadImageFromUri(context: MainActivity) {
            try {
                // Step 1: Read EXIF orientation data from the image file
                var exif: ExifInterface? = null
                try {
                    exif = ExifInterface(context.getRealPathFromUri(context.imageUri!!)!!)
                } catch (e: Exception) {
                    // Try loading from URI if not found by file path
                }
                if (exif == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        val inputStream: InputStream =
                            context.contentResolver.openInputStream(context.imageUri!!)!!
                        inputStream.use {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                exif = ExifInterface(it)
                            }
                        }
                    } catch (e: Exception) {
                        // EXIF is not available
                    }
                }

                // Step 2: Determine the required rotation based on the EXIF orientation
                var rotation = 0
                // orientation keeps the raw EXIF tag, which defaults to ORIENTATION_NORMAL (1)
                // whenever EXIF was read, so only missing EXIF leaves it at 0. rotation is the
                // matching angle in degrees, and it is 0 for mirrored or unknown tags.
                var orientation = 0
                if (exif != null) {
                    orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                    rotation = when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270
                        else -> 0
                    }
                }

                // Step 3: Load the image efficiently with proper scaling and rotation
                // Open the input stream to decode the image from the URI
                var stream = context.contentResolver.openInputStream(context.imageUri!!)
                val options = BitmapFactory.Options()
                // This first decode only reads the image size into options. The stream is then
                // spent, so it must be reopened for the real decode.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(stream, null, options)
                stream!!.close()

                // Calculate the best fit scale to fit the image to the view
                val view_width = context.viewWidth.toFloat()
                val view_height = context.viewHeight.toFloat()
                val img_width = options.outWidth.toFloat()
                val img_height = options.outHeight.toFloat()
                // scale is the largest of four ratios, pairing each view side with each image side
                // so either orientation is covered. A 4000x3000 image in a 1080x1920 view gives
                // 0.27, 0.64, 0.48 and 0.36, so scale is 0.64.
                var scale = view_width / img_width
                if (view_height / img_height > scale) {
                    scale = view_height / img_height
                }
                if (view_height / img_width > scale) {
                    scale = view_height / img_width
                }
                if (view_width / img_height > scale) {
                    scale = view_width / img_height
                }

                // Reopen the input stream to decode the scaled bitmap
                var bitmap: Bitmap?
                stream = context.contentResolver.openInputStream(context.imageUri!!)
                // At scale 1 or more, the image is decoded at full size. Below that, inSampleSize
                // is 1/scale rounded: 1/0.64 = 1.5625 rounds to 2. BitmapFactory rounds other
                // values down to a power of two.
                if (scale >= 1) {
                    bitmap = BitmapFactory.decodeStream(stream)
                } else {
                    val scaledOptions = BitmapFactory.Options()
                    scaledOptions.inSampleSize = (1 / scale).roundToInt()
                    bitmap = BitmapFactory.decodeStream(stream, null, scaledOptions)
                }
                stream!!.close()

                // Rotate bitmap based on both EXIF orientation and current display rotation
                val currentRotation: Float = context.getDisplayRotation()
                // The net angle is the EXIF rotation minus the display rotation, so a 90-degree
                // EXIF image on a display turned 90 degrees gets 0. Because orientation is at
                // least 1 whenever EXIF was read, the bitmap is redrawn through the matrix in that
                // case even when the net angle is 0.
                if (orientation != 0 || currentRotation != 0f) {
                    val matrix = Matrix()
                    matrix.preRotate(rotation - currentRotation)
                    bitmap = Bitmap.createBitmap(
                        bitmap!!, 0, 0, bitmap.width,
                        bitmap.height, matrix, true
                    )
                }

                // The decoded bitmap, or null when the file could not be decoded, is shown on the
                // main thread (TaskRunnable's default case).
                Handler(Looper.getMainLooper()).post(TaskRunnable(context, 7, ImageHolder(bitmap)))
            } catch (e: Exception) {
                // The top stack frame replaces the full trace when present, as in startCamera. A
                // null or "null" message is left out. trimIndent strips the indentation and the
                // first and last blank lines, leaving the exception message followed by two line
                // breaks before the error reference.
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                var sError = sw.toString()
                val stackTraceElements = e.stackTrace
                if (stackTraceElements.isNotEmpty()) {
                    sError = "Error Ref: ${stackTraceElements[0].fileName} line: ${stackTraceElements[0].lineNumber}"
                }
                val message =
                    if (e.message != null && e.message != "null") "Error Loading Image File\r\n\r\n" + """
                    ${e.message}
                    
                    
                    """.trimIndent() else "Error Loading Image File\r\n\r\n"
                val outputMsg = message + sError
                val builderAlert = AlertDialog.Builder(context)
                builderAlert.setMessage(outputMsg)
                builderAlert.setCancelable(true)
                builderAlert.setPositiveButton("OK", DialogDismissListener(15))
                val alert = builderAlert.create()
                alert.show()
            }
        }
    }
}
