package com.caldedor.camflip;

import android.app.Application;

/* Custom application class.
 * Nothing of significance.
 */
public final class CamFlipApplication extends Application
{
  @Override
  public final void onCreate()
  {
    // Only calls through to the superclass, and no app-wide state is set up.
    super.onCreate();
  }
}
