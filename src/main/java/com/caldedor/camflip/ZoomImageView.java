package com.caldedor.camflip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import util.NullChecks;

/* ZoomImageView, for displaying the processed image.
* Presents a transformed bitmap; touch events are captured by a
* ZoomImageViewGestureOverlay instance.
*/
public class ZoomImageView extends AppCompatImageView
{
  /* Intended maximum and minimum allowed for zoomScale. */
  public final float minZoom = 0.05f;
  public final float maxZoom = 10.0f;
  /* A cache of screen-coordinate-to-image-coordinate conversion information. */
  public final float[] matrixValues = new float[9];
  /* View-width/view-height.  As distinct from image width/height. */
  public float viewWidth;
  public float viewHeight;
  /* Image width/height.  Typically measured in pixels. */
  public float imageWidth;
  public float imageHeight;
  /* Matrix for transforming the image. */
  public Matrix imageMatrix = new Matrix();
  /* The amount the retrieved image needs to be rotated to display correctly (in degrees). */
  public float rotation = 0.0f;       //Image view rotation as offered by MainActivity.
  /* Matrix designed to restore imgImage to its at-rest/untransformed state. */
  public final Matrix baseMatrix = new Matrix();
  /* Bitmap source for imgImage. */
  public Bitmap sourceBitmap = null;
  /* Temporary Matrix.  Used during offset calculations. */
  public final Matrix tempMatrix = new Matrix();
  /* Storage for scaled and/or translated coordinates. */
  public final PointF imageFocus = new PointF();    //Focus relative to original image.
  public final PointF focusPoint = new PointF();  //Modified for image flips.
  public final PointF viewCenter = new PointF();
  /* Crop Rect.  Used to achieve any required offset adjustments and for cropping. */
  public final Rect cropRect = new Rect();
  /* Current gesture state of imgImage. */
  public int pendingState = 0;
  /* First finger/pointer Point. */
  public PointF touchStart = new PointF();
  /* Midpoint between multiple pointers. */
  public PointF touchMid = new PointF();
  /*Relative to view size and valid image co-ordinate scaling for the view (a scaling multiple). */
  public float zoomScale = 1.0f;
  /* Relative to width/height image ratio and valid image co-ordinate scaling for the view (a scaling multiple). */
  public float fitScale = 1.0f;
  /* Reference to the attached Activity.  Used for callback purposes. */
  public MainActivity mainActivity;
  public int filterMode;
  public int viewMode;
  public int colorMode = 0;
  public int appliedColorMode = -1;
  public int brightness = 0;
  public int contrast = 0;
  public int appliedContrast = -1;
  public int appliedBrightness = -1;
  public float blurAmount = 0.0f;
  public float appliedBlurAmount = -1;
  /**
   * Static, so it is shared by every instance.
   */
  public static Thread renderThread;
  public final Handler mainHandler;
  public long lastClickTime = 0;
  /**
   * In milliseconds, compared with System.currentTimeMillis differences.
   */
  public final long doubleTapTimeout = 500;
  public int orientation = 0;
  public boolean horizontalFlip = false;
  public boolean verticalFlip = false;

  public boolean multiTouchActive = false;
  public int firstPointerId = -1;
  public int secondPointerId = -1;
  public float pinchStartDistance = 0;

  /* Constructor used when inflating from XML. */
  public ZoomImageView (Context c, AttributeSet a)
  {
    super(c, a);
    //Make ZoomImageView (an ImageView) clickable.
    super.setClickable(true);
    //Set the default (at-rest) state for imgImage (move down low and right).
    imageMatrix.setTranslate(1f, 1f);
    //Apply the imgImage state to imgImage.
    setImageMatrix(imageMatrix);
    //Used for imgImage scaling.  Will be replicated within imageMatrix.
    setScaleType(ScaleType.MATRIX);
    //Define a Handler for use by worker threads.
    mainHandler = new Handler(Looper.getMainLooper());
  } //ZoomImageView();

