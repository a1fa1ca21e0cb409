/*
 * Combines several unrelated roles in one class: each constructor records a mode number and stores
 * its arguments in the untyped fields service, host and delegate, and each method casts those
 * fields back to the types it needs, so a method works only on an object built by the matching
 * constructor. The camera methods expect the MainActivity constructor followed by initCamera,
 * which puts a legacy controller in service below API 21 or a CameraController2 in delegate
 * otherwise. After that, every camera method branches on whether service is non-null. captureFrame
 * crops, rotates, mirrors, filters and saves the current preview frame, while detectCameras,
 * cycleCamera, configurePreview, zoomBy and stopCamera manage the two camera slots and the open
 * device. The other methods serve the content-URI, view-model-store, location and
 * constraint-layout roles, each reading the same three fields under its own meaning.
 */
package app.camera

import android.content.ClipDescription
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import app.camera2.CameraController2
import com.caldedor.camflip.MainActivity
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import frame.FrameListener
import math.Matrix3
import math.Transform
import content.CaptureSource
import widgets.ConstraintWidget
import widgets.ConstraintWidgetContainer
import measuring.Measure
import measuring.Measurer

/**
 * Acts as a CaptureSource and FrameListener whose behaviour depends on which constructor filled
 * the shared fields.
 */
class CameraController : CaptureSource,
    FrameListener {

    /**
     * Mode 1: a LocationManager in service, which findLastLocation reads; delegate gets a fresh
     * ResultHolder and host keeps the context.
     */
    constructor(
        context: android.content.Context,
        locationManager: LocationManager,
    ) {
        this.mode = 1
        this.delegate = ResultHolder()
        this.host = context
        this.service = locationManager
    }

    /**
     * Mode 5: the content getters below read these three values back, with host as the content
     * URI, service as the description and delegate as the link URI.
     */
    constructor(
        contentUri: Uri,
        description: ClipDescription,
        linkUri: Uri,
    ) {
        this.mode = 5
        this.host = contentUri
        this.service = description
        this.delegate = linkUri
    }

    /**
     * Mode 6: the view-model role, where getOrCreateViewModel reads the store from host, the
     * factory from service and the base creation extras from delegate.
     */
    constructor(
        store: ViewModelStore,
        factory: ViewModelProvider.Factory,
        defaultCreationExtras: CreationExtras,
    ) {
        this.mode = 6
        this.host = store
        this.service = factory
        this.delegate = defaultCreationExtras
    }

    /**
     * Uses CreationExtras.Empty, so created view models receive only the key that
     * getOrCreateViewModel adds.
     */
    constructor(
        store: ViewModelStore,
        factory: ViewModelProvider.Factory,
    ) : this(store, factory, CreationExtras.Empty)

    /**
     * The mask argument is not stored or read; the result is the same as the two-argument form.
     */
    constructor(
        store: ViewModelStore,
        factory: ViewModelProvider.Factory,
        mask: Int,
    ) : this(store, factory)

    /**
     * Takes the owner's default creation extras when it supplies them, and otherwise uses empty
     * extras.
     */
    constructor(
        owner: ViewModelStoreOwner,
        factory: ViewModelProvider.Factory,
    ) : this(
        owner.viewModelStore,
        factory,
        if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty
    )

    /**
     * Mode 7: only host is set, so service and delegate stay null until initCamera fills one of
     * them from this activity.
     */
    constructor(
        ma: MainActivity,
    ) {
        this.mode = 7
        this.host = ma
    }

    /**
     * Mode 0: the ViewHost goes in delegate and the two views in host and service.
     */
    constructor(
        owner: ViewHost,
        view: View,
        otherView: View,
    ) {
        this.mode = 0
        this.delegate = owner
        this.host = view
        this.service = otherView
    }

    /**
     * Mode 4: starts with an empty copy-on-write list in service and an empty map in delegate,
     * with the callback kept in host.
     */
    constructor(
        callback: Runnable,
    ) {
        this.mode = 4
        this.service = CopyOnWriteArrayList<Any>()
        this.delegate = HashMap<Any, Any>()
        this.host = callback
    }

    /**
     * Mode 2: the first transform is the one toString prints.
     */
    constructor(
        transform: Transform,
        other: Transform,
    ) {
        this.mode = 2
        this.delegate = transform
        this.service = other
    }

    /**
     * Mode 3: host holds the list that updateHierarchy refills, service holds the one Measure
     * reused by measureWidget, and delegate is the container that solveLinearSystem lays out.
     */
    constructor(
        system: ConstraintWidgetContainer,
    ) {
        this.mode = 3
        this.host = ArrayList<Any>()
        this.service = Measure()
        this.delegate = system
    }

    /**
     * Turns the visible preview area into a saved still, and takes the legacy path when service
     * holds a controller and the Camera2 path otherwise. Both paths crop to getPreviewRect, apply
     * the activity's flips and a rotation, mirror front-camera frames, pass the result through
     * applyFilter and hand it to saveBitmap.
     */
    fun captureFrame(sensorRotation: Int) {

        // A null service selects the Camera2 branch; a non-null service must be the legacy
        // controller or this cast throws.
        val legacyCam = service as app.camera2.CameraController?

        if (legacyCam != null) { // API level below 21

            val activity = legacyCam.mainActivity
            // perform crop to send selected preview area as bitmap
            val r = activity.getPreviewRect()
            // Crops the preview bitmap to the selected rectangle, which must lie inside that
            // bitmap here because no clamping is done on this path.
            val bitmap = Bitmap.createBitmap(legacyCam.previewView!!.bitmap!!, r.left, r.top, r.width(), r.height())

            val userRotation = activity.getDisplayRotation()

            // Flips pivot on the preview view's centre, and the rotation then pivots on the
            // cropped bitmap's centre.
            val matrix = Matrix().apply {

                if (activity.horizFlipped) {
                    postScale(-1f, 1f, legacyCam.previewView!!.width / 2f, 0f)
                }
                if (activity.vertFlipped) {
                    postScale(1f, -1f, 0f, legacyCam.previewView!!.height / 2f)
                }

                // The angles add, so a sensor rotation of 90 with a user rotation of 90 turns the
                // crop by 180 degrees.
                postRotate(sensorRotation + userRotation, bitmap.width / 2f, bitmap.height / 2f)
            }
            // createBitmap with a matrix places the transformed bounds at the origin, so the pivot
            // points affect only orientation and not where the result lands.
            val bitmapProcessed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

            val cameraInfo = android.hardware.Camera.CameraInfo()
            android.hardware.Camera.getCameraInfo(legacyCam.cameraIds[legacyCam.cameraIndex], cameraInfo)
            val cameraFacing = cameraInfo.facing
            // Flip horizontal if Front camera is active
            var bitmapFlipped = bitmapProcessed
            // Front-camera frames get one more horizontal mirror after rotation.
            if (cameraFacing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                val flipH = Matrix().apply {
                    postScale(-1f, 1f, bitmapProcessed.width / 2f, 0f)
                }
                bitmapFlipped = Bitmap.createBitmap(bitmapProcessed, 0, 0, bitmapProcessed.width, bitmapProcessed.height, flipH, true)
            }

            // Filtering uses the activity's current preview filter mode and blur, so the saved
            // frame matches the filtered preview.
            val filteredFrame = activity.applyFilter(bitmapFlipped,
                activity.previewFilterMode,
                activity.previewBlur,
            )

            activity.saveBitmap(filteredFrame)

            // Frees the mirrored bitmap's pixels once saveBitmap has returned.
            bitmapFlipped.recycle()

        } else {

            // Camera2 path: delegate must hold the controller created by initCamera.
            val camController2 = delegate as CameraController2

            val activity = camController2.hostActivity
            // perform crop to send selected preview area as bitmap

            val r = activity.getPreviewRect()

            // Ensure the region is within the bitmap bounds
            val height = when {
                (r.top + r.height() > camController2.textureView!!.bitmap!!.height) -> (camController2.textureView!!.bitmap!!.height - r.top - 1)
                else -> r.height()
            }
            // A region that runs past the texture bitmap is shortened to end before the last row
            // or column. For example, a height of 1080 with top 100 and rect height 1000 gives
            // 1100 > 1080, so 1080 - 100 - 1 = 979 rows are taken; the width is clamped the same
            // way.
            val width = when {
                (r.left + r.width() > camController2.textureView!!.bitmap!!.width) -> (camController2.textureView!!.bitmap!!.width - r.left - 1)
                else -> r.width()
            }

            val srcBitmap = Bitmap.createBitmap(camController2.textureView!!.bitmap!!, r.left, r.top, width, height)

            val displayRotation = activity.getDisplayRotation()

            // setRotate by the display angle followed by postRotate by sensor minus display angle
            // gives a net angle of sensorRotation, so the flips are applied in the display-rotated
            // frame. For example, display 90 and sensor 270 give 90 and then 180, which is 270 in
            // all.
            val matrix = Matrix().apply {
                setRotate(displayRotation)

                // Flip horizontally or vertically as set in the activity
                if (activity.horizFlipped) {
                    postScale(-1f, 1f, camController2.textureView!!.width / 2f, 0f)
                }
                if (activity.vertFlipped) {
                    postScale(1f, -1f, 0f, camController2.textureView!!.height / 2f)
                }

                postRotate(sensorRotation - displayRotation, srcBitmap.width / 2f, srcBitmap.height / 2f)
            }

            // The flips and both rotations are applied in one pass over the pixels.
            var rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val cameraManager = camController2.cameraManager!!
                val cameraChars = cameraManager.getCameraCharacteristics(camController2.cameraIds[camController2.cameraIndex])
                val cameraFacing = cameraChars.get(CameraCharacteristics.LENS_FACING)
                // Lens facing is read from the Camera2 characteristics of the id in the current
                // slot, so the front mirror follows cycleCamera's index.
                if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                    // Create a reverse mirror matrix
                    val flipMatrixFront = Matrix().apply {
                        postScale(-1f, 1f, srcBitmap.width / 2f, 0f)
                    }
                    rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.width, rotatedBitmap.height, flipMatrixFront, true)
                }
            }

            // At display rotation 90 or 270 the result is rescaled to swapped dimensions, so a
            // 1920x1080 frame becomes 1080x1920. The copy that follows is always a mutable
            // ARGB_8888 bitmap.
            val finalBitmap = when (displayRotation) {
                90f, 270f -> Bitmap.createScaledBitmap(rotatedBitmap, rotatedBitmap.height, rotatedBitmap.width, true)
                else -> rotatedBitmap
            }.copy(Bitmap.Config.ARGB_8888, true)

            val filteredFrame = activity.applyFilter(finalBitmap,
                activity.previewFilterMode,
                activity.previewBlur,
            )

            activity.saveBitmap(filteredFrame)

            // Frees the mutable copy after the filtered frame has been passed to saveBitmap.
            finalBitmap.recycle()
        }
    }

    /**
     * Valid only for the mode 5 constructor, which put the ClipDescription in service.
     */
    override fun getDescription(): android.content.ClipDescription {
        return service as android.content.ClipDescription
    }

    /**
     * Always returns null; no input-content object is held in any mode.
     */
    override fun getInputContentInfo(): Any? {
        return null
    }

    override fun getLinkUri(): android.net.Uri {
        return delegate as android.net.Uri
    }

    override fun getContentUri(): android.net.Uri {
        return host as android.net.Uri
    }

    /**
     * Releases the legacy camera or closes the Camera2 device, following the same service-null
     * test as the other camera methods.
     */
    fun stopCamera() {
        try {
            val legacyCam = service as app.camera2.CameraController?

            if (legacyCam != null) { // API level below 21
                legacyCam.releaseCamera()
            } else {
                val camController2 = delegate as CameraController2
                camController2.closeCamera()
            }
        } catch (e: Exception) {
            // Any failure reaches the caller wrapped in a plain Exception whose cause is the
            // original.
            throw Exception(e)
        }
    }

    override fun requestPermission() {
    }

    /**
     * Attaches the TextureView to whichever controller is active and then starts it. The legacy
     * controller keeps it as previewView and sets up the camera, while the Camera2 controller
     * keeps it as textureView and opens the camera only on API 21 or later.
     */
    @Throws(Exception::class)
    fun configurePreview(
        previewView: android.widget.RadioGroup,
        textureView: android.view.TextureView,
        filtersBtn: Int,
        setupBtn: Int,
    ) {
        try {
            val legacyCam = service as app.camera2.CameraController?

            if (legacyCam != null) { // API level below 21
                legacyCam.previewView = textureView
                try {
                    legacyCam.setupCamera(previewView, filtersBtn, setupBtn)
                } catch (e: Exception) {
                    throw Exception(e)
                }
            } else {
                val camController2 = delegate as CameraController2
                camController2.textureView = textureView
                try {
                    if (Build.VERSION.SDK_INT >= 21) {
                        camController2.openCamera(previewView, filtersBtn, setupBtn)
                    }
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
           throw Exception(e)
        }
    }

    /**
     * Applies a pinch distance to the zoom, clamps it, and refreshes the activity's zoom display
     * only when the value really changes, so gestures at a limit do not call setZoom again.
     */
    fun zoomBy(dist: Float) {
        val legacyCam = service as app.camera2.CameraController?
        if (legacyCam != null) {
            // Legacy zoom moves one step per unit of distance within 0 to maxZoom and is shown as
            // zoom/10 + 1. For example, zoom 20 plus dist 5 gives 25 and is shown as 3.5.
            var newZoom = legacyCam.zoom + dist
            if (newZoom > legacyCam.maxZoom) {
                newZoom = legacyCam.maxZoom
            }
            if (newZoom < 0) {
                newZoom = 0f
            }
            if (newZoom != legacyCam.zoom) {
                legacyCam.setZoom(newZoom)
                legacyCam.activity.showZoomLevel(newZoom/10 + 1)
            }
        } else {
            var cameraController2 = delegate as CameraController2
            // Camera2 zoom moves one level per 40 units of distance within 0 to maxZoom - 1 and is
            // shown plus one. For example, level 1 plus dist 80 gives 3; with maxZoom 4 that is
            // the limit and is shown as 4.
            var newZoom:Float = cameraController2.zoomLevel + (dist / 40)
            if (newZoom > (cameraController2.maxZoom - 1)) {
                newZoom = cameraController2.maxZoom - 1
            }
            if (newZoom < 0) {
                newZoom = 0f
            }
            if (newZoom != cameraController2.zoomLevel) {
                cameraController2.setZoom(newZoom)
                cameraController2.hostActivity.showZoomLevel(newZoom +1)
            }
        }
    }

    /**
     * Fills slot 0 with the first back camera and slot 1 with the first front camera, and a slot
     * counts as empty while its id is negative. A device with only a front camera ends up with
     * that camera in slot 0 and slot 1 marked empty, so the default index still finds a camera.
     */
    fun detectCameras() {
        val legacyCam = service as app.camera2.CameraController?

        if (legacyCam != null) { // API level below 21
            val numberOfCameras = android.hardware.Camera.getNumberOfCameras()

            for (i in 0 until numberOfCameras) {
                val info = android.hardware.Camera.CameraInfo()
                android.hardware.Camera.getCameraInfo(i, info)

                // assign id's to rear and front listings
                if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK && legacyCam.cameraIds[0] < 0) {
                    legacyCam.cameraIds[0] = i
                }
                if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT && legacyCam.cameraIds[1] < 0) {
                    legacyCam.cameraIds[1] = i
                }
            }

            // Slot 1 is set back to -1 so cycleCamera sees a single camera and does not toggle.
            if (legacyCam.cameraIds[0] < 0 && legacyCam.cameraIds[1] >= 0) {
                // Only front-facing camera exists, move to the list for Rear Camera
                legacyCam.cameraIds[0] = legacyCam.cameraIds[1]
                legacyCam.cameraIds[1] = -1
            }

        } else {
            val camController2 = delegate as CameraController2

            // The availability callback is registered on the controller's handler before the ids
            // are enumerated.
            if (Build.VERSION.SDK_INT >= 21) {
                // Get the system camera service and register callback
                camController2.cameraManager = camController2.hostActivity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                camController2.cameraManager!!.registerAvailabilityCallback(camController2.availabilityCallback, camController2.cameraHandler)

                // iterate the mounted cameras
                val cameraIds = camController2.cameraManager!!.cameraIdList
                // The Camera2 ids are strings, and each slot test applies toInt, so an id that is
                // not a number throws NumberFormatException.
                for (cameraId in cameraIds) {
                    val cameraChars = camController2.cameraManager!!.getCameraCharacteristics(cameraId)

                    // assign id's to rear and front listings
                    if (camController2.cameraIds[0].toInt() < 0) {
                        val cameraFacing = cameraChars.get(CameraCharacteristics.LENS_FACING)
                        if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
                            camController2.cameraIds[0] = cameraId
                        }
                    }
                    if (camController2.cameraIds[1].toInt() < 0) {
                        val cameraFacing = cameraChars.get(CameraCharacteristics.LENS_FACING)
                        if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                            camController2.cameraIds[1] = cameraId
                        }
                    }
                }

                // The same front-only move as on the legacy path, using the string "-1" as the
                // empty marker.
                if (camController2.cameraIds[0].toInt() < 0 && camController2.cameraIds[1].toInt() >= 0) {
                    // Only front-facing camera exists, move to the list for Rear Camera
                    camController2.cameraIds[0] = camController2.cameraIds[1]
                    camController2.cameraIds[1] = "-1"
                }
            }
        }
    }

    /**
     * Builds the default key from the class's canonical name; local and anonymous classes have
     * none, so they are refused before the store is touched.
     */
    fun <T : ViewModel> getViewModel(c: Class<T>): T {
        val canonicalName = c.canonicalName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        return getOrCreateViewModel(
            c,
            "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName
        )
    }

    /**
     * Returns the stored view model when the key already holds an instance of c. Otherwise it
     * creates one through the factory and stores it under the key, so an entry of another class
     * under the same key is replaced.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> getOrCreateViewModel(
        c: Class<T>,
        key: String
    ): T {
        val find = (host as androidx.lifecycle.ViewModelStore).get(key)
        if (c.isInstance(find)) {
            return find as T
        } else {
            val extras = MutableCreationExtras(delegate as CreationExtras)
            extras[ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY] = key
            // The two-argument create receives a copy of the base extras carrying the key. A
            // factory whose class lacks that method raises AbstractMethodError, and the no-extras
            // create is used instead.
            val instance = try {
                (
                     service as androidx.lifecycle.ViewModelProvider.Factory
                    ).create(c, extras)
            } catch (e1: AbstractMethodError) {
                (
                     service as androidx.lifecycle.ViewModelProvider.Factory
                    ).create(c)
            }
            // replacing an entry clears the view model it held before
            (host as androidx.lifecycle.ViewModelStore).put(key, instance)
            return instance
        }
    }

    /**
     * Returns null when the provider is disabled, when it has no fix, or when the lookup throws,
     * for example on a missing location permission; only the thrown case is logged.
     */
    fun findLastLocation(locationProvider: String): android.location.Location? {
        var bestKnownLocation: android.location.Location? = null
        try {
            if ((service as LocationManager).isProviderEnabled(locationProvider)) {
                bestKnownLocation = (service as LocationManager).getLastKnownLocation(locationProvider)
            }
        } catch (e: Exception) {
            Log.d("TwilightManager", "Failed to get last known location", e)
        }
        return bestKnownLocation
    }

    /**
     * Must run on a mode 7 object before any other camera method. Below API 21 it fills service
     * with a legacy controller; otherwise it fills delegate and leaves service null, which sends
     * later calls down the Camera2 branches.
     */
    fun initCamera() {
        if (Build.VERSION.SDK_INT < 21) {
            service = app.camera2.CameraController(host as MainActivity)
        } else {
            delegate = CameraController2(host as MainActivity)
        }
    }

    /**
     * Toggles the camera index between 0 and 1 only when both slots hold a camera; with one camera
     * the index is left as it is.
     */
    @Throws(Exception::class)
    fun cycleCamera() {
        try {
            var legacyCam = service as app.camera2.CameraController?

            if (legacyCam != null) { // API level below 21
                // Index 1 becomes 2 and then wraps to 0, so the value always stays in the two
                // slots.
                if (legacyCam.cameraIds[0] >= 0 && legacyCam.cameraIds[1] >= 0) { // two cams on device
                    legacyCam.cameraIndex += 1
                    if (legacyCam.cameraIndex > 1) {
                        legacyCam.cameraIndex = 0
                    }
                }
            } else {
                val camController2 = delegate as CameraController2
                if (camController2.cameraIds[0].toInt() >= 0 && camController2.cameraIds[1].toInt() >= 0) { // dual cams on device
                    camController2.cameraIndex += 1
                    if (camController2.cameraIndex > 1) {
                        camController2.cameraIndex = 0
                    }
                }
            }
        } catch (e: Exception) {
            throw Exception(e)
        }
    }

    /**
     * Copies the widget's behaviours and size into the shared Measure, lets the measurer fill in
     * the measured values, and writes them back to the widget. The returned flag says whether the
     * measurer asked for a solver pass. The single Measure object is reused on every call, so its
     * fields hold only the latest widget's values.
     */
    fun measureWidget(strategy: Int, widget: ConstraintWidget, measurer: Measurer): Boolean {
        val measure = service as Measure
        val behaviors = widget.dimensionBehaviors
        measure.horizontalBehavior = behaviors[0]
        measure.verticalBehavior = behaviors[1]
        measure.horizontalDimension = widget.width
        measure.verticalDimension = widget.height
        measure.measuredNeedsSolverPass = false
        measure.measureStrategy = strategy
        // Behaviour 3 marks a match-constraint dimension; the ratio applies only when such a
        // dimension has a dimensionRatio above zero.
        val horizontalMatch = measure.horizontalBehavior == 3
        val verticalMatch = measure.verticalBehavior == 3
        val horizontalUseRatio = horizontalMatch && widget.dimensionRatio > 0f
        val verticalUseRatio = verticalMatch && widget.dimensionRatio > 0f
        val matchDefaults = widget.resolvedMatchConstraintDefault
        // a dimension whose ratio is already resolved (4) is measured as behavior 1
        if (horizontalUseRatio && matchDefaults[0] == 4) {
            measure.horizontalBehavior = 1
        }
        if (verticalUseRatio && matchDefaults[1] == 4) {
            measure.verticalBehavior = 1
        }
        // The measurer sets the measured fields and measuredNeedsSolverPass on the shared Measure,
        // which were cleared above.
        measurer.measure(widget, measure)
        widget.setWidth(measure.measuredWidth)
        widget.setHeight(measure.measuredHeight)
        widget.hasBaseline = measure.measuredHasBaseline
        widget.baselineDistance = measure.measuredBaseline
        // This replaces the value copied from measuredHasBaseline, so the widget counts as having
        // a baseline only when the distance is above zero.
        widget.hasBaseline = widget.baselineDistance > 0
        // The strategy is reset so it does not carry over to the next measure.
        measure.measureStrategy = 0
        return measure.measuredNeedsSolverPass
    }

    /**
     * Forces the given size on layout and then runs the solver of the mode 3 container held in
     * delegate for the given pass.
     */
    fun solveLinearSystem(layout: ConstraintWidgetContainer, pass: Int, width: Int, height: Int) {
        val minWidth = layout.minWidth
        val minHeight = layout.minHeight
        // drop the minimum size while forcing the new size, then restore it
        layout.minWidth = 0
        layout.minHeight = 0
        layout.setWidth(width)
        layout.setHeight(height)
        // A negative saved minimum is restored as 0; for example, a minWidth of -5 comes back as
        // 0.
        layout.minWidth = if (minWidth < 0) 0 else minWidth
        layout.minHeight = if (minHeight < 0) 0 else minHeight
        // delegate is the container given to the constructor, which may be a different object from
        // layout.
        val container = delegate as ConstraintWidgetContainer
        container.pass = pass
        container.layout()
    }

    /**
     * Rebuilds the shared list in host so that it holds only the current children with a
     * match-constraint dimension.
     */
    @Suppress("UNCHECKED_CAST")
    fun updateHierarchy(layout: ConstraintWidgetContainer) {
        val variableWidgets = host as ArrayList<ConstraintWidget>
        variableWidgets.clear()
        val size = layout.children.size
        for (i in 0 until size) {
            val widget = layout.children[i] as ConstraintWidget
            val behaviors = widget.dimensionBehaviors
            // keep the widgets with a match-constraint dimension (3)
            if (behaviors[0] == 3 || behaviors[1] == 3) {
                variableWidgets.add(widget)
            }
        }
        // Marks the dependency graph for rebuilding, since the set of variable widgets may have
        // changed.
        layout.dependencyGraph.needBuildGraph = true
    }

    /**
     * Only mode 2 has a custom form; all other modes use the default object string.
     */
    override fun toString(): String {
        when (mode) {
            2 -> {
                val matrix = delegate as Matrix3?
                var s = "[ "
                if (matrix != null) {
                    // This prints the first transform's nine values in storage order, then the
                    // transform itself.
                    for (i in 0 until 9) {
                        s = s + (delegate as Matrix3).values[i] + " "
                    }
                }
                // When delegate is null the loop is skipped and the result is "[ ] null".
                return s + "] " + (delegate as Matrix3?)
            }
            else -> return super.toString()
        }
    }

    /**
     * Set by each constructor to record which role the object plays: 0 views, 1 location, 2
     * transforms, 3 constraint layout, 4 callback, 5 content, 6 view models, 7 camera.
     */
    var mode = 0
    /**
     * Role-dependent slot, for example the LocationManager, ClipDescription, Measure or legacy
     * camera controller; the camera methods treat null here as meaning Camera2.
     */
    @JvmField
    var service: Any? = null
    /**
     * Role-dependent slot, for example the activity in mode 7, the ViewModelStore in mode 6, or
     * the variable-widget list in mode 3.
     */
    var host: Any? = null
    /**
     * Role-dependent slot, for example the CameraController2, the creation extras, the link URI or
     * the constraint container.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * The JvmField makes instance a static field for Java callers; nothing in this class assigns
     * it.
     */
    companion object {
        @JvmField
        var instance: CameraController? = null
    }
}
