/*
 * Keeps the state ActivityTouchListener updates; handleRelease runs onDoubleTap only while armed
 * and leaves both fields as they are.
 */
package app.touch

/**
 * Fed by ActivityTouchListener (kind 2 and up): armed is true only on a release that follows the
 * previous one within 300 ms, and such a release runs onDoubleTap.
 */
class DoubleTapGate(val onDoubleTap: Runnable) {
    var armed = false
    var lastReleaseTime = 0L

    fun handleRelease() {
        if (armed) onDoubleTap.run()
    }
}