  /* Distance between two pointers of a touch event. */
  public static float pointerDistance(int first, int second, MotionEvent event)
  {
    float x = event.getX(first) - event.getX(second);
    float y = event.getY(first) - event.getY(second);
    // For example, pointers 3 apart in x and 4 apart in y give a distance of 5.
    return (float)Math.sqrt(y * y + x * x);
  } //pointerDistance();

  /* Cancels (ceases) an existing render stage attempt, then starts a new thread to render an updated output image. */
  public final void restartRender()
  {
    if (sourceBitmap == null)
    {
      return;
    } //if
    // renderThread is static, so this interrupts a render started by any ZoomImageView.
    // Interrupting only sets a flag, which renderBitmap checks at two points.
    if (renderThread != null)
    {
      renderThread.interrupt();
    }
    renderThread = null;
    // Renders only when a setting differs from its last applied value. The applied fields are -1
    // after setImageBitmap, so the fresh source is always rendered once, even with every setting
    // at 0.
    if (brightness != appliedBrightness
        || contrast != appliedContrast
        || blurAmount != appliedBlurAmount
        || colorMode != appliedColorMode)
    {
      renderThread = new Thread(() -> { try { renderBitmap(); } catch (InterruptedException e) { } });
      renderThread.start();
    } //if
  } //restartRender();

  /* Removes the displayed image and its source bitmap. */
  public final void clearImage()
  {
    // A render under way is dropped first, so it neither reads the cleared source nor shows it.
    if (renderThread != null)
    {
      renderThread.interrupt();
    }
    renderThread = null;
    // Calls the superclass, because the override would dereference the null bitmap.
    super.setImageBitmap(null);
    sourceBitmap = null;
    // The drawing cache is deprecated from API 28, so it is only destroyed below that level.
    if (Build.VERSION.SDK_INT < 28)
    {
      destroyDrawingCache();
    } //if
  } //clearImage();

  /* Takes the source image Bitmap, applies any filtering/blur/etc., then displays the result in a fast and safe way. */
  public final void renderBitmap()
      throws InterruptedException
  {
    final Bitmap source = sourceBitmap;
    // Thread.interrupted() clears the flag as it reads it. A render that has passed the second
    // check still posts its result, which is shown only while it is still the current render.
    if (Thread.interrupted()
        || !Thread.currentThread().isAlive())
    {
      throw new InterruptedException();
    }

    //Create a Bitmap for pixel manipulations and Canvas/Paint operations.
    Bitmap tempBitmap = source.copy(Bitmap.Config.ARGB_8888, true);
    //If required, create an internal clone of the source image with the required filter(s), to use as a source image.
    if (brightness != 0
        || contrast != 0)
    {
      //Clone the source bitmap and apply the required filter to it.
      Paint paintFilter;
      Canvas canvasFilter;
      paintFilter = new Paint();
      paintFilter.setColorFilter(NullChecks.createColorFilter(brightness, contrast, 0));
      canvasFilter = new Canvas(tempBitmap);
      // Draws the bitmap onto a canvas backed by itself, so the colour filter is applied in place.
      // This needs the mutable copy made above.
      canvasFilter.drawBitmap(tempBitmap, 0, 0, paintFilter);
    } //if
    else
    {
      //Clone the source bitmap without applying any filtering to it.
      tempBitmap = Bitmap.createBitmap(source);
    }

    if (Thread.interrupted()
        || !Thread.currentThread().isAlive())
    {
      throw new InterruptedException();
    }

    //Re-apply any previously-applied color mode and blur amount alterations to imgImage.
    if (colorMode != 0
        || blurAmount > 0)
    {
      tempBitmap = mainActivity.applyFilter(tempBitmap, colorMode, blurAmount);
    } //if
    final Bitmap resultBitmap = tempBitmap;
    final Thread render = Thread.currentThread();
    // The display and the applied snapshot are committed on the main thread through mainHandler,
    // because views may only be changed there. The render itself runs on renderThread.
    Runnable commitImage = () -> { if (renderThread == render) applyBitmapAndSnapshot(this, resultBitmap); };
    mainHandler.post(commitImage);
  } //renderBitmap();

