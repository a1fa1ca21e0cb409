/*
 * Handles one of two seek bars, chosen by mode. Mode 0 stores the progress as the activity's
 * preview blur and shows or hides the light overlay. Any other mode stores it as the image blur
 * and pushes it to the zoom view. The start and stop tracking callbacks only null-check the seek
 * bar.
 */
package app.camera2;

import android.view.View;
import android.widget.SeekBar;

import com.caldedor.camflip.MainActivity;
import com.caldedor.camflip.ZoomImageView;

// mode 0 toggles the light overlay, any other mode sets the image blur.
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final MainActivity activity;

    public SeekBarListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.mode) {
            case 0:
                util.NullChecks.checkNotNullParameter(seekBar, "seekBar");
                MainActivity activity = this.activity;
                activity.previewBlur = progress;
                // Any progress above 0 shows the overlay and 0 hides it: 1 makes it visible, and
                // dragging back to 0 makes it invisible. INVISIBLE keeps its space in the layout.
                if (progress > 0) {
                    View view = activity.overlayLight;
                    util.NullChecks.checkNotNull(view);
                    view.setVisibility(View.VISIBLE);
                    return;
                }
                View view2 = activity.overlayLight;
                util.NullChecks.checkNotNull(view2);
                view2.setVisibility(View.INVISIBLE);
                return;
            default:
                util.NullChecks.checkNotNullParameter(seekBar, "seekBar");
                MainActivity activity2 = this.activity;
                // The stored value is the one passed to setBlurAmount, so both stay equal after
                // each change, whether the change comes from the user or from code.
                activity2.imageBlur = progress;
                ZoomImageView zoomImageView = activity2.zoomView;
                util.NullChecks.checkNotNull(zoomImageView);
                zoomImageView.setBlurAmount(activity2.imageBlur);
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                util.NullChecks.checkNotNullParameter(seekBar, "seekBar");
                return;
            default:
                util.NullChecks.checkNotNullParameter(seekBar, "seekBar");
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                util.NullChecks.checkNotNullParameter(seekBar, "seekBar");
                return;
            default:
                util.NullChecks.checkNotNullParameter(seekBar, "seekBar");
                return;
        }
    }
}
