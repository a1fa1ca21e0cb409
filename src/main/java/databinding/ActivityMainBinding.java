/*
 * Inflates activity_main through inflate() and looks every bound view up by id once, in the
 * constructor, so each field keeps a direct reference for the binding's life. The root is cast to
 * ConstraintLayout, so a layout whose top element is anything else fails with ClassCastException.
 * An id absent from the layout leaves its field null, since findViewById returns null for it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.caldedor.camflip.R;
import com.caldedor.camflip.ZoomImageView;
import com.caldedor.camflip.ZoomImageViewGestureOverlay;

/** View binding of res/layout/activity_main.xml: the views that MainActivity binds. */
public final class ActivityMainBinding {
    /**
     * Top view of the inflated tree; every other field is a view found beneath it.
     */
    public final ConstraintLayout root;
    public final TextureView tvCamPreview;
    public final View tvCamGestureView;
    public final ConstraintLayout tvCamPreviewHolder;
    public final AppCompatImageView tvCamPreviewOverlayDk;
    public final AppCompatImageView tvCamPreviewOverlayLt;
    public final LinearLayout cameraShutter;
    public final ScrollView whiteBalanceForm;
    public final ConstraintLayout loadImageBG;
    public final ZoomImageView loadImageView;
    public final ZoomImageViewGestureOverlay loadImageViewGestureOverlay;
    public final RadioGroup rgWhiteBalance;
    public final ConstraintLayout vwHelp;
    public final ConstraintLayout vwHelp2;
    public final TextView wbModeTitle;
    public final TextView lbBlurTitle;
    public final TextView lbBlurTitleImage;

    /**
     * Private, so a binding only comes from inflate, and the lookups always run against a freshly
     * inflated tree.
     */
    private ActivityMainBinding(ConstraintLayout root) {
        this.root = root;
        tvCamPreview = root.findViewById(R.id.tvCamPreview);
        tvCamGestureView = root.findViewById(R.id.tvCamGestureView);
        tvCamPreviewHolder = root.findViewById(R.id.tvCamPreviewHolder);
        tvCamPreviewOverlayDk = root.findViewById(R.id.tvCamPreviewOverlayDk);
        tvCamPreviewOverlayLt = root.findViewById(R.id.tvCamPreviewOverlayLt);
        cameraShutter = root.findViewById(R.id.cameraShutter);
        whiteBalanceForm = root.findViewById(R.id.whiteBalanceForm);
        loadImageBG = root.findViewById(R.id.loadImageBG);
        loadImageView = root.findViewById(R.id.loadImageView);
        loadImageViewGestureOverlay = root.findViewById(R.id.loadImageViewGestureOverlay);
        rgWhiteBalance = root.findViewById(R.id.rgWhiteBalance);
        vwHelp = root.findViewById(R.id.vwHelp);
        vwHelp2 = root.findViewById(R.id.vwHelp2);
        wbModeTitle = root.findViewById(R.id.wbModeTitle);
        lbBlurTitle = root.findViewById(R.id.lbBlurTitle);
        lbBlurTitleImage = root.findViewById(R.id.lbBlurTitleImage);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes are not turned into LayoutParams here; the
        // tree stays detached until root is added to a parent.
        return new ActivityMainBinding((ConstraintLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
