/*
 * Stand-in for androidx.renderscript.Allocation (see RenderScript.java in stubs/): a pixel buffer
 * copied from a bitmap. copyTo(int[]) and copyFrom(int[]) give the app's filter kernels the
 * pixels as ARGB ints.
 */
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    public static final int USAGE_SCRIPT = 1;
    public static final int USAGE_GRAPHICS_TEXTURE = 2;

    public enum MipmapControl {
        MIPMAP_NONE,
        MIPMAP_FULL,
        MIPMAP_ON_SYNC_TO_TEXTURE
    }

    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /**
     * The mips and usage arguments are ignored here; the real class uses them to set up mipmaps
     * and usage flags.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.pixels, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        return allocation;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return createFromBitmap(rs, bitmap, MipmapControl.MIPMAP_NONE, USAGE_SCRIPT);
    }

    public int getBytesSize() {
        return pixels.length * 4;
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void copyTo(int[] data) {
        System.arraycopy(pixels, 0, data, 0, pixels.length);
    }

    public void copyFrom(int[] data) {
        System.arraycopy(data, 0, pixels, 0, pixels.length);
    }

    /**
     * Empty in this stub, while the real destroy frees the allocation.
     */
    public void destroy() {
    }
}
