/*
 * Routes touch events from three kinds of views through one listener. Kind 0 drives the camera
 * preview, where the listener and MainActivity share state: a single-finger drag changes preview
 * contrast and exposure compensation, a two-finger pinch zooms, and a quick second release resets
 * everything. Kind 1 swaps and disables the photo button on press, then posts a DelayedRunnable.
 * Every other kind stamps release times on a DoubleTapGate. Each camera call first tries the
 * CameraController taken from the controller's service and falls back to the CameraController2
 * delegate when that is null.
 */
package app.camera2

import android.graphics.Matrix
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import com.caldedor.camflip.MainActivity
import com.caldedor.camflip.R
import app.touch.DoubleTapGate
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The kind value picks the branch in onTouch, and owner must match it: a MainActivity for kinds 0
 * and 1, a DoubleTapGate for any other value, or the cast throws ClassCastException.
 */
class ActivityTouchListener(val kind: Int, val owner: Any) : View.OnTouchListener {

    /**
     * Kinds 0 and 1 return true and so consume the whole gesture stream. Any other kind returns
     * false and lets the event continue.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (kind) {
            0 -> {
                val outer = owner as MainActivity
                val action = event.action
                // Masking with 255 drops the pointer-index bits. For example, a second finger
                // going down gives action 0x105, which masks to 5 (ACTION_POINTER_DOWN), so it
                // matches the constants below.
                val actionCode = action and 255
                val h = outer.mainHandler
                val tp = outer.touchPoint
                // This task is posted 1000 ms after a single-finger touch-down and is cancelled by
                // a release, a second pointer or a drag beyond dpiScale. It only runs if the
                // finger stays put for that long.
                val imTask = outer.helperAction
                when (actionCode) {
        
                    MotionEvent.ACTION_UP -> {					//Release touch
                        // A release that ends a pinch (pinchActive) or a drag (dragActive) never
                        // counts as a tap. It only hides the message.
                        if (!outer.pinchActive && !outer.dragActive) {
                            // A release counts as the second tap when it comes within
                            // messageDelayMs of the previous one. With messageDelayMs of 400, a
                            // release 250 ms after the last one resets. A release 600 ms later
                            // only records its own time.
                            val currentTime = System.currentTimeMillis()
                            val timeDif = currentTime - outer.lastTapTime
                            if (timeDif < outer.messageDelayMs) {
                                // Double Tap (Reset All parameters and image on screen)
                        
                                val ser = outer.cameraController!!.service as CameraController?
                                if (ser != null) {
                                    // The old camera path changes its parameters object in place
                                    // and then pushes it back in one setParameters call. Each
                                    // setter is skipped when parameters is null, while the zoom
                                    // and autofocus calls still run.
                                    val cam = ser.camera
                                    val cameraParameters = ser.parameters
                                    if (cameraParameters != null) cameraParameters.setZoom(0)
                                    ser.setZoom(0.0f)
                                    if (cameraParameters != null) cameraParameters.setExposureCompensation(0)
                                    if (cameraParameters != null) cameraParameters.setFocusAreas(null)
                                    if (cameraParameters != null)
                                        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)
                                    if (cameraParameters != null)
                                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
                                    if (cameraParameters != null)
                                        // The first entry of whiteBalanceModes is taken as the
                                        // default mode, so that list must not be empty here.
                                        cameraParameters.setWhiteBalance(ser.whiteBalanceModes[0])

                                    cam?.setParameters(ser.parameters)
                                    ser.camera?.autoFocus(null)
                                } else {
                                    (outer.cameraController!!.delegate as CameraController2).resetAutoControls()
                                }
                                // The reset then clears the preview-side effects: blur, filter
                                // mode, contrast, the white balance selection, both flips, view
                                // scale and both overlay images.
                                outer.previewBlur = 0.0f
                                outer.previewFilterMode = 0
                                outer.updateColorModeButton(outer.previewFilterMode)
                        
                                outer.previewContrast = 0
                                outer.updateBlurLabel(0)
                                var group_count = outer.whiteBalanceGroup!!.childCount
                                if (group_count > 0) {
                                    // Checking the first radio button brings the white balance
                                    // group back to its first choice, to match
                                    // whiteBalanceModes[0] above.
                                    val child = outer.whiteBalanceGroup!!.getChildAt(0)

                                    (child as RadioButton).isChecked = true
                        
                                }
                                outer.horizFlipped = false
                                outer.vertFlipped = false
                                outer.tvCamPreview!!.setTransform(outer.baseMatrix)
                                outer.horizFlipButton?.setSelected(outer.horizFlipped)
                                outer.vertFlipButton?.setSelected(outer.vertFlipped)
                                outer.previewHolder!!.scaleX = 1.0f
                                outer.previewHolder!!.scaleY = 1.0f
                                val matrix = Matrix()
                                outer.overlayDark!!.setImageMatrix(matrix)
                                outer.overlayLight!!.setImageMatrix(matrix)
                                outer.overlayDark!!.setImageBitmap(null)
                                outer.overlayLight!!.setImageBitmap(null)
                                outer.blurSeekBar!!.setProgress(0)
                                // Setting lastTapTime to 0 makes the next release look very old,
                                // so a third quick tap starts a new pair instead of resetting
                                // again.
                                outer.lastTapTime = 0

                                outer.showMessage("(image reset)")
                                outer.scheduleDelayedTask()
                            } else {
                                outer.lastTapTime = currentTime
                            }
                        } else {
                            // A release that ends a pinch or drag hides the zoom or exposure
                            // message. The flags below are then cleared so the next touch starts
                            // fresh.
                            outer.hideMessage()
                        }
                        outer.pinchActive = false
                        // Cancelling here means a release before the 1000 ms delay stops the
                        // delayed task from running.
                        h.removeCallbacks(imTask)
        
                        outer.longPressFired = false
                        outer.dragActive = false
                    }
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        if (event.pointerCount > 1) {
                            outer.pinchActive = true
                            // Clearing lastTapTime stops the release at the end of a pinch from
                            // pairing with an earlier tap as a double tap.
                            outer.lastTapTime = 0

                            outer.longPressFired = false
                            outer.dragActive = false
                            h.removeCallbacks(imTask)
    
                            // Save the ID of this pointer
                            outer.activePointerA = event.getPointerId(0)
                            // The index of pointer 0 is looked up again and the other pointer is
                            // taken as index 1 or 0. This records the IDs of exactly two pointers,
                            // even if more are down.
                            val idx = event.findPointerIndex(outer.activePointerA)
                            val otherIndex = if (idx == 0) 1 else 0
                            outer.activePointerB = event.getPointerId(otherIndex)
                            // The finger distance in pixels is the baseline of the pinch.
                            outer.pinchDistance = MainActivity.pointerDistance(idx, otherIndex, event)
                            val currentZoom: Float
                            val ser = outer.cameraController!!.service as CameraController?
                            if (ser != null) currentZoom = ser.zoom else currentZoom = (outer.cameraController!!.delegate as CameraController2).zoomLevel
                    
                            // Camera zoom is shown as a multiplier with one decimal: a zoom of 10
                            // reads as 10/10 + 1 = 2.0x, and a zoom of 0 reads as 1.0x.
                            val currentZ = currentZoom / 10.0f + 1.0f
                            val zoomMessage = String.format(
                                "Zoom Level: %.1fx\n(Double-Tap image to reset it)", currentZ
                            )
                            outer.showMessage(zoomMessage)
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (event.pointerCount > 1) {
                            outer.pinchActive = true
                            outer.longPressFired = false
                            outer.dragActive = false
                            // Pointer IDs stay the same while indices can shift between events, so
                            // the indices are looked up again for each move. A lifted finger gives
                            // -1.
                            val pointerIndexA = event.findPointerIndex(outer.activePointerA)
                            val pointerIndexB = event.findPointerIndex(outer.activePointerB)
                            // Both pointers must still be present in this event.
                            if (pointerIndexA >= 0 && pointerIndexB >= 0) {
                                try {
                                    // Find the distance between the two points.
                                    val newDistance = MainActivity.pointerDistance(pointerIndexA, pointerIndexB, event)
                                    // Only react when the distance changes by more than half of dpiScale.
                                    if (abs(newDistance - outer.pinchDistance) > outer.dpiScale / 2.0f) {
                                        val currentZoom: Float
                                        val ser = outer.cameraController!!.service as CameraController?
                                        if (ser != null) currentZoom = ser.zoom else currentZoom = (outer.cameraController!!.delegate as CameraController2).zoomLevel
                        
                                        // When zooming in, a view shrunk below 1.0 grows back in
                                        // 0.05 steps first. Camera zoom only increases once the
                                        // view is at full scale.
                                        if (newDistance > outer.pinchDistance) {// zooming in
                                            if (outer.previewHolder!!.scaleX < 1.0f) {
                            
                                                outer.previewHolder!!.scaleX = outer.previewHolder!!.scaleX + 0.05f
                                                outer.previewHolder!!.scaleY = outer.previewHolder!!.scaleX

                                                outer.showZoomLevel(outer.previewHolder!!.scaleX)
                            
                                            } else {
                                                outer.cameraController!!.zoomBy(1.0f)
                                            }
                                        } else {// zooming out
                                            // When zooming out, camera zoom is lowered first. Only
                                            // at zero camera zoom does the view itself shrink.
                                            if (currentZoom > 0.0f) {
                                                // Zoom is on, use it
                                                outer.cameraController!!.zoomBy(-1.0f)
                                            } else {// No zooming on camera, just zoom the image view
                                                // The view stops shrinking once scale is 0.05 or
                                                // less. For example, 0.10 becomes 0.05, and the next
                                                // pinch leaves it there.
                                                if (outer.previewHolder!!.scaleX > 0.05f) {
                                                    outer.previewHolder!!.scaleX = outer.previewHolder!!.scaleX - 0.05f
                                                    outer.previewHolder!!.scaleY = outer.previewHolder!!.scaleX
                                                    outer.showZoomLevel(outer.previewHolder!!.scaleX)
                                                }
                                            }
                                        }
                        
                                        // Remember this new zoom level.
                                        outer.pinchDistance = newDistance
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        } else {
                            // A drag only adjusts contrast and exposure when the delayed task has
                            // not fired and no pinch has happened since touch-down.
                            if (!outer.longPressFired && !outer.pinchActive) {
                                var newDrawing = false
                                val x = event.x
                                val y = event.y
                                // Moving more than dpiScale on either axis marks the gesture as a
                                // drag and cancels the delayed task. newDrawing is true only on
                                // the first such move, so showMessage runs once and later moves
                                // just update the text.
                                if (abs(x - tp.x) > outer.dpiScale || abs(tp.y - y) > outer.dpiScale) {
                                    h.removeCallbacks(imTask)
                                    if (!outer.dragActive) {
                                        outer.dragActive = true
                                        newDrawing = true
                                    }
                                }
                                var sx: Float
                                var sy: Float

                                val rot = 360
                                val imageAngle = outer.deviceOrientation
                                // Device orientation and display rotation are added, and one full
                                // turn is removed above 360. For example, 270 + 180 = 450 becomes
                                // 90. A sum of exactly 0 or 360 uses the else case.
                                var display_rot = imageAngle + outer.getDisplayRotation()
                                if (display_rot > rot) display_rot = display_rot - rot
                                // Each case maps the screen offset from the touch-down point onto
                                // the image axes. sx drives contrast and sy drives exposure, so
                                // the same on-image direction gives the same effect at any
                                // rotation.
                                when (display_rot.toInt()) {
                                    90 -> {
                                        sx = tp.y - y
                                        sy = tp.x - x
                                    }
                    
                                    180 -> {
                                        sx = tp.x - x
                                        sy = y - tp.y
                                    }
                    
                                    270 -> {
                                        sx = y - tp.y
                                        sy = x - tp.x
                                    }
                    
                                    else -> {
                                        sx = x - tp.x
                                        sy = tp.y - y
                                    }
                                }

                                // Contrast moves 0.2 per pixel from the value at touch-down. A 150
                                // px drag from 20 gives 150 * 0.2 + 20 = 50, and the result is
                                // clamped to the range -100 to 100.
                                var newProgress = (sx * 0.2 + outer.contrastAtTouch.toFloat()).toInt()
        
                                if (newProgress > 100) {
                                    newProgress = 100
                                }
                                if (newProgress < -100) {
                                    newProgress = -100
                                }
                        
                                val progress = newProgress
                                // The label is only updated when the contrast value actually
                                // changes.
                                if (progress != outer.previewContrast) {
                        
                                    outer.previewContrast = progress
                                    outer.updateBlurLabel(progress)
                                }
        
                                // Scale sy to a smaller number
                                val exposureSteps = sy.toDouble() * 0.01
        
                                // Round to the nearest integer and add it to the exposure at touch-down
                                var exposure = outer.exposureAtTouch + exposureSteps.roundToInt()
                                val ser = outer.cameraController!!.service as CameraController?
                                if (ser != null) {
                                    // The value is clamped to the camera's maximum and then to its
                                    // minimum, taken from whichever controller is in use.
                                    if (exposure > ser.maxExposure) {
                                        exposure = ser.maxExposure
                                    }
                                } else {
                                    if (exposure > (outer.cameraController!!.delegate as CameraController2).maxExposureCompensation) {
                                        exposure = (outer.cameraController!!.delegate as CameraController2).maxExposureCompensation
                                    }
                                }
                                val ser1 = outer.cameraController!!.service as CameraController?
                                if (ser1 != null) {
                                    if (exposure < ser1.minExposure) {
                                        exposure = ser1.minExposure
                                    }
                                } else {
                                    if (exposure < (outer.cameraController!!.delegate as CameraController2).minExposureCompensation) {
                                        exposure = (outer.cameraController!!.delegate as CameraController2).minExposureCompensation
                                    }
                                }
                                val expC: Int
                                val ser2 = outer.cameraController!!.service as CameraController?
                                if (ser2 != null) expC = ser2.exposureCompensation else expC = (outer.cameraController!!.delegate as CameraController2).exposureCompensation
                        
                                // The camera is only told about a new value when it differs from
                                // the current compensation, so repeated moves within one step send
                                // nothing.
                                if (exposure != expC) {
        
                                    outer.savedExposure = exposure
                        
                                    val ser3 = outer.cameraController!!.service as CameraController?
                                    if (ser3 != null) ser3.setExposureCompensation(outer.savedExposure)
                                    else (outer.cameraController!!.delegate as CameraController2).setExposureCompensation(outer.savedExposure)
                                }
        
                                val effValue = exposure.toFloat()
        
                                val message = String.format(
                                    "Exposure: %+.1f\nContrast: %d%%\n(Double-Tap image to reset it)",
                                    effValue,
                                    100 + outer.previewContrast
                                )
                                if (newDrawing) {
                                    outer.showMessage(message)
                                } else
                                    outer.messageText!!.text = message
                            }
                        }
                    }
                    MotionEvent.ACTION_DOWN ->                //The first finger on the screen
        
                        {
                            // Any new touch closes an open white balance panel first.
                            if (outer.whiteBalanceVisible) {
                                outer.hideWhiteBalancePanel()
                            }
                            outer.activePointerA = event.getPointerId(0)
                            // A pointer ID of -1 marks that no second finger is being tracked yet.
                            outer.activePointerB = -1
                            if (event.pointerCount <= 1) {
                                outer.longPressFired = false
                                outer.dragActive = false
                                h.removeCallbacks(imTask)
                                // The delayed task is removed before it is posted, so only one
                                // copy is ever pending.
                                h.postDelayed(imTask, 1000L)
                                tp.set(event.x, event.y)
        
                                val expC: Int
                                val ser = outer.cameraController!!.service as CameraController?
                                if (ser != null) expC = ser.exposureCompensation else expC = (outer.cameraController!!.delegate as CameraController2).exposureCompensation
                        
                                // These touch-down values are the baselines that each drag move
                                // adds its offsets to, so moves give absolute results and do not
                                // pile up.
                                outer.exposureAtTouch = expC
                                outer.contrastAtTouch = outer.previewContrast
                            }
                        }
                }
        
                return true
            }
            1 -> {
                val act = owner as MainActivity
                val action = event.action
                val actionCode = action and 255
                // Action code 0 is ACTION_DOWN. Only a press changes the button, and later events
                // in the same gesture are consumed without effect.
                if (actionCode == 0) {
                    if (act.takePhotoButton != null) act.takePhotoButton!!.setImageResource(R.drawable.photobuttoninv)
                    if (act.takePhotoButton != null) act.takePhotoButton!!.setClickable(false)
                    if (act.takePhotoButton != null) act.takePhotoButton!!.setEnabled(false)
                    // The 200 ms post runs on the main looper. DelayedRunnable receives the
                    // activity with mode 3.
                    Handler(Looper.getMainLooper()).postDelayed(DelayedRunnable(act, 3), 200)
                }
        
                return true
            }
            else -> {
                val dt = owner as DoubleTapGate
                if (event.action == MotionEvent.ACTION_UP) {
                    val delta = System.currentTimeMillis() - dt.lastReleaseTime
                    // A release more than 300 ms after the previous one disarms the gate before
                    // handleRelease sees it. A negative delta, meaning the clock went backwards,
                    // is treated the same way.
                    if (delta < 0L || delta > 300L) {
                        dt.armed = false
                    }
                    dt.handleRelease()
                    // Arming after the call means handleRelease sees armed set only when the
                    // previous release was within 300 ms.
                    dt.armed = true
                    dt.lastReleaseTime = System.currentTimeMillis()
                }
                // Always let the event continue to other handlers.
                return false
            }
        }
    }
}
