/*
 * OrientationListener turns the first two sensor values into one of four device orientations (0,
 * 90, 180 or 270) and pushes each change to the registered activities. The new value is stored on
 * the shared OrientationTracker. Each live weak reference in the tracker's listeners is then
 * treated as a MainActivity: its zoom view is rotated and resized, its flip buttons are swapped on
 * a quarter turn, and its deviceOrientation is updated. Cleared references are collected during
 * the loop and removed afterwards, which happens only when the orientation changes.
 */
package app.camera2

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.view.ViewGroup
import com.caldedor.camflip.MainActivity
import com.caldedor.camflip.ZoomImageView
import java.lang.ref.WeakReference
import kotlin.math.abs

class OrientationListener(val tracker: OrientationTracker) : SensorEventListener {
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        val values = event.values
        val x = values[0]
        val y = values[1]
        val old_orientation = tracker.orientation
        var
                orientation = tracker.orientation
        // A reading must exceed 5 on one axis while staying within ±5 on the other. For example, x
        // 0.3 and y 9.8 give 0, and x -9.8 and y 0.2 give 90. Readings such as x 6 and y 6 match
        // no branch and keep the previous orientation.
        if (x < 5.0f && x > -5.0f && y > 5.0f) {
            orientation = 0
        } else if (x < -5.0f && y < 5.0f && y > -5.0f) {
            orientation = 90
        } else if (x < 5.0f && x > -5.0f && y < -5.0f) {
            orientation = 180
        } else if (x > 5.0f && y < 5.0f && y > -5.0f) {
            orientation = 270
        }
        if (old_orientation != orientation) {
            tracker.orientation = orientation
            // Removal is deferred, because removing from the ArrayList while iterating over it
            // would throw ConcurrentModificationException.
            val toRemove = ArrayList<WeakReference<*>>()
            for (nextWeak in tracker.listeners) {
                if (nextWeak.get() == null) {
                    toRemove.add(nextWeak)
                    continue
                }
                // Every live referent is expected to be a MainActivity, which also implements
                // OrientationAware.
                val next = nextWeak.get() as OrientationAware as MainActivity
                // only notify the listener if actual orientation changed
                if (tracker.orientation != next.deviceOrientation) {
                    when (orientation) {
                        0 -> {
                            // The image is turned against the device for quarter turns: device 90
                            // rotates the image by 270, and device 270 rotates it by 90.
                            next.zoomView!!.setImageRotation(0f)
                        }
                        90 -> {
                            next.zoomView!!.setImageRotation(270f)
                        }
                        180 -> next.zoomView!!.setImageRotation(180f)
                        270 -> next.zoomView!!.setImageRotation(90f)
                    }

                    var flipUpDown = next.horizFlipButton?.isSelected!!
                    var flipLeftRight = next.vertFlipButton?.isSelected!!
                    // The angle is measured from the activity's last orientation. For example, 0
                    // to 270 gives 270, and 90 to 180 gives 90, which both count as rotated, while
                    // 0 to 180 gives 180, which does not.
                    val angle = abs(next.deviceOrientation - orientation)
                    //check if preview rotated
                    var
                            rotated = false
                    if (angle == 90 || angle == 270) {
                        rotated = true
                        //rotated...so swap verticals/horizontal
                        next.horizFlipButton?.isSelected = flipLeftRight
                        // The two buttons' selected states are exchanged and then read back, so
                        // both variables hold the swapped states.
                        next.vertFlipButton?.isSelected = flipUpDown
                        flipUpDown = next.horizFlipButton?.isSelected!!
                        flipLeftRight = next.vertFlipButton?.isSelected!!
                    }
                    next.zoomView?.orientation = orientation
                    next.zoomGestureOverlay?.setOrientation(orientation)
                    if (orientation == 90 || orientation == 270) {
                        val iv: ZoomImageView = next.zoomView!!
                        val lp: ViewGroup.LayoutParams = iv.layoutParams
                        // At 90 and 270 the stored view width and height are exchanged, so the
                        // zoom view's layout matches the turned image.
                        lp.width = next.viewHeight
                        lp.height = next.viewWidth
                        if (rotated) {
                            // Each flip flag that is set calls both toggle methods with false, so
                            // when both flags are set the pair runs twice.
                            if (flipLeftRight) {
                                next.toggleVerticalFlip(false)
                                next.toggleHorizontalFlip(false)
                            }
                            if (flipUpDown) {
                                next.toggleVerticalFlip(false)
                                next.toggleHorizontalFlip(false)
                            }
                        }
                    } else {
                        val iv: ZoomImageView = next.zoomView!!
                        val lp: ViewGroup.LayoutParams = iv.layoutParams
                        lp.width = next.viewWidth
                        lp.height = next.viewHeight
                        if (rotated) {
                            if (flipLeftRight) {
                                next.toggleVerticalFlip(false)
                                next.toggleHorizontalFlip(false)
                            }
                            if (flipUpDown) {
                                next.toggleVerticalFlip(false)
                                next.toggleHorizontalFlip(false)
                            }
                        }
                    }
                    // requestLayout makes the changed LayoutParams take effect.
                    next.zoomView!!.requestLayout()
                    // Recording the orientation here keeps the same change from being applied to
                    // this activity again.
                    next.deviceOrientation = orientation
                }
            }
            for (weak in toRemove) {
                tracker.listeners.remove(weak)
            }
        }
    }
}
