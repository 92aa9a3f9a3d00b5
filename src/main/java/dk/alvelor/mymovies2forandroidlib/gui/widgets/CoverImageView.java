/*
 * Shows a bitmap scaled to fit and centered in the view through an image matrix, and lets the user
 * pinch-zoom it between the fitted size and maxScale and drag it while zoomed. onMeasure computes
 * the fit scale, centering offsets, fitted image size and pan limits on each measure until
 * onSizeChanged sets layoutDone. The scale and touch listeners then post-multiply that one matrix
 * and clamp its translation against maxOffsetX and maxOffsetY. setImageBitmap must come before the
 * first measure, because the bitmap size feeds the fit scale. A CoverTouchListener may veto a zoom
 * and hears whether the image is zoomed in.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Custom view for displaying cover images with zooming and panning.
 *
 */
public class CoverImageView extends ImageView
{
	/**
	 * Shared by onMeasure, the scale listener and the touch listener; each change only shows once
	 * it is pushed with setImageMatrix.
	 */
	private final Matrix matrix = new Matrix();
	
	// Identifiers so we can just the touch mode
	static final int NO_TOUCH = 0;
	/**
	 * ANY_TOUCH allows one-finger panning; SCALING, set when a pinch starts, blocks panning until
	 * a down or up event resets the mode.
	 */
	static final int ANY_TOUCH = 1;
	static final int SCALING = 2;
	
	private int touchMode = NO_TOUCH;
	/**
	 * Updated after each pan step, so every move applies only the distance since the previous
	 * event.
	 */
	private final PointF lastTouchPoint = new PointF();
	/**
	 * Where the finger first went down; ACTION_UP compares the release point against it to detect
	 * a tap.
	 */
	private final PointF downPoint = new PointF();
    	
	private float maxScale = 3.0f;
	/**
	 * Zoom relative to the fitted size: 1 means fitted, and it is kept within 1..maxScale.
	 */
	private float currentScale = 1.0f;
	
	private float viewWidth;
	private float viewHeight;
	
	/**
	 * While zoomed, the matrix translation is held in [-maxOffsetX, 0] and [-maxOffsetY, 0].
	 */
	private float maxOffsetX;
	private float maxOffsetY;
	/**
	 * Size in view pixels of the fitted image at currentScale 1.
	 */
	private float imageWidth;
	private float imageHeight;
	
	/**
	 * Margins that center the fitted image; they also shrink the pan limits.
	 */
	private float offsetX;
	private float offsetY;
	
	private float bitmapWidth;
	private float bitmapHeight;
	
	/**
	 * Once true, onMeasure returns early, so repeated measures don't reset zoom and pan.
	 */
	private boolean layoutDone = false;
	
	private CoverTouchListener zoomListener;
	private final ScaleGestureDetector scaleDetector;
	/**
	 * Scratch buffer for Matrix.getValues; index 2 is the x translation and index 5 the y
	 * translation.
	 */
	private final float[] matrixValues;
	
	public interface CoverTouchListener
	{
		public boolean onZoomStart(CoverImageView coverImageView);
		public void onZoomChanged(boolean maxZoomed);
	}
	
