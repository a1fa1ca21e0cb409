/*
 * OrientationTracker holds shared orientation state: the last detected orientation in degrees,
 * weak references to the activities to notify, and the OrientationListener that updates both. The
 * companion can keep one instance.
 */
package app.camera2

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.SensorManager
import java.lang.ref.WeakReference

class OrientationTracker(context: Context) {
    val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    @JvmField
    var orientation = 0
    val listeners: ArrayList<WeakReference<*>> = ArrayList<WeakReference<*>>(3)

    val listener: OrientationListener = OrientationListener(this)

    companion object {

        @SuppressLint("StaticFieldLeak")
        @JvmField
        var instance: OrientationTracker? = null


    }
}
