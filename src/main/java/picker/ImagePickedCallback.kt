/*
 * Does nothing for a cancelled result or one without a URI. Otherwise the URI and image mode are
 * stored on the activity before the load is posted, so the background job finds them, and the
 * panel turns visible before the picture is decoded.
 */
package picker

import android.app.Activity
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.camera2.DelayedRunnable
import com.caldedor.camflip.MainActivity

/**
 * Receives the document picker's answer. A picked picture turns image mode on, shows the image
 * panel and has the picture loaded on the background thread (DelayedRunnable 5).
 */
class ImagePickedCallback(val activity: MainActivity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) return
        with(activity) {
            imageUri = uri
            imageMode = true
            // Preview, gestures and white balance go off; flips, colour and shutter stay on in
            // image mode.
            setControlsEnabled(false)
            // imageLayout must be bound by now; the !! throws otherwise.
            imageLayout!!.visibility = View.VISIBLE
            backgroundHandler.post(DelayedRunnable(this, 5))
        }
    }
}
