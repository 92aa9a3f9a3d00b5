/*
 * Declares a RelativeLayout subclass created through a protected no-argument constructor, with a
 * refresh method that subclasses can override.
 */
package com.belritra.barcodepicker.viewfinder.controls;

import android.annotation.SuppressLint;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class OverlayLayout extends RelativeLayout {
  
  protected OverlayLayout() {
    super(null);
  }
  
  public void refresh() {
    throw new NullPointerException();
  }
}
