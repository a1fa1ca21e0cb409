/*
 * Drives a ZoomImageView from touches on its overlay, with pendingState as a small state machine:
 * 1 while one finger pans, 2 while two fingers pinch, 0 otherwise. A pan rebuilds the image matrix
 * from the copy taken at touch-down plus the finger's total travel. A pinch only sets zoomScale
 * and asks for a new layout. moved decides at release whether the gesture was a click. Once a
 * bitmap is loaded, every event is consumed.
 */
package com.caldedor.camflip;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch handler of the loaded-image panel, set on its ZoomImageViewGestureOverlay. One
 * finger pans the image, two fingers pinch its zoom between ZoomImageView's minZoom and maxZoom,
 * and a release without movement is a click, so two quick ones reset the image.
 */
public final class ZoomImageTouchListener implements View.OnTouchListener {
    public final ZoomImageViewGestureOverlay overlay;
    /**
     * Image matrix as it was at touch-down; each pan move starts again from it, so deltas never
     * accumulate.
     */
    private final Matrix panStartMatrix = new Matrix();
    /**
     * zoomScale when the second finger landed; the pinch zoom is relative to it.
     */
    private float pinchStartZoom = 1.0f;
    /**
     * Set once the finger leaves the touch slop or a pinch starts; false at release means a click.
     */
    private boolean moved = false;

    public ZoomImageTouchListener(ZoomImageViewGestureOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ZoomImageView view = overlay.zoomImageView;
        // Returning false for ACTION_DOWN means this listener is not sent the rest of that
        // gesture.
        if (view == null || view.sourceBitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.pendingState = 1;
                view.multiTouchActive = false;
                // Pointer ids are kept rather than indices, because indices shift as fingers land
                // or lift.
                view.firstPointerId = event.getPointerId(0);
                view.secondPointerId = -1;
                view.touchStart.set(event.getX(), event.getY());
                panStartMatrix.set(view.imageMatrix);
                moved = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third finger is consumed and ignored.
                if (event.getPointerCount() == 2) {
                    view.pendingState = 2;
                    view.multiTouchActive = true;
                    view.secondPointerId = event.getPointerId(event.getActionIndex());
                    int first = event.findPointerIndex(view.firstPointerId);
                    int second = event.getActionIndex();
                    view.pinchStartDistance = ZoomImageView.pointerDistance(first, second, event);
                    view.touchMid.set((event.getX(first) + event.getX(second)) / 2f,
                            (event.getY(first) + event.getY(second)) / 2f);
                    pinchStartZoom = view.zoomScale;
                    // A pinch never ends as a click.
                    moved = true;
                    view.mainActivity.showMessage("");
                    view.mainActivity.showZoomLevel(view.zoomScale);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (view.pendingState == 2) {
                    int first = event.findPointerIndex(view.firstPointerId);
                    int second = event.findPointerIndex(view.secondPointerId);
                    // If either finger is gone or the start distance was zero, the move is
                    // skipped, which also avoids dividing by zero.
                    if (first < 0 || second < 0 || view.pinchStartDistance <= 0f) {
                        return true;
                    }
                    // Example: start zoom 1.5, fingers 200 px apart at the start and 300 px now
                    // gives 1.5 * 300 / 200 = 2.25, which is then clamped into minZoom to maxZoom.
                    float zoom = pinchStartZoom * ZoomImageView.pointerDistance(first, second, event)
                            / view.pinchStartDistance;
                    view.zoomScale = Math.max(view.minZoom, Math.min(view.maxZoom, zoom));
                    view.mainActivity.showZoomLevel(view.zoomScale);
                    // onMeasure applies the zoom about the view centre and keeps viewCenter there.
                    view.requestLayout();
                } else if (view.pendingState == 1) {
                    float[] delta = {event.getX() - view.touchStart.x, event.getY() - view.touchStart.y};
                    // Below the slop the pan does not start; once moved is true this check is
                    // skipped, so later small moves still pan.
                    if (!moved && Math.hypot(delta[0], delta[1]) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                        return true;
                    }
                    moved = true;
                    // The view may be rotated and mirrored: move the image the way the finger goes.
                    Matrix inverse = new Matrix();
                    view.getMatrix().invert(inverse);
                    // mapVectors ignores translation, so only the view's rotation, scale and
                    // mirroring act on the delta.
                    inverse.mapVectors(delta);
                    // Resetting to the touch-down copy before adding the total delta makes each
                    // move absolute: travel of 10 px and then 25 px ends at 25 px, not 35.
                    view.imageMatrix.set(panStartMatrix);
                    view.imageMatrix.postTranslate(delta[0], delta[1]);
                    view.setImageMatrix(view.imageMatrix);
                    view.updateFocusPoint();
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // A pinch ends when either finger lifts; the other one pans only after a new touch.
                view.pendingState = 0;
                view.multiTouchActive = false;
                return true;
            // A release without travel is a click. A moved gesture whose pendingState is already
            // 0, as after a pinch's POINTER_UP, hides the message the pinch showed.
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    view.performClick();
                } else if (view.pendingState == 0) {
                    view.mainActivity.hideMessage();
                }
                view.pendingState = 0;
                return true;
            // Cancel and any other action drop a running pan or pinch.
            default:
                view.pendingState = 0;
                return true;
        }
    }
}