	/**
	 * Records the bitmap size for the next onMeasure; a null bitmap leaves the previous size in
	 * place.
	 */
	public void setImageBitmap(Bitmap bitmap)
	{
		super.setImageBitmap(bitmap);
		if(bitmap != null) // It's not really documented when this can be null, but we test anyway
		{
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		}
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		public boolean onScale(ScaleGestureDetector detector)
		{
			float scaleFactor = detector.getScaleFactor();
			// Each event's factor is limited to 0.95..1.05, so a fast pinch zooms gradually.
			scaleFactor = Math.min(Math.max(MIN_ZOOM, scaleFactor), MAX_ZOOM);
			
			float origScale = currentScale;
			currentScale *= scaleFactor;
			
			// Example: currentScale 2.9 with factor 1.05 gives 3.045, so currentScale becomes 3
			// and the factor applied is 3 / 2.9, about 1.034.
			if(currentScale > maxScale)
			{
                currentScale = maxScale;
                scaleFactor = maxScale / origScale;
            }
			else if (currentScale < 1)
			{
                currentScale = 1;
                scaleFactor = 1 / origScale;
            }
			
			// Example: view 400 wide, offsetX 50, scale 2 gives 800 - 400 - 200 = 200, so x may
			// range from -200 to 0.
			maxOffsetX = viewWidth * currentScale - viewWidth - (2 * offsetX * currentScale);
			maxOffsetY = viewHeight * currentScale - viewHeight - (2 * offsetY * currentScale);

			// While the zoomed image still fits inside the view on either axis, it scales around
			// the view center so it stays centered there.
			if (imageWidth * currentScale <= viewWidth || imageHeight * currentScale <= viewHeight)
			{
	            matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
				
				if(scaleFactor < 1)
				{
					matrix.getValues(matrixValues);
		            float x = matrixValues[2];
		            float y = matrixValues[5];	            
		            
		            if(scaleFactor < 1)
		            {
		                // Only the axis on which the image overflows the view has its translation
		                // pulled back into range.
		                if(Math.round(imageWidth * currentScale) < viewWidth)
		                {
		                    if (y < -maxOffsetY)
		                        matrix.postTranslate(0, -(y + maxOffsetY));
		                    else if (y > 0)
		                        matrix.postTranslate(0, -y);
		                }
		                else
		                {
		                    if (x < -maxOffsetX)
		                        matrix.postTranslate(-(x + maxOffsetX), 0);
		                    else if (x > 0)
		                        matrix.postTranslate(-x, 0);
		                }
		            }
				}
			}
			else
			{
	            // The image overflows on both axes, so zoom follows the pinch focus; when
	            // shrinking, any gap opened at an edge is pulled back.
	            matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
	
	            matrix.getValues(matrixValues);
	            float x = matrixValues[2];
	            float y = matrixValues[5];
	            if(scaleFactor < 1)
	            {
	                if (x < -maxOffsetX)
	                    matrix.postTranslate(-(x + maxOffsetX), 0);
	                else if (x > 0)
	                    matrix.postTranslate(-x, 0);
	
	                if (y < -maxOffsetY)
	                    matrix.postTranslate(0, -(y + maxOffsetY));
	                else if (y > 0)
	                    matrix.postTranslate(0, -y);
	            }
			}
			// result = true, as the listener has modified the state of the
			// object she was observing. So the detector triggers its gesture end listener.
			if(zoomListener!=null)
				zoomListener.onZoomChanged(currentScale > 1.0f);
			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			// Without a listener every pinch is accepted; returning false stops the detector from
			// delivering this gesture.
			boolean result = true;
			if(zoomListener != null)
				result = zoomListener.onZoomStart(CoverImageView.this);
			if (result)
				touchMode = SCALING;
			return result;
		}
	}
    
