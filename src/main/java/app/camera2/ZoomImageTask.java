package app.camera2;

import android.graphics.Bitmap;

import com.caldedor.camflip.ZoomImageView;

// Hands a bitmap to the zoom view on the thread it is posted to; id selects the view method.
public final class ZoomImageTask implements Runnable {
    public final int id;
    public final ZoomImageView view;
    public final Bitmap bitmap;

    public ZoomImageTask(ZoomImageView view, Bitmap bitmap, int id) {
        this.id = id;
        this.view = view;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // Only id 0 selects applyBitmapAndSnapshot. Every other value, not just 1, runs the Alt
        // variant.
        switch (this.id) {
            case 0:
                ZoomImageView.applyBitmapAndSnapshot(this.view, this.bitmap);
                return;
            default:
                ZoomImageView.applyBitmapAndSnapshotAlt(this.view, this.bitmap);
                return;
        }
    }
}
