/*
 * Declares a RotatedLogoButton subclass created through a protected no-argument constructor and
 * overriding showLogo.
 */
package com.belritra.barcodepicker.viewfinder.controls;

import android.annotation.SuppressLint;

import app.widget.RotatedLogoButton;

@SuppressLint("ViewConstructor")
public class PlaceholderButton extends RotatedLogoButton {
  
  @Override
  public void showLogo(String key) {
    throw new NullPointerException();
  }

  protected PlaceholderButton() {
    super(null, null, 0);
  }
}