  /* Draws the specified Bitmap onto self.  Records the filters, etc. applied to the bitmap drawn. */
  public static void applyBitmapAndSnapshot(ZoomImageView view, Bitmap input)
  {
    // If displaying fails, the applied fields keep their old values, so the next restartRender
    // renders again.
    try
    {
      view.setDisplayedBitmap(input);
      view.appliedBrightness = view.brightness;
      view.appliedContrast = view.contrast;
      view.appliedBlurAmount = view.blurAmount;
      view.appliedColorMode = view.colorMode;
    } //try
    catch (Exception e)
    {
      //Failures to display the rendered bitmap are ignored.
    } //catch
  } //applyBitmapAndSnapshot();

  /* Displays a bitmap without resetting the source image or its transformations. */
  private void setDisplayedBitmap(Bitmap bitmap)
  {
    // Calls the superclass directly, because the setImageBitmap override resets every setting and
    // starts a render. Going through it, each render result would trigger another render.
    super.setImageBitmap(bitmap);
  } //setDisplayedBitmap();

  /* Overrides setImageBitmap() for the system ImageView class.
  * Stores a copy of the bitmap as the source image, resets all transformations,
  * filters and related activity controls, then starts rendering the image.
  */
  @Override
  public void setImageBitmap(Bitmap bitmap)
  {
    //Take a duplicate of the source bitmap, represented with the required colour space.
    sourceBitmap = bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
    //Set imgImage.scaleX and scaleY to 1 if they have values other than 1.
    setScaleX(1f);
    setScaleY(1f);
    //Assign default values to a range of specified mode and status identifiers.
    verticalFlip = false;
    horizontalFlip = false;
    pendingState = 0;
    colorMode = 0;
    // The applied fields are set to -1 so that restartRender sees a difference from the defaults
    // of 0.
    appliedColorMode = -1;
    brightness = 0;
    contrast = 0;
    appliedBrightness = -1;
    appliedContrast = -1;
    appliedBlurAmount = -1;
    blurAmount = 0;
    touchStart = new PointF();
    touchMid = new PointF();
    zoomScale = 1.0f;
    if (renderThread != null)
    {
      renderThread.interrupt();
    }
    //Wipe the reference to any now-invalid thread that may have been in play.
    renderThread = null;
    // Restores the fit-and-centre matrix saved by onMeasure. onMeasure rebuilds imageMatrix with
    // setScale before showing it.
    imageMatrix = new Matrix(baseMatrix);
    restartRender();
    //Record the required details of the provided image.
    imageWidth = bitmap.getWidth();
    imageHeight = bitmap.getHeight();
    mainActivity.filterMode = 0;
    // mainActivity must have been set through setMainActivity before any image is shown.
    NullChecks.checkNotNull(mainActivity.blurLabelImage);
    mainActivity.blurLabelImage.setText(mainActivity.getResources().getString(R.string.seekBarBlur_lbBlur));
    mainActivity.updateColorModeButton(mainActivity.filterMode);
    //Reset the state of the mirror-flips side control buttons.
    if (mainActivity.horizFlipButton != null)
    {
      mainActivity.horizFlipButton.setSelected(false);
    } //if
    if (mainActivity.vertFlipButton != null)
    {
      mainActivity.vertFlipButton.setSelected(false);
    } //if
    //Reset filters seekbar slider position.
    if (mainActivity.blurSeekBarImage == null)
    {
      NullChecks.throwUninitialized("seekBarBlurImage");
      // throw null raises a NullPointerException, so setProgress is never reached with a null seek
      // bar.
      throw null;
    }
    mainActivity.blurSeekBarImage.setProgress(0);
  } //setImageBitmap()

