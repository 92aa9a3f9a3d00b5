/*
 * Draws the viewfinder as a stroked rounded rectangle whose bottom edge leaves a gap for the logo
 * watermark when the logo fits. The outline is built into a Path and rebuilt only when drawShape
 * receives different bounds. The Paint carries the colour and the pixel stroke width pushed in by
 * the overridden setters. Both objects are created in initDefaults, which the base constructor
 * runs, so they exist before any setter touches them.
 */
package com.belritra.barcodepicker.viewfinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

public class RoundedRectViewfinder extends ViewfinderBase {
  /**
   * Bounds the cached path was built for; null forces a build. Only the rectangle is compared, so
   * a new corner radius or logo visibility shows only after the next change of bounds.
   */
  private Rect lastBounds = null;
  private Path path;
  private Paint strokePaint;
    
  
  public RoundedRectViewfinder(Context context, boolean rotated) {
    this(context, rotated, null);
  }

  public RoundedRectViewfinder(Context context, boolean rotated, ViewfinderBase copyFrom) {
    super(context, rotated, copyFrom);
  }
  
  
  /**
   * Curves from (x0,y0) to (x2,y2) with each control point 0.55222845 of the way from its endpoint
   * toward the corner (x1,y1), which approximates a quarter circle.
   */
  private void curveCorner(float x0, float y0, float x1, float y1, float x2, float y2) {
    path.cubicTo((x1 - x0) * 0.55222845f + x0, (y1 - y0) * 0.55222845f + y0, (x1 - x2) * 0.55222845f + x2, (y1 - y2) * 0.55222845f + y2, x2, y2);
  }
  
  @Override
  void drawShape(Context context, Canvas canvas, Rect viewfinderRect) {
    if ((lastBounds == null) || (lastBounds.equals(viewfinderRect) == false)) {
      path.reset();
      
      int watermarkWidth = logo.getWidth();
      int watermarkMargin = logo.getMargin();
      int watermarkPadding = 0;
      boolean includeWatermark = isLogoVisible();
      if (includeWatermark) {
        watermarkPadding = toPixels(2);
      } else {
        watermarkWidth = 0;
        watermarkMargin = 0;
      }
      
      // Calculate a proper corner radius
      int rectCornerRadius =  Math.min(viewfinderRect.height() / 2, Math.min(viewfinderRect.width() / 2, toPixels(getCornerRadius())));
      if (includeWatermark) {
        path.moveTo(viewfinderRect.right - watermarkWidth - watermarkPadding * 2 - watermarkMargin, viewfinderRect.bottom);
      } else {
        path.moveTo(viewfinderRect.right - rectCornerRadius, viewfinderRect.bottom);
      }
      path.lineTo(viewfinderRect.left + rectCornerRadius, viewfinderRect.bottom);
      curveCorner(viewfinderRect.left + rectCornerRadius, viewfinderRect.bottom, viewfinderRect.left, viewfinderRect.bottom, viewfinderRect.left, viewfinderRect.bottom - rectCornerRadius);
      path.lineTo(viewfinderRect.left, viewfinderRect.top + rectCornerRadius);
      curveCorner(viewfinderRect.left, viewfinderRect.top + rectCornerRadius, viewfinderRect.left, viewfinderRect.top, viewfinderRect.left + rectCornerRadius, viewfinderRect.top);
      path.lineTo(viewfinderRect.right - rectCornerRadius, viewfinderRect.top);
      curveCorner(viewfinderRect.right - rectCornerRadius, viewfinderRect.top, viewfinderRect.right, viewfinderRect.top, viewfinderRect.right, viewfinderRect.top + rectCornerRadius);
      path.lineTo(viewfinderRect.right, viewfinderRect.bottom - rectCornerRadius);
      curveCorner(viewfinderRect.right, viewfinderRect.bottom - rectCornerRadius, viewfinderRect.right, viewfinderRect.bottom, viewfinderRect.right - rectCornerRadius, viewfinderRect.bottom);
      
      // Leave a gap in the bottom edge for the logo watermark
      if (includeWatermark) {
        // The unstroked stretch between this end and the start point is the logo width plus two
        // paddings wide. With an 80 px logo, 24 px margin and 4 px padding it runs from right−112
        // to right−24.
        path.lineTo(viewfinderRect.right - watermarkMargin, viewfinderRect.bottom);
      } else {
        path.lineTo(viewfinderRect.right - rectCornerRadius, viewfinderRect.bottom);
      }
      lastBounds = viewfinderRect;
    }
    
    canvas.drawPath(path, strokePaint);
  }
  
  @Override
  public void setColor(int color) {
    super.setColor(color);
    strokePaint.setColor(color);
  }
  
  @Override
  public void setCornerRadius(int radius) {
    super.setCornerRadius(radius);
  }
  
  
  @Override
  public void setStrokeWidth(int width) {
    super.setStrokeWidth(width);
    strokePaint.setStrokeWidth(toPixels(width));
  }
  
  @Override
  protected void initDefaults() {
    // Created before super.initDefaults, whose setColor and setStrokeWidth calls reach this
    // class's overrides and write to strokePaint.
    path = new Path();
    strokePaint = new Paint();
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setAntiAlias(true);
    strokePaint.setFilterBitmap(true);
    strokePaint.setAntiAlias(true);
    strokePaint.setFilterBitmap(true);
    super.initDefaults();
  }
  
  @Override
  public boolean isLogoVisible() {
    // The logo, its margin and both corner radii must fit inside the rectangle's width, and the 6
    // dp logo height inside its height.
    int includedWatermarkWidth = logo.getWidth() + logo.getMargin() + getCornerRadius() * 2;
    int includedWatermarkHeight = toPixels(6 /*The BelritraLogo height*/);
    Rect viewfinderRect = getViewfinderRect();
    
    return super.isLogoVisible() && (includedWatermarkWidth < viewfinderRect.width()) && (includedWatermarkHeight < viewfinderRect.height());
  }
}
