/*
 * Exposes a handed-over item's content URI, description and link URI, an untyped content info and
 * a permission request.
 */
package content;

import android.content.ClipDescription;
import android.net.Uri;

/** A piece of content handed over by URI (CameraController's mode 5). */
public interface CaptureSource {
    Uri getContentUri();

    ClipDescription getDescription();

    Uri getLinkUri();

    Object getInputContentInfo();

    void requestPermission();
}
