/*
 * Provides the image button that switches cameras and keeps its accessibility description in step
 * with the current facing. It starts hidden and shows the "normal" icon, or "pressed" while
 * disabled. Its placement comes either from an alternate layout in view fractions or from the
 * source in dp, whichever setter ran last. updateLayout turns that choice into RelativeLayout
 * margins and size, swapping axes when the button is rotated for landscape.
 */
package com.belritra.barcodepicker.viewfinder.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera.CameraInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.display.DensityResources;
import app.display.ScreenUtils;
import app.geometry.PointSize;
import app.widget.RotatedLogoButton;

@SuppressLint("ViewConstructor")
public class CameraSwitchButton extends RotatedLogoButton {
  private String frontDescription;
  private String backDescription;
  
  private PointSize altLayout;
  
  /**
   * Back-facing by default, so setBackDescription applies its text immediately while
   * setFrontDescription only stores it.
   */
  public int facing = CameraInfo.CAMERA_FACING_BACK;
  /**
   * Stored and returned only; nothing here reads it.
   */
  private int visibilityMode = 0;
  private boolean leftAligned = false;
  
  private boolean altLayoutEnabled = false;
  
  public CameraSwitchButton(Context context, boolean landscapeRotated) {
    super(context, new PointSize(0.05f, 0.01f, 40, 40), landscapeRotated ? 270 : 0);
    this.leftAligned = landscapeRotated;
    this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    this.setBackgroundColor(Color.TRANSPARENT);
    this.setVisibility(View.GONE);
    this.showLogo("normal");
    applyIcons(context);
  }
  
  public void applyIcons(Context context) {
    int switchCamIconResource = DensityResources.getResourceId(context, "camera_swap_icon", "raw");
    this.putLogoResource("normal", switchCamIconResource);
    int switchCamIconPressedResource = DensityResources.getResourceId(context, "camera_swap_icon_pressed", "raw");
    this.putLogoResource("pressed", switchCamIconPressedResource);
  
    // Order matters: setSource runs last and clears the alternate-layout flag, leaving the dp
    // source placement in effect.
    this.setAltLayout(new PointSize(0.05f, 0.01f, 40, 40));
    this.setSource(new PointSize(15, 15, 40, 40));
    setBackDescription("Camera Switch (Currently back-facing)");
    setFrontDescription("Camera Switch (Currently front-facing)");
  }
  
  public void setVisibilityMode(int visibilityMode) {
    this.visibilityMode = visibilityMode;
  }
  public void setFrontDescription(String description) {
    this.frontDescription = description;
    if (this.facing == CameraInfo.CAMERA_FACING_FRONT) {
      setContentDescription(description);
    }
  }
  
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    showLogo(enabled ? "normal" : "pressed");
  }
  public int getVisibilityMode() {
    return visibilityMode;
  }
  public void setAltLayout(PointSize altLayout) {
    this.altLayout = altLayout;
    this.altLayoutEnabled = true;
  }
  public void setBackDescription(String description) {
    this.backDescription = description;
    if (this.facing == CameraInfo.CAMERA_FACING_BACK) {
      setContentDescription(description);
    }
  }
  public void setFacing(int facing) {
    this.facing = facing;
    if (facing == CameraInfo.CAMERA_FACING_BACK) {
      setContentDescription(backDescription);
    } else {
      setContentDescription(frontDescription);
    }
  }
  
  @Override
  public void setSource(PointSize source) {
    super.setSource(source);
    this.altLayoutEnabled = false;
  }
  
  public void updateLayout(int viewfinderWidth, int viewfinderHeight, int statusBarHeight) {
    PointSize sizeAndPos = altLayoutEnabled ? this.altLayout : this.source;
    int marginLeft;
    int marginTop;
    if (altLayoutEnabled) {
      // Alternate placement in fractions: 0.05 of a 1080 px width is 54 px, and 0.01 of 1920 px
      // plus a 48 px status bar is 67 px.
      marginLeft = (int)(viewfinderWidth * sizeAndPos.x);
      marginTop = (int)(viewfinderHeight * sizeAndPos.y) + statusBarHeight;
    } else {
      marginLeft = ScreenUtils.dpToPx(this.getContext(), (int)sizeAndPos.x);
      marginTop = ScreenUtils.dpToPx(this.getContext(), (int)sizeAndPos.y);
    }
    int height = ScreenUtils.dpToPx(this.getContext(), sizeAndPos.height);
    // Keeps the source aspect ratio at the pixel height: 40×40 dp at density 2 gives an 80×80 px
    // button.
    int width = (int)((float)sizeAndPos.width / (float)sizeAndPos.height * height );
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
    // Rotated for landscape the button sits top-left, with the horizontal and vertical margins
    // swapped to match the 270° turn; otherwise it sits top-right.
    if (leftAligned) {
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      params.leftMargin = marginTop;
      params.topMargin = marginLeft;
    } else {
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      params.topMargin = marginTop;
      params.rightMargin = marginLeft;
    }
    this.setPadding(0, 0, 0, 0);
    this.setLayoutParams(params);
  }
}