	public CoverImageView(Context context)
	{
		super(context);
		
		super.setClickable(true);
	
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		// onMeasure overwrites this with setScale, so it applies only before the first measure.
		matrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		
		setImageMatrix(matrix);
		// The MATRIX scale type makes the ImageView draw with the matrix above instead of fitting
		// the image itself.
		setScaleType(ScaleType.MATRIX);
		
		setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The detector sees each event first, so a pinch can switch touchMode to SCALING
				// before the move handling below.
				scaleDetector.onTouchEvent(event);
				
	            matrix.getValues(matrixValues);
	            float x = matrixValues[2];
	            float y = matrixValues[5];
	            PointF curr = new PointF(event.getX(), event.getY());
	            
	            switch (event.getAction())
	            {	                
	                case MotionEvent.ACTION_POINTER_UP:
	               		touchMode = NO_TOUCH;
	               		break;
	                case MotionEvent.ACTION_DOWN:
	                	lastTouchPoint.set(event.getX(), event.getY());
	                	downPoint.set(lastTouchPoint);
	                	touchMode = ANY_TOUCH;
	                	break;
	                case MotionEvent.ACTION_MOVE:
	                    // No panning during or after a pinch until a new ACTION_DOWN.
	                    if(touchMode == ANY_TOUCH)
	                    {
	                    	float deltaX = curr.x - lastTouchPoint.x;
	                    	float deltaY = curr.y - lastTouchPoint.y;
	                        
	                        float scaleWidth = Math.round(imageWidth * currentScale);
	                        float scaleHeight = Math.round(imageHeight * currentScale);
	                        // A zoomed image narrower than the view drops horizontal movement, and
	                        // a shorter one drops vertical movement. Example: y = -50 and deltaY =
	                        // 80 would give 30 > 0, so deltaY becomes 50 and the top edge stops at
	                        // 0.
	                        if (scaleWidth < viewWidth)
	                        {
	                            deltaX = 0;
	                            if (y + deltaY > 0)
	                            	deltaY = -y;
	                            else if (y + deltaY < -maxOffsetY)
	                            	deltaY = -(y + maxOffsetY);
	                        }
	                        else if (scaleHeight < viewHeight)
	                        {
	                            deltaY = 0;
	                            if (x + deltaX > 0)
	                            	deltaX = -x;
	                            else if (x + deltaX < -maxOffsetX)
	                            	deltaX = -(x + maxOffsetX);
	                        }
	                        else
	                        {
	                            if (x + deltaX > 0)
	                            	deltaX = -x;
	                            else if (x + deltaX < -maxOffsetX)
	                            	deltaX = -(x + maxOffsetX);
	
	                            if (y + deltaY > 0)
	                            	deltaY = -y;
	                            else if (y + deltaY < -maxOffsetY)
	                            	deltaY = -(y + maxOffsetY);
	                        }
	                        matrix.postTranslate(deltaX, deltaY);
	                        lastTouchPoint.set(curr.x, curr.y);
	                }
	                break;
                	
	                case MotionEvent.ACTION_UP:
	                	touchMode = NO_TOUCH;
	                	int showOverlay = 0;
	                    int xDiff = (int) Math.abs(curr.x - downPoint.x);
	                    int yDiff = (int) Math.abs(curr.y - downPoint.y);
	                    // A release within 10 pixels of the down point on both axes counts as a
	                    // tap and calls performClick, which fires any click listener.
	                    if (xDiff < 10 && yDiff < 10)
	                    	showOverlay++;
	                    
	                    if (showOverlay == 1)
	                    	performClick();
	                    break;
	            }
            
	            // Applies the changed matrix and redraws after every event.
	            setImageMatrix(matrix);
				invalidate();
				
				return true;
			}
		});
	}
	
	// Maximum/Minimum Zoom levels
    private static final float MAX_ZOOM = 1.05f;
    private static final float MIN_ZOOM = 0.95f;
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {    
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // We should keep our original layout if we are already done!
        if(layoutDone)
        	return;
        
        // Get width and height of the view
	    viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Taken straight from the spec, whatever its mode.
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
	  
        // Calculate the scale to fit the view
        float scale = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
	    matrix.setScale(scale, scale);
       	setImageMatrix(matrix);
      	// A new layout resets the zoom and tells the listener the image is not zoomed.
      	currentScale = 1f;
      	if(zoomListener != null)
      		zoomListener.onZoomChanged(false);
      	
      	// Center the image
	    offsetY = viewHeight - (scale * bitmapHeight) ;
	    offsetX = viewWidth - (scale * bitmapWidth);
	    
		// In the example, offsetX = (400 - 300) / 2 = 50 and offsetY = 0.
		offsetY = offsetY / 2;
		offsetX = offsetX / 2;
		matrix.postTranslate(offsetX, offsetY);
		
		// Gives 300x600 in the example, the fitted image size.
		imageWidth = viewWidth - (2 * offsetX);
		imageHeight = viewHeight - (2 * offsetY);

		// At scale 1 this equals -2 * offset: -100 horizontally and 0 vertically in the example.
		maxOffsetX = viewWidth * currentScale - viewWidth - (2 * offsetX * currentScale);
		maxOffsetY = viewHeight * currentScale - viewHeight - (2 * offsetY * currentScale);
		
	    setImageMatrix(matrix);
    }

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// This ensures that we don't adjust anything if we are done with our layout
		// We can get here after onMeasure() if the view real estate needs to be
		// adjusted, but onMeasure() gets run several times and we don't want that.
		layoutDone = true;
	}
	
	public void setZoomListener(CoverTouchListener zoomListener)
	{
		this.zoomListener = zoomListener;
	}

	/**
	 * Clearing it lets the next onMeasure fit the image again and reset the zoom.
	 */
	public void setLayoutDone(boolean layoutDone)
	{
		this.layoutDone = layoutDone;
	}
}