  /* Captures the displayed ImageView image, crops it to the precise details of the pre-zoom
  * view screen, and sends the result to the primary activity.
  */
  public final void captureCroppedBitmap()
  {
    //Get the current imgImage image Bitmap.
    Bitmap tempC = ((BitmapDrawable)getDrawable()).getBitmap();
    //Get the existing transformation Matrix of the bitmap being cloned from.
    Matrix outMatrix = new Matrix(getMatrix());
    //Adjust for natural image rotation and imgImage rotation.
    outMatrix.postRotate(orientation + rotation);
    //Apply the desired transformations.
    tempC = Bitmap.createBitmap(tempC, 0, 0, tempC.getWidth(), tempC.getHeight(), outMatrix, false);
    /* Calculate the zoomed size of imgImage.  Then calculate the size of the view
    * area to crop (represents the area of view visible through imgImage).
    */
    float zoomedInWidth = viewWidth / fitScale / zoomScale / 2.0f;
    float zoomedInHeight = viewHeight / fitScale / zoomScale / 2.0f;
    //Swap the width/height of the zoomed view in the event of landscape mode.
    if (rotation == 90.0f
        || rotation == 270.0f)
    {
      zoomedInWidth = viewHeight / fitScale / zoomScale / 2.0f;
      zoomedInHeight = viewWidth / fitScale / zoomScale / 2.0f;
    } //if
    //If no focus has been recorded yet, default to the image centre.
    if (viewCenter.x <= 0)
    {
      viewCenter.x = imageWidth / 2.0f;
      viewCenter.y = imageHeight / 2.0f;
    } //if
    //Map the focus onto the rotated and flipped bitmap.
    if (rotation == 90.0f)
    {
      focusPoint.y = viewCenter.x;
      focusPoint.x = imageHeight - viewCenter.y;
      //If mirrored.
      if (horizontalFlip)
      {
        focusPoint.y = imageWidth - viewCenter.x;
      } //if
      if (verticalFlip)
      {
        focusPoint.x = viewCenter.y;
      } //if
    } //if
    else
    {
      if (rotation == 180.0f)
      {
        focusPoint.x = imageWidth - viewCenter.x;
        focusPoint.y = imageHeight - viewCenter.y;
        //If mirrored.
        if (horizontalFlip)
        {
          focusPoint.x = viewCenter.x;
        } //if
        if (verticalFlip)
        {
          focusPoint.y = viewCenter.y;
        } //if
      } //if
      else
      {
        if (rotation == 270.0f)
        {
          focusPoint.y = imageWidth - viewCenter.x;
          focusPoint.x = viewCenter.y;
          //If mirrored.
          if (horizontalFlip)
          {
            focusPoint.y = viewCenter.x;
          } //if
          if (verticalFlip)
          {
            focusPoint.x = imageHeight - viewCenter.y;
          } //if
        } //if
        else
        {
          //No rotation.
          focusPoint.x = viewCenter.x;
          focusPoint.y = viewCenter.y;
          //If mirrored.
          if (horizontalFlip)
          {
            focusPoint.x = imageWidth - viewCenter.x;
          } //if
          if (verticalFlip)
          {
            focusPoint.y = imageHeight - viewCenter.y;
          } //if
        } //else
      } //else
    } //else
    int rectLeft = Math.round(focusPoint.x - zoomedInWidth);
    int rectTop = Math.round(focusPoint.y - zoomedInHeight);
    int rectRight = Math.round(focusPoint.x + zoomedInWidth);
    int rectBottom = Math.round(focusPoint.y + zoomedInHeight);
    final Rect targetRect = cropRect;
    targetRect.set(rectLeft, rectTop, rectRight, rectBottom);
    // createBitmap requires the rectangle to lie inside tempC with a positive width and height.
    if (targetRect.left < 0)
    {
      targetRect.left = 0;
    } //if
    if (targetRect.top < 0)
    {
      targetRect.top = 0;
    } //if
    //Account for rectangle boundaries.
    if (rotation != 90.0f
        && rotation != 270.0f)
    {
      //Scale for unrotated/upside-down rotations.
      if (targetRect.width() > imageWidth)
      {
        targetRect.right = targetRect.left + (int)imageWidth;
      } //if
      if (targetRect.height() > imageHeight)
      {
        targetRect.bottom = targetRect.top + (int)imageHeight;
      } //if
    } //if
    else
    {
      //Scale for quarter-turn rotations.
      if (targetRect.width() > imageHeight)
      {
        targetRect.right = targetRect.left + (int)imageHeight;
      } //if
      if (targetRect.height() > imageWidth)
      {
        targetRect.bottom = targetRect.top + (int)imageWidth;
      } //if
    } //else
    //A focus near the right or bottom edge moves the rectangle back inside the bitmap.
    if (targetRect.right > tempC.getWidth())
    {
      targetRect.offset(tempC.getWidth() - targetRect.right, 0);
    } //if
    if (targetRect.bottom > tempC.getHeight())
    {
      targetRect.offset(0, tempC.getHeight() - targetRect.bottom);
    } //if
    //Crop.
    Bitmap tempBitmap;
    tempBitmap = Bitmap.createBitmap(tempC, targetRect.left,
        targetRect.top,
        targetRect.width(),
        targetRect.height());
    mainActivity.saveBitmap(tempBitmap); //Sends the Bitmap to MainActivity;
  } // captureCroppedBitmap();

