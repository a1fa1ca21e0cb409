package app.camera2;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

public abstract class CameraSizes {
    // Sizes the camera can deliver to a SurfaceTexture.
    public static Size[] getSurfaceTextureSizes(StreamConfigurationMap map) {
        // Sizes are looked up by consumer class, so they are the ones offered for SurfaceTexture
        // output.
        return map.getOutputSizes(SurfaceTexture.class);
    }
}
