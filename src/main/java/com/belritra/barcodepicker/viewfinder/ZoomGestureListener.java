package com.belritra.barcodepicker.viewfinder;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.belritra.barcodepicker.engine.EngineThread;

public class ZoomGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
  final EngineThread engine;
  final ScaleGestureDetector detector;
  
  float pinchScale = 1.0f;
  float initialZoom = 0.0f;
  
  boolean enabled = true;
  
  ZoomGestureListener(Context context, EngineThread engine) {
    this.detector = new ScaleGestureDetector(context, this);
    this.engine = engine;
  }
  
  /*!
  * Passes touch events to the pinch-to-zoom detector while enabled.
  */
  public void handleTouchEvent(MotionEvent event) {
    if (enabled) {
      detector.onTouchEvent(event);
    }
  }
  
  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    // Accumulate the pinch scaling and combine it with the zoom taken at pinch start.
    pinchScale *= this.detector.getScaleFactor();
    
    // Example: with initialZoom 0.2 and pinchScale 1.5, 0.7 × 1.5 gives 1.05, and subtracting
    // 0.5 gives 0.55.
    float zoom = (initialZoom + 0.5f) * pinchScale;
    // Clamp the zoom into the [0,1] interval.
    final float normalizedZoom = Math.max(0.0f, Math.min(1.0f, (zoom - 0.5f)));
    engine.setZoom(normalizedZoom);
    
    return true;
  }

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    initialZoom = engine.getZoom();
    // Each pinch scales relative to the zoom at its start.
    pinchScale = 1.0f;

    return true;
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {
    // No cleanup required
  } 
}