  /* Overrides ImageView.performClick().
  * Takes note of when a user-click occurred, then checks for a double-click.
  * If a double-click is detected, the image appearance reverts (deletes) all transformations.
  */
  @Override
  public final boolean performClick()
  {
    long thisClickTime = System.currentTimeMillis();
    // Two clicks under 500 ms apart count as a double tap while an image is held. lastClickTime is
    // not updated on a double tap, so a third click within 500 ms of the first click also resets.
    if ((thisClickTime - lastClickTime) < doubleTapTimeout
        && sourceBitmap != null)
    {
      //The user double-clicked.  Update imgImage display with source image contents.
      setImageBitmap(sourceBitmap);
      //Will make the effects of this action obvious.
      mainActivity.showMessage("(image reset)");
      mainActivity.scheduleDelayedTask();
    } //if
    else
    {
      //This was a separate click.
      //Flag up the latest event.
      lastClickTime = thisClickTime;
    } //else
    //Notifies any OnClickListener.
    return super.performClick();
  } //performClick();

  /* Updates viewCenter to the original image coordinate that is currently at the center of the view.
  * Should be called after any movement.
  */
  public final void updateFocusPoint()
  {
    Matrix temp = imageMatrix;
    float[] mVal = matrixValues;
    temp.getValues(mVal);
    float x = mVal[Matrix.MTRANS_X];
    float y = mVal[Matrix.MTRANS_Y];
    //Obtain the matching image transform focus co-ordinates.
    float focusX = viewWidth / 2 + (0 - x);
    float focusY = viewHeight / 2 + (0 - y);
    viewCenter.x = (focusX / (zoomScale * fitScale));
    viewCenter.y = (focusY / (zoomScale * fitScale));
  } //updateFocusPoint();

  @Override
  public final void requestLayout()
  {
    super.requestLayout();
  } //requestLayout();

