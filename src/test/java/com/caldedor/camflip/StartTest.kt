/*
 * Runs the same start-up as StartExample but checks the result: once start returns, camera "0" is
 * open with a capture session, the white-balance group is filled and the switch button is enabled.
 */
package com.caldedor.camflip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensTheCameraFillsWhiteBalanceAndReenablesSwitch() {
        CameraHost.addCameras()
        val activity = CameraHost.start().get()
        val camera = CameraHost.camera2(activity)
        assertEquals("0", camera.cameraDevice?.id)
        assertNotNull(camera.captureSession)
        val group = activity.whiteBalanceGroup!!
        // Ids are read in child order, so this also fixes the order in which the buttons are
        // added.
        assertEquals(listOf(1, 5, 6), (0 until group.childCount).map { group.getChildAt(it).id })
        assertEquals(1, group.checkedRadioButtonId)
        assertTrue(activity.switchCameraButton!!.isEnabled)
    }
}
