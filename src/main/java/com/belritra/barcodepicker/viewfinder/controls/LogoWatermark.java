/*
 * Draws the logo beside the viewfinder rectangle and reports the width and margin that the
 * viewfinder reserves for it. The constructor picks a logo resource and tint by screen density and
 * wraps them in a CachedLogo. draw fetches the bitmap and scales it to 6 dp tall. It places the
 * logo by rotation and by whether the shape leaves a gap for it.
 */
package com.belritra.barcodepicker.viewfinder.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import app.display.DensityResources;
import app.display.ScreenUtils;
import app.image.filter.BitmapDrawer;
import app.widget.CachedLogo;

public class LogoWatermark {
  private final int width;
  private final int margin;
  
  private boolean rotated = false;
  
  private final CachedLogo logoImage;

  public LogoWatermark(Context context, boolean rotated) {
    this.rotated = rotated;
    
    width = ScreenUtils.dpToPx(context, 40);
    margin = ScreenUtils.dpToPx(context, 12);
    
    // Two dp in pixels selects the image: above 6 (density over 3) the 3x file, above 2 the 2x
    // file, otherwise the base file.
    int factor = ScreenUtils.dpToPx(context, 2);
    
    String resourceName;
    int tintColor;
    if (factor > 6) {
      resourceName = "belritra_logo3x";
      tintColor = 0xFDAE8F45;
    } else if (factor > 2) {
      resourceName = "belritra_logo2x";
      tintColor = 0xABD9502F;
    } else {
      resourceName = "belritra_logo";
      tintColor = 0xB473047B;
    }
    
    int logoResourceId = DensityResources.getResourceId(context, resourceName, "raw");
    logoImage = new CachedLogo(logoResourceId, tintColor);
  }
  
  public int getMargin() {
    return margin;
  }
  
  public int getWidth() {
    return width;
  }
  
  public void draw(Context context, Canvas canvas, int windowHeight, Rect boundingRect, boolean shapeDrawn) {
    Bitmap logoBitmap = logoImage.getBitmap(context);
    if (logoBitmap == null) {
      return;
    }

    int height = 6;
    int computedHeight = ScreenUtils.dpToPx(context, height);
    // Keeps the bitmap's aspect ratio in integer arithmetic: a 300×45 bitmap at 12 px height is
    // drawn 80 px wide.
    int computedWidth = (int) (logoBitmap.getWidth() * computedHeight / logoBitmap.getHeight());
    
    int logoX;
    int logoY;
    if (rotated) {
      logoX = boundingRect.right;
      logoY = windowHeight - boundingRect.bottom;
    } else {
      logoX = boundingRect.right;
      // With a gap in the stroke the logo is centred on the bottom edge, its right edge 2 dp left
      // of the gap's end. Otherwise it sits 10 dp below the rectangle, right-aligned with it.
      if (shapeDrawn) {
        logoY = boundingRect.bottom - (computedHeight / 2);
      } else {
        logoY = boundingRect.bottom + ScreenUtils.dpToPx(context, 5);
      }
    }
    if (rotated) {
      logoX += ScreenUtils.dpToPx(context, 5);
    } else {
      if (shapeDrawn) {
        logoX += ScreenUtils.dpToPx(context, -2) - margin;
      } else {
        logoY += ScreenUtils.dpToPx(context, 5);
      }
    }
    
    if (rotated) {
      // Drawing is rotated 270°, so the y position is shifted by the scaled width.
      BitmapDrawer.drawFiltered(context, canvas, logoBitmap, logoX, logoY + computedWidth, computedWidth, computedHeight, false, 270, 0);
    } else {
      // Align the logo to the right edge, the remaining part of its reserved area will remain empty.
      BitmapDrawer.drawFiltered(context, canvas, logoBitmap, logoX - computedWidth, logoY, computedWidth, computedHeight, false, 0, 0);
    }
  }
}