  /* Sizes the view to the activity's view dimensions, then fits, centres
  * and re-applies any zoom to the image within it.
  */
  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    //Grab the latest rotation setting.
    this.rotation = mainActivity.getDisplayRotation();
    //Get the current view size, swapping width/height for rotated orientations.
    if (orientation != 0
        && orientation != 180)
    {
      //Rotated by 90, which is why rotation = 90 or 270.
      //w/h swapped from what is shown.
      this.viewWidth = mainActivity.viewHeight;
      this.viewHeight = mainActivity.viewWidth;
    } //if
    else
    {
      //Normal view.
      this.viewWidth = mainActivity.viewWidth;
      this.viewHeight = mainActivity.viewHeight;
    } //else
    //Fitting/insetting imgImage to imgImage view.
    //Obtain a scale factor for fitting image into imgImage view.
    fitScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
    //Apply the scale factor to transform the image.
    imageMatrix.setScale(fitScale, fitScale);
    //Centering the scaled image within the view.
    //Obtain leftover screen width/height space and center the image evenly within that space.
    float leftOver = viewHeight - fitScale * imageHeight;
    float leftOverWidth = viewWidth - fitScale * imageWidth;
    imageMatrix.postTranslate(leftOverWidth / 2, leftOver / 2);
    //Save the base matrix (can always be referred to restore the original centering/zooming, etc.).
    baseMatrix.set(imageMatrix);
    //Record the measure specs (of the view).
    setMeasuredDimension((int)viewWidth, (int)viewHeight);
    //Now imgImage is centered within the view.
    //Set the current imgImage position to take any defined pre-zoom into account.
    if (zoomScale != 1.0f)
    {
      imageMatrix.postScale(zoomScale, zoomScale, viewWidth / 2, viewHeight / 2);
      // Zooms of 1 or less are not recentred on viewCenter.
      if (zoomScale > 1)
      {
        //Get the imgImage TLC at present, relative to view dimensions rather than image dimensions.
        Matrix temp = imageMatrix;
        float[] mVal = matrixValues;
        temp.getValues(mVal);
        float x = mVal[Matrix.MTRANS_X];      //Horizontal difference from image cutoff (left is +).
        float y = mVal[Matrix.MTRANS_Y];      //Vertical difference from image cutoff (DOWN is +).
        //Obtain the matching image transform focus co-ordinates.
        float focusX = viewWidth / 2 + (0 - x);    //View coord.
        float focusY = viewHeight / 2 + (0 - y);  //View coord.
        //Then reverse the zoom scaling and viewport first-row-left offset to get to matching original image coordinates.
        focusX = focusX / (zoomScale * fitScale);
        focusY = focusY / (zoomScale * fitScale);
        float offsetX;
        float offsetY;
        // At 90 and 270 degrees the stored focus axes are swapped relative to the view.
        if (rotation == 90.0f
            || rotation == 270.0f)
        {
          //To account for landscape orientation.
          offsetX = viewCenter.y - focusY;
          offsetY = viewCenter.x - focusX;
        } //if
        else
        {
          offsetX = viewCenter.x - focusX;
          offsetY = viewCenter.y - focusY;
        } //else
        // Converts the image-pixel offset back to view pixels.
        float postTranslateX = offsetX * zoomScale * fitScale;
        float postTranslateY = offsetY * zoomScale * fitScale;
        Matrix temp2 = tempMatrix;
        temp2.set(imageMatrix);
        temp2.postTranslate(postTranslateX, postTranslateY);
        //Check if the centre point is still not centered.
        //If not, perform required adjustments.
        temp2.getValues(mVal);
        x = mVal[Matrix.MTRANS_X];
        y = mVal[Matrix.MTRANS_Y];
        //Obtain the matching image coordinates.
        focusX = viewWidth / 2 + (0 - x);
        focusY = viewHeight / 2 + (0 - y);
        //Then reverse the zoom scaling again to get to matching original image coordinates.
        imageFocus.x = focusX / (zoomScale * fitScale);
        imageFocus.y = focusY / (zoomScale * fitScale);
        //Prepare the crop Rect for offset correction purposes.
        float zoomedInWidth = viewWidth / fitScale / zoomScale / 2.0f;
        float zoomedInHeight = viewHeight / fitScale / zoomScale / 2.0f;
        focusPoint.x = imageFocus.x;
        focusPoint.y = imageFocus.y;
        // A flipped view shows mirrored coordinates, so the crop is measured on the mirrored
        // image.
        if (horizontalFlip)
        {
          focusPoint.x = imageWidth - imageFocus.x;
        } //if
        if (verticalFlip)
        {
          focusPoint.y = imageHeight - imageFocus.y;
        } //if
        int rectLeft = Math.round(focusPoint.x - zoomedInWidth);
        int rectTop = Math.round(focusPoint.y - zoomedInHeight);
        int rectRight = Math.round(focusPoint.x + zoomedInWidth);
        int rectBottom = Math.round(focusPoint.y + zoomedInHeight);
        Rect zoomedRect = cropRect;
        zoomedRect.set(rectLeft, rectTop, rectRight, rectBottom);
        float offsetAdjustX = 0;
        float offSetAdjustY = 0;
        //Check for Left + Right cutoff.
        if (zoomedRect.width() >= imageWidth)
        {
          if ((focusPoint.x != imageWidth / 2)
              && (imageWidth - zoomedRect.right) != zoomedRect.left)
          {
            offsetAdjustX = (zoomedRect.left - (imageWidth - zoomedRect.right)) / 2;
            offsetAdjustX = offsetAdjustX * zoomScale * fitScale;
          } //if
        } //if
        else
        {
          // The rectangle is narrower than the image here, so at most one of these edges can
          // overhang.
          if (zoomedRect.left < 0)
          {
            offsetAdjustX = zoomedRect.left * zoomScale * fitScale;
          } //if
          if (zoomedRect.right > imageWidth)
          {
            offsetAdjustX = (zoomedRect.right - imageWidth) * zoomScale * fitScale;
          } //if
        } //else
        //Check for Top + Bottom cutoff.
        if (zoomedRect.height() >= imageHeight)
        {
          if ((focusPoint.y != imageHeight / 2)
              && (imageHeight - zoomedRect.bottom) != zoomedRect.top)
          {
            offSetAdjustY = (zoomedRect.top - (imageHeight - zoomedRect.bottom)) / 2;
            offSetAdjustY = offSetAdjustY * zoomScale * fitScale;
          } //if
        } //if
        else
        {
          if (zoomedRect.top < 0)
          {
            offSetAdjustY = zoomedRect.top * zoomScale * fitScale;
          } //if
          if (zoomedRect.bottom > imageHeight)
          {
            offSetAdjustY = (zoomedRect.bottom - imageHeight) * zoomScale * fitScale;
          } //if
        } //else
        //Apply correction translation.
        if (horizontalFlip)
        {
          offsetAdjustX = offsetAdjustX * -1;
        } //if
        if (verticalFlip)
        {
          offSetAdjustY = offSetAdjustY * -1;
        } //if
        postTranslateX += offsetAdjustX;
        postTranslateY += offSetAdjustY;
        // Negated because a positive offset means the content must move left or up.
        imageMatrix.postTranslate((0 - postTranslateX), (0 - postTranslateY));    //left is +v, down is +v.
      } //if
    } //if
    //Display the result.
    setImageMatrix(imageMatrix);
    // Recomputes viewCenter from the final translation, so the next measure keeps this centre.
    updateFocusPoint();
  } //onMeasure();

  /* Sets the blur amount and re-renders if it changed. */
  public void setBlurAmount(float amount)
  {
    // Without a sourceBitmap the value is only stored, and setImageBitmap will reset it to 0.
    if (blurAmount != amount)
    {
      blurAmount = amount;
      restartRender();
    } //if
  } //setBlurAmount();

  /* Sets the color mode and re-renders if it changed. */
  public void setColorMode(int colorMode)
  {
    if (this.colorMode != colorMode)
    {
      this.colorMode = colorMode;
      restartRender();
    } //if
  } //setColorMode();

  /* Mirrors the image horizontally. */
  public void setHFlip(boolean flip)
  {
    horizontalFlip = flip;
    // Flipping uses the View's scale, not imageMatrix, and captureCroppedBitmap picks it up
    // through getMatrix().
    setScaleX(flip ? -1f : 1f);
  } //setHFlip();

  /* Rotates the view by the given angle. */
  public void setImageRotation(float rotation)
  {
    // Rotates the whole view. This is separate from the rotation field, which onMeasure reads from
    // mainActivity.
    this.setRotation(rotation);
  } //setImageRotation();

  public void setMainActivity(MainActivity frmMain)
  {
    mainActivity = frmMain;
  } //setMainActivity();

  /* Records the current device orientation. */
  public void setOrientation(int degrees)
  {
    // Decides onMeasure's width/height swap and is added to the capture rotation.
    orientation = degrees;
  }

  /* Mirrors the image vertically. */
  public void setVFlip(boolean flip)
  {
    verticalFlip = flip;
    setScaleY(flip ? -1f : 1f);
  } //setVFlip();
} //class ZoomImageView();
