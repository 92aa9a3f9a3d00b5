/*
 * Holds the viewfinder settings shared by every shape: portrait and landscape rectangles as 0–1
 * fractions of the view, the view's pixel size, colours, corner radius and visibility flags. draw
 * converts the rectangle for the current display rotation into pixels and draws the logo watermark
 * when enabled. It then passes the rectangle to the subclass's drawShape if the viewfinder is
 * visible. The constructor fixes the density and creates the logo before running initDefaults. It
 * copies another instance's settings only after the defaults are set, so the copied values win.
 */
package com.belritra.barcodepicker.viewfinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.belritra.barcodepicker.viewfinder.controls.LogoWatermark;

import app.display.ScreenUtils;

/*!
 * @brief Base class for all viewfinders.
 * 
 * Subclasses draw the viewfinder itself by implementing drawShape.
 */
public abstract class ViewfinderBase {
  private static final float NORMALIZED_VIEWFINDER_DEFAULT_TOP = 0.3f;
  private static final float NORMALIZED_VIEWFINDER_DEFAULT_RIGHT = 0.95f;
  private static final float NORMALIZED_VIEWFINDER_DEFAULT_BOTTOM = 0.7f;
  private static final int DEFAULT_STROKE_COLOR = Color.rgb(57, 192, 204); 
  
  protected final LogoWatermark logo;
  private Context context;
  private boolean visible;
  private int color;
  private int strokeColor;
  private RectF landscapeRect;
  private RectF portraitRect;
  private int viewWidth;
  private int viewHeight;
  private boolean animated;
  private boolean portrait;
  private boolean showLogo = true;
  private int cornerRadius;
  private float density = 0;
  
  
  /**
   * Default rectangles as fractions of view width and height: landscape spans 5–95 % across and
   * portrait 20–80 %, both 30–70 % down. Each call replaces the stored RectF objects with new
   * ones.
   */
  private void initDefaultRects() {
    landscapeRect = new RectF(
        0.050000012f, 
        NORMALIZED_VIEWFINDER_DEFAULT_TOP,
        NORMALIZED_VIEWFINDER_DEFAULT_RIGHT,
        NORMALIZED_VIEWFINDER_DEFAULT_BOTTOM);
    portraitRect = new RectF(
        0.19999999f, 
        NORMALIZED_VIEWFINDER_DEFAULT_TOP,
        0.8f,
        NORMALIZED_VIEWFINDER_DEFAULT_BOTTOM);
  }
  
  public ViewfinderBase(Context context, boolean rotated, ViewfinderBase copyFrom) {
    this.context = context;
    portrait = rotated;
    // Measuring 100 dp keeps two decimals through integer rounding: 275 px gives 2.75. This must
    // precede initDefaults, whose setters call toPixels.
    density = ScreenUtils.dpToPx(context, 100) * 0.01f;
    logo = new LogoWatermark(context, portrait);
    initDefaults();
    if (copyFrom != null) {
      copyFrom.copySettingsTo(this);
    }
  }

  /**
   * Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
   */
  protected int toPixels(int dp) {
    return Math.round(density * dp);
  }
  
  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  void setShowLogo(boolean showLogoFlag) {
    showLogo = showLogoFlag;
  }

  public void setAnimated(boolean animated) {
    this.animated = animated;
  }
  
  public RectF getLandscapeRect() {
    return landscapeRect;
  }
  
  public int getStrokeColor() {
    return this.strokeColor;
  }
  
  public boolean isAnimated() {
    return animated;
  }
  
  protected boolean isPortrait() {
    return this.portrait;
  }
  
