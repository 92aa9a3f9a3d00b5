/*
 * Provides the torch toggle button, whose icon and accessibility description follow the camera
 * flash mode. There are four logo keys: off and on for the stable modes, and their pressed
 * variants for transitions. The showLogo override sets the description from whichever key is
 * current. Placement comes from an alternate layout in view fractions or a dp source, whichever
 * setter ran last. updateLayout turns that choice into RelativeLayout margins.
 */
package com.belritra.barcodepicker.viewfinder.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.camera.CameraController;
import app.display.DensityResources;
import app.display.ScreenUtils;
import app.geometry.PointSize;
import app.widget.RotatedLogoButton;

@SuppressLint("ViewConstructor")
public class TorchButton extends RotatedLogoButton {
  private PointSize altLayout;
  /**
   * Stored and returned only; nothing here reads it.
   */
  private boolean active = true;
  private boolean altLayoutEnabled = false;
  
  private String onDescription;
  private String offDescription;
  
  private final boolean bottomAligned;
  
  public TorchButton(Context context, boolean landscapeRotated) {
    super(context, new PointSize(15, 15, 40, 40), landscapeRotated ? 270 : 0);
    this.bottomAligned = landscapeRotated;
    this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    this.setBackgroundColor(Color.TRANSPARENT);
    this.setVisibility(View.GONE);
    // applyIcons shows "off" again after registering the images. setOffDescription then applies
    // the off text because that key is current.
    this.showOff();
    applyIcons(context);
  }
  
  public void applyIcons(Context context) {
    int showOffResId = DensityResources.getResourceId(context, "flashlight_turn_on_icon", "raw");
    this.putLogoResource("off", showOffResId);
    int showOffPressedResId = DensityResources.getResourceId(context, "flashlight_turn_on_icon_pressed", "raw");
    this.putLogoResource("off_pressed", showOffPressedResId);
    int showOnResId = DensityResources.getResourceId(context, "flashlight_turn_off_icon", "raw");
    this.putLogoResource("on", showOnResId);
    int showOnPressedResId = DensityResources.getResourceId(context, "flashlight_turn_off_icon_pressed", "raw");
    this.putLogoResource("on_pressed", showOnPressedResId);
    
    this.setAltLayout(new PointSize(0.05f, 0.01f, 40, 40));
    // Runs after setAltLayout and clears its flag, leaving the dp source placement in effect.
    this.setSource(new PointSize(15, 15, 40,40));
    this.showLogo("off");
    
    setOffDescription("Torch Switch (Currently Off)");
    setOnDescription("Torch Switch (Currently On)");
  }
  
  public boolean isActive() {
    return active;
  }
  
  public void showOff() {
    this.showLogo("off");
  }
  
  public void showOn() {
    this.showLogo("on");
  }
  
  public void setAltLayout(PointSize altLayout) {
    this.altLayout = altLayout;
    this.altLayoutEnabled = true;
  }
  
  public void setOnDescription(String onDescription) {
    this.onDescription = onDescription;
    // Applied at once only while an on icon is showing; otherwise showLogo picks the text up on
    // the next switch to an on key.
    if (getCurrentKey().equals("on") || getCurrentKey().equals("on_pressed")) {
      setContentDescription(onDescription);
    }
  }
  
  public void setOffDescription(String offDescription) {
    this.offDescription = offDescription;
    if (getCurrentKey().equals("off") || getCurrentKey().equals("off_pressed")) {
      setContentDescription(offDescription);
    }
  }
  
  public void setActive(boolean active) {
    this.active = active;
  }
  
  @Override
  public void setSource(PointSize source) {
    super.setSource(source);
    this.altLayoutEnabled = false;
  }
  
  public void updateLayout(int viewfinderWidth, int viewfinderHeight, int statusBarHeight) {
    PointSize sizeAndPos = this.altLayoutEnabled ? this.altLayout : this.source;
    int marginLeft;
    int marginTop;
    if (altLayoutEnabled) {
      marginLeft = (int)(viewfinderWidth * sizeAndPos.x);
      marginTop = (int)(viewfinderHeight * sizeAndPos.y) + statusBarHeight;
    } else {
      marginLeft = ScreenUtils.dpToPx(getContext(), (int)sizeAndPos.x);
      marginTop = ScreenUtils.dpToPx(getContext(), (int)sizeAndPos.y);
    }
    int height = ScreenUtils.dpToPx(getContext(), sizeAndPos.height);
    int width = (int)((float)sizeAndPos.width / (float)sizeAndPos.height * height );
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
    // Rotated for landscape the button sits bottom-left, with the margins swapped to match the
    // 270° turn; otherwise it sits top-left.
    if (bottomAligned) {
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      params.leftMargin = marginTop;
      params.bottomMargin = marginLeft;
    } else {
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      params.topMargin = marginTop;
      params.leftMargin = marginLeft;
    }
    this.setPadding(0, 0, 0, 0);
    this.setLayoutParams(params);
  }
  
  public void setTorchState(CameraController.FlashMode state) {
    // Only the stable OFF and ON modes leave the button enabled; any transitional mode disables
    // it.
    boolean shouldBeEnabled = (state == CameraController.FlashMode.OFF) || (state == CameraController.FlashMode.ON);
    // Returns when the enabled state already matches, so the icon changes only on a move between a
    // stable mode and a transitional one.
    if (isEnabled() == shouldBeEnabled) return;
    
    setEnabled(shouldBeEnabled);
    if (state == CameraController.FlashMode.ON) {
      showOn();
    } else if (state == CameraController.FlashMode.OFF) {
      showOff();
    } else if (state == CameraController.FlashMode.SWITCHING_OFF) {
      showLogo("on_pressed");
    } else {
      showLogo("off_pressed");
    }
  }

  @Override
  public void showLogo(String key) {
    super.showLogo(key);
    // The keys off and off_pressed take the off text; any other key takes the on text.
    if (getCurrentKey().equals("off") || getCurrentKey().equals("off_pressed")) {
      setContentDescription(offDescription);
    } else {
      setContentDescription(onDescription);
    }
  }
}
