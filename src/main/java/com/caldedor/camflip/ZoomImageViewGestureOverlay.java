package com.caldedor.camflip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/* ZoomImageViewGestureOverlay class.
* A simple View that captures touchscreen events, then passes pointer motion information to the existing ImageView.
*/
public class ZoomImageViewGestureOverlay extends View
{

  /**
   * Starts null until setZoomImageView is called.
   */
  public ZoomImageView zoomImageView;

  //Constructor used when inflating from XML.
  public ZoomImageViewGestureOverlay(Context context,
                                     AttributeSet attrs)
  {
    super(context, attrs);
    //Make ZoomImageViewGestureOverlay (a view) clickable.
    super.setClickable(true);
    //Set imgImage view onTouch listener event.
    this.setOnTouchListener(new ZoomImageTouchListener(this));
  } //ZoomImageViewGestureOverlay();


  //Intentionally empty.
  public void setOrientation(int degrees)
  {
  } // setOrientation();

  public void setZoomImageView(ZoomImageView zoomImageView)
  {
    this.zoomImageView = zoomImageView;
  } //setZoomImageView();
} //class ZoomImageViewGestureOverlay()