  /*!
   * Converts the normalized viewfinder rectangle for the current display rotation into view
   * coordinates. An out-of-bounds rectangle is reset to the defaults.
   */
  protected Rect getViewfinderRect() {
    boolean portraitSettings = false;
    // Rotation 0 or 180 selects the portrait rectangle; 90 or 270 selects the landscape one.
    if ((ScreenUtils.getRotationDegrees(context) == 0) || (ScreenUtils.getRotationDegrees(context) == 180)) {
      portraitSettings = true;
    }
    
    RectF normalizedRectangle = portraitSettings ? portraitRect : landscapeRect;

    boolean viewfinderInvalid = false;
    
    // Horizontal limits are checked first and the vertical ones only when those pass, so one call
    // logs at most one of the two limit messages.
    if ((normalizedRectangle.left < 0.005f) || (normalizedRectangle.right > 0.995)) {
      Log.e("BelritraBarcodeScanner", "The viewfinder can't extend past the picker's view on either side of the x axis - resetting to defaults");
      viewfinderInvalid = true;
    } else if ((normalizedRectangle.top < 0.03f) || (normalizedRectangle.bottom > 0.97f)) {
      Log.e("BelritraBarcodeScanner", "The viewfinder can't extend past the picker's view on either side of the y axis - resetting to defaults\"");
      normalizedRectangle.bottom = 0.97f;
      viewfinderInvalid = true;
    }
    
    if (viewfinderInvalid) {
      Log.e("BelritraBarcodeScanner", "Check your settings for the scanningHotSpot and viewfinder size and adjust them to fit within the picker's view.");
      initDefaultRects();
      
      // Retrieve the correct rectangle from the stored settings.
      normalizedRectangle = portraitSettings ? portraitRect : landscapeRect;
    }
    
    // Each edge is the fraction times the view size, truncated: portrait defaults on a 1080×1920
    // view give (216, 576, 864, 1344). Until setViewSize runs both sizes are zero, so every edge
    // is 0.
    return new Rect(
        (int)(normalizedRectangle.left * viewWidth), 
        (int)(normalizedRectangle.top * viewHeight), 
        (int)(normalizedRectangle.right * viewWidth), 
        (int)(normalizedRectangle.bottom * viewHeight));
  }
  
  /*!
   * Whether the BelritraLogo watermark is drawn next to the viewfinder shape.
   */
  public boolean isLogoVisible() {
    // Portrait instances never report the logo as visible; subclasses add their own size checks.
    return showLogo && !portrait;
  }

  public RectF getPortraitRect() {
    return this.portraitRect;
  }
  
  /*!
   * The converted width is not stored here; subclasses apply it themselves.
   */
  public void setStrokeWidth(int width) {
    width = toPixels(width);
  }
  
  public void setStrokeColor(int strokeColor) {
    this.strokeColor = strokeColor;
  }
  
  /**
   * Goes through the public setters so a subclass target's overrides run, such as one updating its
   * paint colour. The rectangles are passed by reference, so both instances then share the same
   * RectF objects. Corner radius, stroke width and the logo flag are not copied.
   */
  protected void copySettingsTo(ViewfinderBase copyTarget) {
    copyTarget.setVisible(visible);
    copyTarget.setColor(color);
    copyTarget.setStrokeColor(strokeColor);
    copyTarget.setLandscapeRect(landscapeRect);
    copyTarget.setPortraitRect(portraitRect);
    copyTarget.setAnimated(animated);
  }
  
  public int getCornerRadius() {
    return cornerRadius;
  }
  
  public void setCornerRadius(int cornerRadius) {
    this.cornerRadius = cornerRadius;
  }
  
  public void setColor(int color) {
    this.color = color;
  }
  
  protected void setViewSize(int viewWidth, int viewHeight) {
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
  }
  
  public void setLandscapeRect(RectF normalizedRect) {
    this.landscapeRect = normalizedRect;
  }

  public void setPortraitRect(RectF normalizedRect) {
    this.portraitRect = normalizedRect;
  }

  public int getColor() {
    return this.color;
  }
  
  /**
   * The logo is drawn whenever showLogo is set, even when the shape is hidden. isLogoVisible tells
   * it whether the shape leaves a gap, which changes where the logo is placed.
   */
  public final void draw(Canvas canvas) {
    Rect boundingRect = getViewfinderRect();
    
    if (showLogo) {
      logo.draw(context, canvas, viewHeight, boundingRect, isLogoVisible());
    }

    if (!visible) {
      return;
    }

    drawShape(context, canvas, boundingRect);
  }

  /**
   * Runs from the base constructor, so a subclass override must create any state its overridden
   * setters use before calling this.
   */
  protected void initDefaults() {
    viewWidth = 0;
    viewHeight = 0;
    initDefaultRects();
    setVisible(true);
    setColor(Color.WHITE);
    setStrokeColor(DEFAULT_STROKE_COLOR);
    setCornerRadius(10);
    setStrokeWidth(1);
    setAnimated(false);
  }
  
  /*!
  * Method to be implemented by each viewfinder shape.
  *
  * @param viewfinderBounds Where the viewfinder is supposed to be drawn.
  */
  abstract void drawShape(Context context, Canvas canvas, Rect viewfinderBounds);
}
