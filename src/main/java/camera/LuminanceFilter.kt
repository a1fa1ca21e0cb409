/*
 * process copies the input allocation into one int per pixel and reduces each pixel to a rounded
 * luminance. It asks the subclass's level for a grey value and writes that grey into all three
 * colour bytes, keeping alpha. Subclasses only choose level.
 */
package camera

import androidx.renderscript.Allocation
import androidx.renderscript.RenderScript

/**
 * The app's own RenderScript-style kernels. Each maps a pixel's luminance (Rec. 601 weights) to a
 * grey level and keeps the pixel's alpha.
 */
abstract class LuminanceFilter(val rs: RenderScript) {
    fun process(input: Allocation, output: Allocation) {
        // Assumes 4 bytes per pixel; the output must take as many ints as the input gives.
        val pixels = IntArray(input.bytesSize / 4)
        input.copyTo(pixels)
        for (i in pixels.indices) {
            val c = pixels[i]
            // Adding 500 rounds the division by 1000: pure red (255, 0, 0) gives (76245 + 500) /
            // 1000 = 76, and a grey g gives g back.
            val luma = (299 * ((c shr 16) and 0xff) + 587 * ((c shr 8) and 0xff) + 114 * (c and 0xff) + 500) / 1000
            val grey = level(luma)
            // The mask keeps the top byte, alpha, and the grey fills the three lower bytes.
            pixels[i] = (c and -0x1000000) or (grey shl 16) or (grey shl 8) or grey
        }
        output.copyFrom(pixels)
    }

    abstract fun level(luma: Int): Int
}

/** Mono: the luminance itself. */
class MonoFilter(rs: RenderScript) : LuminanceFilter(rs) {
    override fun level(luma: Int) = luma
}

/** 3-value: dark, middle and light thirds become black, mid grey and white. */
class ThreeValueFilter(rs: RenderScript) : LuminanceFilter(rs) {
    override fun level(luma: Int) = if (luma < 85) 0 else if (luma < 170) 128 else 255
}

/** Notan: black below the middle grey, white from it on. */
class NotanFilter(rs: RenderScript) : LuminanceFilter(rs) {
    override fun level(luma: Int) = if (luma < 128) 0 else 255
}
