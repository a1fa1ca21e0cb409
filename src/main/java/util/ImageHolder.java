/*
 * The bitmap is fixed at construction; a reader must check it for null before use.
 */
package util;

import android.graphics.Bitmap;

/** Carries a decoded picture, or null when it could not be decoded, to the main thread. */
public class ImageHolder {
    public final Bitmap bitmap;

    public ImageHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
