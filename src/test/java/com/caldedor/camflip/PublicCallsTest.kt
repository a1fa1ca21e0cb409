/*
 * Calls the public methods of several classes directly, without MainActivity: the CameraController
 * constructors for view models, location and layout measuring, TaskRunnable, ActivityTouchListener
 * with DoubleTapGate, TextLayoutParams and SystemBarsHelper. Each test builds only what its call
 * needs, from a bare ComponentActivity, a LocationManager shadow or plain widget objects. It then
 * checks the call's result or its effect on those objects.
 */
package com.caldedor.camflip

import android.content.Context
import android.graphics.Typeface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsetsController
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.profileinstaller.ProfileInstallerInitializer
import app.camera.CameraController
import app.camera.TaskLock
import app.camera.TaskRunnable
import app.camera2.ActivityTouchListener
import app.camera2.SystemBarsHelper
import app.touch.DoubleTapGate
import measuring.Measure
import measuring.Measurer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import text.TextLayoutParams
import util.NullChecks
import widgets.ConstraintWidget
import widgets.ConstraintWidgetContainer

/** Jobs 19 to 25: the calls that other parts offer to a caller. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    /**
     * Records onCleared, so the test can see when the store drops this model.
     */
    class Counter : ViewModel() {
        var cleared = false
        override fun onCleared() { cleared = true }
    }

    class Other : ViewModel()

    @Test
    fun viewModelsAreKeptPerClassAndReplacedUnderAnotherClass() {
        val owner = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
        val keys = ArrayList<String?>()
        /**
         * The factory records the key it is created under, to show which key the default lookup
         * uses.
         */
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                keys.add(extras[ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY])
                return modelClass.getDeclaredConstructor().newInstance()
            }
        }
        val models = CameraController(owner, factory)
        val counter = models.getViewModel(Counter::class.java)
        /**
         * A second lookup for the same class returns the stored instance without calling the
         * factory again, so keys holds one entry.
         */
        assertSame(counter, models.getViewModel(Counter::class.java))
        /**
         * The default key is the ViewModelProvider prefix followed by the class's canonical name.
         */
        assertEquals(listOf("androidx.lifecycle.ViewModelProvider.DefaultKey:" + Counter::class.java.canonicalName), keys)
        val key = keys.single()!!
        /**
         * Asking for Other under Counter's key replaces it: Counter is cleared and the store now
         * holds an Other.
         */
        models.getOrCreateViewModel(Other::class.java, key)
        assertTrue(counter.cleared)
        assertTrue(owner.viewModelStore[key] is Other)
    }

    @Test
    fun lastLocationComesFromAnEnabledProviderOnly() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.1 }
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val location = CameraController(context, manager)
        // findLastLocation returns the stored fix only while its provider is enabled.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals(51.5, location.findLastLocation(LocationManager.GPS_PROVIDER)!!.latitude, 0.0)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertNull(location.findLastLocation(LocationManager.GPS_PROVIDER))
        // An unknown provider name gives null rather than throwing.
        assertNull(location.findLastLocation("no such provider"))
    }

    @Test
    fun measuringSizesWidgetsAndLaysOutTheContainer() {
        val container = ConstraintWidgetContainer().apply { minWidth = 50; minHeight = 50 }
        val measuring = CameraController(container)
        // The widget's horizontal dimension has behaviour 3 and a 1.5 ratio; the measurer below
        // records the horizontal behaviour it is asked with.
        val widget = ConstraintWidget().apply { dimensionBehaviors = intArrayOf(3, 0); dimensionRatio = 1.5f; resolvedMatchConstraintDefault = intArrayOf(4, 0) }
        val asked = ArrayList<Int>()
        val measurer = Measurer { _, m: Measure ->
            asked.add(m.horizontalBehavior)
            m.measuredWidth = 120; m.measuredHeight = 80; m.measuredHasBaseline = true; m.measuredBaseline = 0
            m.measuredNeedsSolverPass = m.measureStrategy == 2
        }
        // Measuring with strategy 2 is expected to ask for horizontal behaviour 1 and to take the
        // 120 width, but not to set hasBaseline.
        assertTrue(measuring.measureWidget(2, widget, measurer))
        assertEquals(listOf(1), asked)
        assertEquals(120, widget.width)
        assertFalse(widget.hasBaseline)
        // After the children change, updateHierarchy marks the dependency graph for rebuilding.
        container.children.add(widget)
        container.children.add(ConstraintWidget())
        measuring.updateHierarchy(container)
        assertTrue(container.dependencyGraph.needBuildGraph)
        // Solving with 1, 30 and 400 sets the container and widget widths to 30, below the
        // container's minWidth of 50, which stays unchanged; the graph is rebuilt and its flag
        // cleared.
        measuring.solveLinearSystem(container, 1, 30, 400)
        assertEquals(30, container.width)
        assertEquals(50, container.minWidth)
        assertEquals(30, widget.width)
        assertFalse(container.dependencyGraph.needBuildGraph)
    }

    @Test
    fun taskRunnablesSignalDeliverAndSchedule() {
        val lock = TaskLock()
        // The lock count ends at 0 even though the task throws; runCatching keeps the exception
        // out of the test.
        runCatching { TaskRunnable(lock, 0, Runnable { error("task failed") }).run() }
        assertEquals(0L, lock.count)
        val text = TextView(RuntimeEnvironment.getApplication())
        // Index 1 applies the given Typeface to the TextView held by NullChecks.
        TaskRunnable(NullChecks(text), 1, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, text.typeface)
        val main = shadowOf(Looper.getMainLooper())
        // Draining the looper first makes the next scheduled task the one queued by the following
        // call.
        main.idle()
        // Index 2 runs ProfileInstallerInitializer, which is expected to queue its work 5 to 6
        // seconds ahead.
        TaskRunnable(ProfileInstallerInitializer(), 2, RuntimeEnvironment.getApplication()).run()
        val delay = main.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        assertTrue("$delay", delay in 5000..5999)
    }

    @Test
    fun doubleTapGateArmsOnlyOnAQuickSecondRelease() {
        var taps = 0
        val listener = ActivityTouchListener(2, DoubleTapGate { taps++ })
        val view = View(RuntimeEnvironment.getApplication())
        fun release() = listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // A single release only arms the gate and is not consumed.
        assertFalse(release())
        assertEquals(0, taps)
        // A second release soon after counts as one double tap.
        release()
        assertEquals(1, taps)
        // the gate reads the wall clock
        Thread.sleep(400)
        // After a 400 ms real pause the release comes too late to count.
        release()
        assertEquals(1, taps)
    }

    @Test
    fun textLayoutParamsCompareThePaintsAttributes() {
        fun params(size: Float) = TextLayoutParams(TextPaint().apply { textSize = size }, TextDirectionHeuristics.LTR, 1, 0)
        // Equal paints and equal arguments compare equal and hash the same.
        assertEquals(params(12f), params(12f))
        assertEquals(params(12f).hashCode(), params(12f).hashCode())
        assertNotEquals(params(12f), params(14f))
        // The third argument takes part in equality too.
        assertNotEquals(params(12f), TextLayoutParams(TextPaint().apply { textSize = 12f }, TextDirectionHeuristics.LTR, 2, 0))
        // toString lists the paint's attributes, starting with text size and text scale.
        assertTrue(params(12f).toString().startsWith("{textSize=12.0, textScaleX=1.0"))
    }

    @Test
    fun systemBarsHelperSetsAndClearsLightBars() {
        val activity = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
        val controller = activity.window.insetsController!!
        // Each call sets or clears only its own appearance bit, so the two flags combine and are
        // removed one at a time.
        SystemBarsHelper.setLightStatusBars(controller)
        SystemBarsHelper.setLightNavigationBars(controller)
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, controller.systemBarsAppearance)
        SystemBarsHelper.clearLightStatusBars(controller)
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, controller.systemBarsAppearance)
        SystemBarsHelper.clearLightNavigationBars(controller)
        assertEquals(0, controller.systemBarsAppearance)
    }
}
