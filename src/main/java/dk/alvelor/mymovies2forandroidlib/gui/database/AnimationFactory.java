/*
 * Builds ready-to-start view animations for showing, hiding, popping, flipping and resizing views.
 * Most factory methods set up a stock alpha or scale animation and attach a listener that changes
 * the view's visibility at its start or end, so the visibility flag matches what the animation
 * leaves on screen. Fill-after is set where the last frame must stay after the animation stops.
 * The nested classes compute their own per-frame matrix or layout height in applyTransformation,
 * which the framework calls with interpolatedTime running from 0 to 1.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class AnimationFactory {

		/**
		 * Alpha goes from transparent to opaque on a decelerating curve; it neither keeps the last
		 * frame nor touches visibility, so the caller must make the view visible itself.
		 */
		public static Animation fadeIn(long aDurationInMilliSeconds) {
			final Animation fadeIn = new AlphaAnimation(0.0f, 1.00f);

			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setDuration(aDurationInMilliSeconds);

			return(fadeIn);
		}

		/**
		 * A zero-length identity scale (1 to 1 on both axes) that serves only to run its end
		 * listener, which makes the view visible.
		 */
		public static Animation scaleInShow(final View aView) {
			final ScaleAnimation anim = new ScaleAnimation(1, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

			anim.setDuration(0);

			anim.setFillAfter(true);
			anim.setInterpolator(new LinearInterpolator());

			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					aView.setVisibility(View.VISIBLE);
				}
			});

			return anim;
		}

		/**
		 * Shrinks the view to nothing about its center over 100 ms; fill-after holds the collapsed
		 * frame until the end listener sets the view INVISIBLE.
		 */
		public static Animation scaleOutHide(final View aView) {
			final ScaleAnimation anim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	        anim.setDuration(100);
			anim.setFillAfter(true);
			anim.setInterpolator(new LinearInterpolator());

			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					aView.setVisibility(View.INVISIBLE);
				}
			});

			return anim;
		}
	
		/* Call this function to make the view 'pop' out */
		public static Animation popIn(final View aView) {
			// The view is made visible when the pop starts, because it grows from scale 0 and
			// would otherwise stay hidden while the animation plays.
			final Animation scaleXacion = new PopAnimation(aView);
			scaleXacion.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
					aView.setVisibility(View.VISIBLE);
				}
				public void onAnimationEnd(Animation arg0) {}
				public void onAnimationRepeat(Animation arg0) {}
			});
			return scaleXacion;
		}
		
		/**
		 * Scales the view from 0 up past full size to 1.4 and back to 1, keeping its center still.
		 */
		private static class PopAnimation extends Animation {
			
			private View view = null;
			
			PopAnimation(final View view){
				this.view = view;
			}
			/**
			 * A new Camera gives an identity matrix, so getMatrix resets the transformation each
			 * frame before scaling. Up to t 0.7 the scale is 2t, reaching 1.4; after that it falls
			 * by (t-0.7)*4/3, ending at 1.0 when t is 1. Translating by half-size minus scaled
			 * half-size keeps the center fixed: for a width of 200, half is 100, and at t 0.35 the
			 * scale is 0.7, so x shifts by 30.
			 */
			@Override
			protected void applyTransformation(final float interpolatedTime, final Transformation t){			
				final Matrix matrix=t.getMatrix();			
				final float width=view.getWidth()/2;
				final float height=view.getHeight()/2;
				final Camera myCamera = new Camera();
				myCamera.getMatrix(matrix);			
				if(interpolatedTime<0.7){
					final double a = (interpolatedTime)*2;
					matrix.postScale((float)a, (float)a);
					matrix.postTranslate(((float)(width-(width*a))), (float)(height-(a*height)));
				}
				else{
					final double a = 1.4-((interpolatedTime-0.7)*(1.3333333333333335));
					matrix.postScale((float)a, (float)a);
					matrix.postTranslate(((float)(width-(width*a))), (float)(height-(a*height)));
				}						
			}

			/**
			 * Duration, fill-after and linear timing are set here, so every PopAnimation runs 200
			 * ms and keeps its final full-size frame.
			 */
			public void initialize(final int width,final int height, final int parentWidth,final int parentHeight) {
				super.initialize(width, height, parentWidth, parentHeight);
				setDuration(200);
				setFillAfter(true);
				setInterpolator(new LinearInterpolator());
			}
			
		}
	
	/**
	 * Like fadeIn, but keeps the final opaque frame and sets the view VISIBLE as the fade starts,
	 * so a hidden view is shown.
	 */
	public static Animation fadeInShow(final View aView, final long aDurationInMilliSeconds) {
		final Animation fadeIn = new AlphaAnimation(0.0f, 1.00f);

		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setFillAfter(true);
		fadeIn.setDuration(aDurationInMilliSeconds);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				aView.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {}
		});

		return fadeIn;
	}


	/**
	 * Scale is 0 on both axes from the start with zero duration; fill-after keeps the view
	 * collapsed and the end listener marks it INVISIBLE.
	 */
	public static Animation hideInstantly(final View aView) {
		final ScaleAnimation anim = new ScaleAnimation(0, 0, 0, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		anim.setDuration(0);
		anim.setFillAfter(true);
		anim.setInterpolator(new LinearInterpolator());

		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				aView.setVisibility(View.INVISIBLE);
			}
		});

		return anim;
	}

	/**
	 * A 3D flip animation rotating around the Y axis.
	 */
	public static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private final float centerX;
		private final float centerY;
		private Camera camera;

		/**
		 * Creates a new flip animation between the two given degree values.
		 *
		 * @param fromDegrees The start angle.
		 * @param toDegrees The end angle.
		 * @param centerX The X coordinate of the rotation center.
		 * @param centerY The Y coordinate of the rotation center.
		 */
		public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			this.centerX = centerX;
			this.centerY = centerY;
		}

		/**
		 * The camera is created here, so applyTransformation relies on the framework calling
		 * initialize first.
		 */
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);

			camera = new Camera();
		}

		/**
		 * The angle is interpolated linearly: from 0 to 180 degrees, t 0.5 gives 90. Saving and
		 * restoring the camera keeps each frame's rotation independent of the last. Translating by
		 * minus the center before the rotation and back after it makes the flip turn about
		 * centerX, centerY instead of the top-left corner.
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			final float centerX = this.centerX;
			final float centerY = this.centerY;
			final Camera cam = this.camera;

			final Matrix matrix = t.getMatrix();

			cam.save();
			cam.rotateY(fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime));
			cam.getMatrix(matrix);
			cam.restore();

			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}

	/**
	 * Grows the view from height 0 to the height it had when built, both visually (vertical scale
	 * 0 to 1 from the top edge) and in layout, by rewriting the layout params each frame.
	 */
	public static class ExpandAnimation extends ScaleAnimation {

		private View view = null;
		private ViewGroup.LayoutParams layoutParams = null;
		private int originalHeight = 0;

		/**
		 * getHeight is read once here, so the view must already be laid out; an unmeasured view
		 * reports 0 and nothing would expand.
		 */
		public ExpandAnimation(View view) {
			super(1, 1, 0, 1);
			setDuration(500);
			this.view = view;
			this.layoutParams = view.getLayoutParams();
			this.originalHeight = ExpandAnimation.this.view.getHeight();
		}

		/**
		 * An INVISIBLE view is switched to VISIBLE on the first frame. The layout height is the
		 * original height times t: 300 px at t 0.5 gives 150. Asking the parent for a new layout
		 * moves siblings along with the changing height.
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			if (this.view.getVisibility() == View.INVISIBLE) {
				this.view.setVisibility(View.VISIBLE);
			}

			if (this.layoutParams != null) {
				this.layoutParams.height = (int) (this.originalHeight * interpolatedTime);
			}

			if (this.view != null) {
				this.view.getParent().requestLayout();
			}
		}
	}

	/**
	 * Mirror of ExpandAnimation: vertical scale goes from 1 to 0 and the layout height from the
	 * height read at construction down to 0 over 500 ms.
	 */
	public static class CollapseAnimation extends ScaleAnimation {
		private View view = null;
		private ViewGroup.LayoutParams layoutParams = null;
		private int originalHeight = 0;

		public CollapseAnimation(View view) {
			super(1, 1, 1, 0);
			setDuration(500);
			this.view = view;
			this.layoutParams = view.getLayoutParams();
			this.originalHeight = view.getHeight();
		}

		/**
		 * Height is original minus original times t: 300 px at t 0.25 gives 225, and t 1 gives 0.
		 * Visibility is left unchanged.
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			if (this.layoutParams != null) {
				this.layoutParams.height = (int) (this.originalHeight - (this.originalHeight * interpolatedTime));
			}
			if (this.view != null) {
				this.view.getParent().requestLayout();
			}
		}

	}
}
