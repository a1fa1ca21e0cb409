/*
 * Receives media scan completion callbacks and ignores them; neither the path nor the uri is used.
 */
package app.camera2;

import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public final void onScanCompleted(String path, Uri uri) {
    }
}
