/*
 * Handles every on-screen button click by dispatching on a fixed integer mode given at
 * construction, so each button gets its own instance. All work runs inside the MainActivity scope,
 * reading and writing its shared state: imageMode decides between image-view and live-preview
 * behaviour, and whiteBalanceVisible, filterMode and previewFilterMode persist between clicks.
 * Most view fields are nullable and dereferenced with !!, so a click is expected only after those
 * views are assigned.
 */
package app.camera2

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import com.caldedor.camflip.MainActivity
import com.caldedor.camflip.R

/**
 * Mode values 0 to 8 pick a specific action; any other value toggles the white balance panel.
 */
class MainClickListener(
    val activity: MainActivity,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        with (activity) {
            when (mode) {
                // Shows the help layout matching the current mode and hides the help button; modes
                // 1 and 2 reverse this for the preview and image layouts respectively.
                0 -> {
                    (if (imageMode) imageHelpLayout else helpLayout)!!
                        .visibility = View.VISIBLE
                    helpButton!!.visibility = View.INVISIBLE
                }
                1 -> {
                    helpLayout!!.visibility = View.INVISIBLE
                    helpButton!!.visibility = View.VISIBLE
                }
                2 -> {
                    imageHelpLayout!!.visibility = View.INVISIBLE
                    helpButton!!.visibility = View.VISIBLE
                }
                3 -> {
                    closeImageView()
                }
                4 -> {
                    // Closes the white balance panel before the JPEG document picker opens; a null
                    // launcher means nothing is launched.
                    if (whiteBalanceVisible) hideWhiteBalancePanel()
                    val intent = Intent()
                    intent.type = "image/jpeg"
                    intent.action = Intent.ACTION_OPEN_DOCUMENT
                    activityResultLauncher?.launch(intent)
                }
                5 -> {
                    if (imageMode) {
                        // The new flip state is the inverse of the button's selection and is
                        // written back to the button only after the view is flipped.
                        val z = !horizFlipButton?.isSelected!!
                        if (imageMode) {
                            // Creates the shared OrientationTracker on first use.
                            if (OrientationTracker.instance == null) {
                                OrientationTracker.instance = OrientationTracker(activity)
                            }
                            val orientation = OrientationTracker.instance!!.orientation
                            // Rotated by 90 or 270 degrees: the image axes are swapped
                            if (orientation != 0 && orientation != 180) {
                                // For example, at orientation 90 the horizontal button flips the
                                // image vertically, so the flip stays horizontal on screen.
                                zoomView!!.setVFlip(z)
                            } else {
                                zoomView!!.setHFlip(z)
                            }
                        } else {
                            zoomView!!.setHFlip(z)
                        }
                        horizFlipButton?.isSelected = z
                    } else {
                        // In live-preview mode the flip is handed to the activity rather than
                        // applied to zoomView.
                        toggleHorizontalFlip(true)
                    }
                }
                6 -> {
                    if (imageMode) {
                        // Mirrors mode 5 with the axes swapped: at 90 or 270 degrees the vertical
                        // button calls setHFlip.
                        val z = !vertFlipButton?.isSelected!!
                        if (imageMode) {
                            if (OrientationTracker.instance == null) {
                                OrientationTracker.instance = OrientationTracker(activity)
                            }
                            val orientation = OrientationTracker.instance!!.orientation
                            // Rotated by 90 or 270 degrees: the image axes are swapped
                            if (orientation != 0 && orientation != 180) {
                                zoomView!!.setHFlip(z)
                            } else {
                                zoomView!!.setVFlip(z)
                            }
                        } else {
                            zoomView!!.setVFlip(z)
                        }
                        vertFlipButton?.isSelected = z
                    } else {
                        toggleVerticalFlip(true)
                    }
                }
                7 -> {
                    // The button is disabled before the switch is posted, so further taps do not
                    // reach this listener; DelayedRunnable with code 4 runs 10 ms later on the
                    // main thread.
                    switchCameraButton?.isEnabled = false
                    Handler(Looper.getMainLooper()).postDelayed(
                        DelayedRunnable(activity, 4),
                        10L
                    )
                }
                8 -> {
                    if (imageMode) {
                        // Cycles 0, 1, 2, 3, 0: from 3 the increment gives 4, which wraps to 0.
                        filterMode++
                        if (filterMode > 3) {
                            filterMode = 0
                        }
                        updateColorModeButton(filterMode)
                        // Filter modes 2 and 3 label the seek bar as smoothing; 0 and 1 label it
                        // as blur.
                        blurLabelImage!!.text =
                            resources.getString(
                                if (filterMode == 2 || filterMode == 3)
                                    R.string.seekBarBlur_lbSmooth
                                else
                                    R.string.seekBarBlur_lbBlur
                            )
                        zoomView!!.setColorMode(filterMode)
                    } else {
                        // The preview keeps its own filter counter, wrapping the same way as
                        // filterMode.
                        previewFilterMode++
                        if (previewFilterMode > 3) {
                            previewFilterMode = 0
                        }
                        // Clears both overlays when the preview filter mode changes.
                        overlayDark!!.setImageBitmap(null)
                        overlayLight!!.setImageBitmap(null)
                        updateColorModeButton(previewFilterMode)
                        updateBlurLabel(previewContrast)
                    }
                }
                else -> {
                    if (!whiteBalanceVisible) {
                        // The flag is set before the animation starts, so a second tap hides the
                        // panel even mid-slide.
                        whiteBalanceVisible = true
                        // Slides the panel so its right edge meets viewWidth: with viewWidth 1080
                        // and a form width of 300, x becomes 780.
                        whiteBalanceForm!!.animate()
                            .x((viewWidth - whiteBalanceForm!!.width).toFloat())
                            .setDuration(200)
                            .start()
                        whiteBalanceButton?.isSelected = true
                    } else {
                        hideWhiteBalancePanel()
                    }
                }
            }
        }
    }

}
