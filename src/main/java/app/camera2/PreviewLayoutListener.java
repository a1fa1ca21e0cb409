/*
 * Runs once after the first layout pass and copies the layout's measured size into the activity.
 * It records the device orientation from the shared OrientationTracker, sizes the zoom view to
 * match, and gives both overlays the preview view's layout parameters.
 */
package app.camera2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.caldedor.camflip.MainActivity;

// Sizes the preview views once the layout is measured, swapping width and height
// when the camera is rotated by 90 or 270 degrees.
public final class PreviewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ConstraintLayout layout;
    public final MainActivity activity;

    public PreviewLayoutListener(ConstraintLayout layout, MainActivity activity) {
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        // Removed first, so the sizing runs only once and later layout passes do not call back.
        this.layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        MainActivity activity = this.activity;
        activity.viewWidth = this.layout.getWidth();
        activity.viewHeight = this.layout.getHeight();
        Context applicationContext = activity.getApplicationContext();
        util.NullChecks.checkNotNullExpressionValue(applicationContext, "applicationContext");
        // Creates the shared tracker on first use with the application context, so the tracker is
        // not tied to this activity.
        if (OrientationTracker.instance == null) {
            OrientationTracker.instance = new OrientationTracker(applicationContext);
        }
        OrientationTracker orientationTracker = OrientationTracker.instance;
        util.NullChecks.checkNotNull(orientationTracker);
        int orientation = orientationTracker.orientation;
        activity.deviceOrientation = orientation;
        // For a 1080 by 1920 layout at 90 degrees, the zoom view gets width 1920 and height 1080.
        // Orientation 0, 180 or any other value keeps the layout's own width and height.
        if (orientation == 90 || orientation == 270) {
            View view = activity.zoomView;
            util.NullChecks.checkNotNull(view);
            view.getLayoutParams().width = activity.viewHeight;
            View view2 = activity.zoomView;
            util.NullChecks.checkNotNull(view2);
            view2.getLayoutParams().height = activity.viewWidth;
        } else {
            View view3 = activity.zoomView;
            util.NullChecks.checkNotNull(view3);
            view3.getLayoutParams().width = activity.viewWidth;
            View view4 = activity.zoomView;
            util.NullChecks.checkNotNull(view4);
            view4.getLayoutParams().height = activity.viewHeight;
        }
        View view5 = activity.tvCamPreview;
        util.NullChecks.checkNotNull(view5);
        ViewGroup.LayoutParams layoutParams = view5.getLayoutParams();
        util.NullChecks.checkNotNullExpressionValue(layoutParams, "tvCamPreview!!.getLayoutParams()");
        View view6 = activity.overlayLight;
        util.NullChecks.checkNotNull(view6);
        // The preview's LayoutParams object itself is set on both overlays. All three views then
        // share one instance, and a later change to it reaches each of them.
        view6.setLayoutParams(layoutParams);
        View view7 = activity.overlayDark;
        util.NullChecks.checkNotNull(view7);
        view7.setLayoutParams(layoutParams);
    }
}
