/*
 * An image view whose picture is placed by a matrix that one-finger drags move and two-finger
 * pinches scale and move. The caller feeds touch events to onTouchTransform, where touchState
 * tracks idle, drag or zoom, and each gesture rebuilds imageMatrix from the savedMatrix snapshot
 * taken at its start. Images arrive in one of two ways. Without a bitmap path, applyBitmap shows
 * the frames the caller passes in. With a path, set by setImagePath or setCopyMode, a file loaded
 * on a worker thread, or a saved copy of a frame, becomes currentBitmap, and displayBitmap redraws
 * it through activity.applyColorMode on the UI thread. attach supplies the activity and loader
 * that loading, saving and displaying use.
 */
package com.caldedor.camflip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {
    /**
     * The matrix currently applied; getMatrixForUndo returns this same object and setMatrix adopts
     * the caller's, so gestures change that shared instance until resetTransform replaces it.
     */
    private Matrix imageMatrix;
    private MainActivity activity;
    private BitmapLoader bitmapLoader;

    // Remember some things for zooming
    private PointF zoomCenter;
    /**
     * Finger distance at pinch start, held at 1 or more; zooming runs only when it is above 1.
     */
    private float pinchDistance = 1f;
    /**
     * Snapshot taken at gesture start; every MOVE rebuilds from it, so offsets and scale are
     * measured from the start and do not accumulate.
     */
    private Matrix savedMatrix;
    private float minZoomStep = 0.05f;
    private float maxZoom = 10;
    float startScale = 1f;
    float origBitmapScale = 1f;
    float currentScale = 1f;
    float scaleFactor = 1f;
    float viewWidth, viewHeight;
    PointF lastTouchPoint;
    PointF initialPoint = new PointF();
    int colorMode;
 private float activeImageScale = 1f;
    /**
     * While true, the view shows currentBitmap and applyBitmap stops showing incoming frames.
     */
    private boolean hasBitmapPath = false;
    /**
     * One-shot flag armed by setCopyMode and used up by the next applyBitmap call with colour mode
     * 0.
     */
    private boolean shouldCopyBitmap = false;
    private Bitmap currentBitmap = null;
    /**
     * An empty string means no path; loads for any other path are discarded.
     */
    private String currentBitmapPath = "";


    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
        imageMatrix = new Matrix();
        savedMatrix = new Matrix();
        zoomCenter = new PointF();
        lastTouchPoint = new PointF();

        setScaleType(ScaleType.MATRIX);
    }


    /**
     * Runs on the worker thread started by setImagePath. A failed load is ignored. A loaded bitmap
     * is taken on the UI thread, and only while its path is still the one held.
     */
    private void loadBitmap(String fullName) {
   try {
            // Each setImagePath call starts its own thread, so loads can overlap; only the one
            // matching the path held when it finishes is kept.
            final Bitmap loaded = bitmapLoader.loadBitmap(fullName);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (hasBitmapPath && fullName.equals(currentBitmapPath)) {
                    currentBitmap = loaded;
// A null result leaves nothing new drawn.
if (null!= currentBitmap)
            scheduleRedraw();
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Used by setMatrixDelayed so the matrix is applied on the UI thread.
     */
    private void applyMatrix(Matrix imageMatrix) {
        this.imageMatrix = imageMatrix;
        setImageMatrix(this.imageMatrix);
    }

    /**
     * Midpoint of pointers 0 and 1, e.g. (100,200) and (300,400) give (200,300); it also refreshes
     * viewWidth and viewHeight.
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        viewWidth = getWidth();
        viewHeight = getHeight();
        point.set(((event.getX(0) + event.getX(1)) / 2), ((event.getY(0) + event.getY(1)) / 2));
    }

    /**
     * Straight-line distance, e.g. offsets of 30 and 40 give 50.
     */
    private float pointDistance(MotionEvent event, int i, int j) {
        float x = event.getX(i) - event.getX(j);
        float y = event.getY(i) - event.getY(j);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Posting to the main looper lets worker threads and the UI thread alike request a redraw,
     * because displayBitmap touches the view.
     */
    protected void scheduleRedraw() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                displayBitmap();
            }
        });
    }

    public void reset() {
        resetTransform();
    }

    /**
     * Reads only the x scale, which equals the zoom factor for the uniform scales and translations
     * onTouchTransform applies.
     */
    protected float getMatrixScale(Matrix matrix) {
        float[] vals = new float[9];
        matrix.getValues(vals);

        return vals[Matrix.MSCALE_X];
    }

    public int getColorMode() {
        return colorMode;
    }

    public String getCurrentBitmapFullName() {
      // Empty unless a path is held and its bitmap has loaded.
      return ((hasBitmapPath && null!=currentBitmap)? currentBitmapPath : "");
    }

    public Matrix getMatrixForUndo() {
        return imageMatrix;
    }

    /**
     * Always returns true and always ends by applying imageMatrix. With saveScale false,
     * scaleFactor stays at the 1 set when the second finger lands, so a pinch only pans.
     */
    public boolean onTouchTransform(MotionEvent event, boolean saveScale) {
        PointF pt = new PointF(event.getX(), event.getY());
         switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The drag offset is measured from this point for the whole gesture.
                lastTouchPoint = new PointF(event.getX(), event.getY());
                savedMatrix.set(imageMatrix);
                touchState = DRAG;
                break;

            case MotionEvent.ACTION_UP:
                touchState = NOVALUE;
                pointerCoords = null;
                lastTouchPoint = null;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // FINGER UP
                if (event.getPointerCount() <= 2) {
                    touchState = NOVALUE;
                    pointerCoords = null;
                }
                lastTouchPoint = null;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch can start only from idle or drag, not while already zooming.
                if (touchState == NOVALUE || touchState == DRAG) {
                    if (event.getPointerCount() > 1) {
                        if (touchState == NOVALUE || touchState == DRAG)
                            touchState = ZOOM_POINTERS_IN_1ST_AND_2ND_PLANES;
                        lastTouchPoint = null;
                        // If the fingers are 1px or less apart, the state stays
                        // ZOOM_POINTERS_IN_1ST_AND_2ND_PLANES, in which MOVE neither zooms nor
                        // drags.
                        pinchDistance = Math.max(pointDistance(event, 0, 1), 1f);
                        if (pinchDistance > 1f) {
                            savedMatrix.set(imageMatrix);
                            startScale = getMatrixScale(savedMatrix);
                            scaleFactor = 1f;
                            computeMidPoint(zoomCenter, event);
                            touchState = ZOOM_SINGLE_POINTER_IN_1ST_PLANE;
                        }

                        // Start positions are stored as [x0, x1, y0, y1]; pointer ids are kept
                        // because indices can change between events.
                        pointerCoords = new float[4];
                        pointerCoords[0] = event.getX(0);
                        pointerCoords[1] = event.getX(1);
                        pointerCoords[2] = event.getY(0);
                        pointerCoords[3] = event.getY(1);
                        primaryPointerId = event.getPointerId(0);
                        int primaryIndex = event.findPointerIndex(primaryPointerId);
                        int secondaryIndex = primaryIndex == 0 ? 1 : 0;
                        secondaryPointerId = event.getPointerId(secondaryIndex);
                        pinchStartDistance = pointDistance(event, primaryIndex, secondaryIndex);
                        if (primaryIndex >= 0) {
                            float x1 = (event.getX(primaryIndex) + (event.getX(primaryIndex) - event.getX(secondaryIndex)) / 2);
                            float y1 = (event.getY(primaryIndex) + (event.getY(primaryIndex) - event.getY(secondaryIndex)) / 2);
                            midPoint.set(x1, y1);
                        } else
                            midPoint.set(event.getX(), event.getY());
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (touchState == ZOOM_SINGLE_POINTER_IN_1ST_PLANE && event.getPointerCount() >= 2 && pinchDistance > 1f) {
                    float newDist = pointDistance(event, 0, 1);
                    // Changes of 1px or less are ignored.
                    if (newDist > 1f && Math.abs(newDist - pinchDistance) > 1f) {
                        imageMatrix.set(savedMatrix);
                        if (saveScale) {
                            // Example: start distance 200 and now 300 give 1.5; with startScale 2,
                            // activeImageScale 1 and origBitmapScale 0.5, currentScale becomes 1.5
                            // * 2 * 1 / 0.5 = 6.
                            scaleFactor = newDist / pinchDistance; // setup scaling
                            currentScale = scaleFactor * startScale * activeImageScale / origBitmapScale;
                        }

                        // Scales about the start midpoint, then shifts by how far the midpoint has
                        // moved, e.g. from (200,300) to (220,310) gives a shift of (20,10), so a
                        // pinch also pans.
                        imageMatrix.postScale(scaleFactor, scaleFactor, zoomCenter.x, zoomCenter.y);
                        // Restore PointF with 2 pointers
                        int primaryIndex = event.findPointerIndex(primaryPointerId);
                        int secondaryIndex = event.findPointerIndex(secondaryPointerId);
                        if (primaryIndex >= 0 && secondaryIndex >= 0) {
                            float x = (event.getX(primaryIndex) + (event.getX(primaryIndex) - event.getX(secondaryIndex)) / 2);
                            float y = (event.getY(primaryIndex) + (event.getY(primaryIndex) - event.getY(secondaryIndex)) / 2);
                            pt.set(x, y);

                        }
                        // Pan image
                        PointF newCenter = new PointF();
                        computeMidPoint(newCenter, event);
                        float dPx = newCenter.x - zoomCenter.x;
                        float dPy = newCenter.y - zoomCenter.y;
                        imageMatrix.postTranslate(dPx, dPy);
                    }
                } else {
                    if (null != lastTouchPoint && (touchState == NOVALUE || touchState == DRAG)) {
                        float x = pt.x - lastTouchPoint.x;
                        float y = pt.y - lastTouchPoint.y;
                        // DOWN already sets DRAG, so the 10px threshold applies only in NOVALUE
                        // with a lastTouchPoint held. Example: start (50,50), move to (58,70)
                        // gives dy 20 > 10, so the image is translated by (8,20).
                        if (touchState == DRAG || (touchState == NOVALUE && ((Math.abs(x) > 10 || Math.abs(y) > 10)))) {
                            touchState = DRAG;
                            imageMatrix.set(savedMatrix);
                            imageMatrix.postTranslate(x, y);
                        }
                    }
                }
                break;
        }
        setImageMatrix(imageMatrix);
        return true;
    }

    /**
     * Restores the view's scale, all gesture state and scales, and an identity matrix; the
     * previously returned matrix object is no longer tied to the view.
     */
    public void resetTransform() {
        this.setScaleX(1f);
        this.setScaleY(1f);
        panCounter = 0;
        resetCounter = 0;
        savedPrimaryId = -1;
        savedSecondaryId = -1;
        touchState = NOVALUE;
        midPoint = new PointF();
        lastTouchPoint = new PointF();
        origBitmapScale = activeImageScale = 1f;
        currentScale = 1f;
        imageMatrix = new Matrix();
        setImageMatrix(imageMatrix);
        // Caps the double-tap window at the system timeout.
        if (doubleTapTime > ViewConfiguration.getDoubleTapTimeout())
            doubleTapTime = ViewConfiguration.getDoubleTapTimeout();
    }

    public void setImagePath(String fullName, int colorMode, boolean save) {
        // With save false or an empty name, the path and bitmap are cleared, and applyBitmap shows
        // frames directly again.
        this.hasBitmapPath = save;
        this.colorMode = colorMode;
        if (save && !"".equals(fullName)){
            // The old bitmap goes with its path, until the new file is loaded.
            currentBitmap = null;
            currentBitmapPath = fullName;
            Thread t = new Thread(() -> loadBitmap(fullName));
            t.start();
        }
        else {
            currentBitmap = null;
            currentBitmapPath = "";
        }
    }

    public void setCopyMode(boolean copy, boolean savePath) {
        this.hasBitmapPath  = copy;
        // copy false also ends path mode; only copy together with savePath arms the frame copy,
        // and every other case drops currentBitmap but keeps the path.
        if (copy && savePath)
            shouldCopyBitmap = true;
        else currentBitmap = null;
    }

    /**
     * bmp is shown directly only without a bitmap path and when its colour mode matches. In every
     * other case it is recycled here, so the caller must not use it afterwards. A save failure
     * leaves no path.
     */
    public void applyBitmap(Bitmap bmp, int colorMode) {
   if (!hasBitmapPath && colorMode==this.colorMode)
            super.setImageBitmap(bmp);
        else
        {
            // Only colour mode 0 frames are copied; any other frame is recycled and the flag stays
            // armed.
            if (shouldCopyBitmap && 0 == colorMode)
            {
                shouldCopyBitmap = false;
                // A mutable copy is needed because bmp is recycled below; the redraw is posted
                // before the save, which runs on the calling thread.
                currentBitmap = bmp.copy(bmp.getConfig(), true);
                scheduleRedraw();
                try {
                    currentBitmapPath = bitmapLoader.saveBitmap(currentBitmap);
                } catch (Exception ex) {
                    // The old path no longer names the bitmap held.
                    currentBitmapPath = "";
                }

            }
            bmp.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the full size offered by the parent, whatever the image.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drawing is clipped to the view's own area, so an image moved by the matrix stays inside
        // it.
        setClipBounds(new Rect(0, 0, w, h));

    }

    public void attach(MainActivity act, BitmapLoader bitmapLoader) {
        this.activity = act;
        this.bitmapLoader = bitmapLoader;
        if (doubleTapTime > ViewConfiguration.getDoubleTapTimeout())
            doubleTapTime = ViewConfiguration.getDoubleTapTimeout();
        // Needs act not to be null, since the device orientation is read from it here.
        orientation = activity.getDeviceOrientation();
    }


    protected void displayBitmap() {
         // currentBitmap is passed through the activity's colour-mode conversion before being
         // shown.
         final Bitmap bmp = activity.applyColorMode(currentBitmap, colorMode, 0, true);
        super.setImageBitmap(bmp);
    }


    public void setActiveImageScale(float scale) {
        activeImageScale = scale;
    }

    public void setColorMode(int colorMode) {
        if (this.colorMode != colorMode) {
            this.colorMode = colorMode;
            // Without a path, nothing is redrawn; the next applyBitmap frame must carry the new
            // mode to be shown.
            if (hasBitmapPath && null != currentBitmap)
                scheduleRedraw();
        }

    }

    public void setMatrix(Matrix matrix) {
        // Adopts the caller's object without copying it.
        imageMatrix = matrix;
        setImageMatrix(imageMatrix);
    }
    public void setMatrixDelayed(Matrix matrix) {
        // Applied 200ms later on the UI thread.
        postDelayed(() -> {applyMatrix(matrix); }, 200);
    }

    public void setOrientation(int orientation) {
        // Ignored while a bitmap path is held.
        if (!hasBitmapPath)
                this.orientation = orientation;
    }

    public void setOrigBMScale(float scale) {
        origBitmapScale = scale;
    }

    float[] pointerCoords = null;
    PointF midPoint = new PointF();

    TouchListener touchListener = null;
    /**
     * Holds one of the four constants below.
     */
    int touchState = NOVALUE;
    long lastClickTime = 0;

    int resetCounter = 0;
    int panCounter = 0;
    int savedPrimaryId = -1, savedSecondaryId = -1;
    //is 500 milliseconds, but we will adapt it to the ViewConfiguration value
    long doubleTapTime = 500;

    public static final int NOVALUE = 0;
    public static final int DRAG = 1;
    public static final int ZOOM_POINTERS_IN_1ST_AND_2ND_PLANES = 2;
    public static final int ZOOM_SINGLE_POINTER_IN_1ST_PLANE = 3;

    private int clickCount = 0;
    private long lastMoveTime = 0;
    private int primaryPointerId = -1, secondaryPointerId = -1;
    float pinchStartDistance = 0f;
    boolean hasFullBitmap = false;
    int orientation = 0;

}
