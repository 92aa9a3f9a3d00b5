package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A horizontally scrolling list of adapter views.
 *
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private boolean gesturesEnabled = false;
	
	/**
	 * With gestures disabled, touch events skip normal dispatch and go only to the gesture
	 * detector, so children never see them. With gestures enabled, normal dispatch runs and
	 * onTouchEvent feeds the detector.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev){
		if (gesturesEnabled){
			return super.dispatchTouchEvent(ev);
		}
		return gestureDetector.onTouchEvent(ev);
	}

	
	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Field initializers have already run here, so gestureListener is non-null when initView
		// builds the detector. Later code assumes the scroller and detector exist.
		initView();
	}

	/**
	 * The adapter for the children
	 */
	protected ListAdapter adapter = null;
	
	/**
	 * The current X offset of the view (the scroll)
	 */
	protected int currentX = 0;
	/**
	 * The target X offset of the view.
	 */
	protected int targetX = 0;
	/**
	 * The scroller.
	 */
	protected Scroller scroller = null;

	/**
	 * The index of the left-most view.
	 */
	private int leftIndex = -1;
	/**
	 * The index of the right-most view.
	 */
	private int rightIndex = 0;
	/**
	 * The X position of the left-most child.
	 */
	private int displayOffset = 0;
	/**
	 * The maximum X offset; Integer.MAX_VALUE until the last item has been
	 * laid out.
	 */
	private int maxX = Integer.MAX_VALUE;

	/**
	 * Our gesture detector.
	 */
	private GestureDetector gestureDetector = null;

	/**
	 * Listener for sensing gestures.
	 */
	private GestureDetector.OnGestureListener gestureListener = new GestureListener();

	/**
	 * Requests another layout while the scroller is still running.
	 */
	private Runnable layoutRunnable = null;

	/**
	 * Used for receiving notifications from the adapter when its data changes,
	 * so that we can refresh the display.
	 */
	private DataSetObserver dataObserver = new DataSetChangeObserver();

	/**
	 * Indicates that the adapter data has changed.
	 */
	private boolean dataChanged = false;

	/**
	 * Indicates a scroll request between layouts.
	 */
	private boolean scrollPending = false;

	/**
	 * Index shift of a pending scroll.
	 */
	private int scrollDx = 0;
	/**
	 * Pixel shift of a pending scroll.
	 */
	private int scrollDy = 0;

	/**
	 * The callback interface for application code to receive notifications
	 * about particular gestures.
	 */
	private OnItemInteractionListener itemListener = null;
	/**
	 * Receives one sub-view of a LinearLayout child on a single tap, picked by which vertical
	 * third of the row was tapped.
	 */
	private OnItemClickListener itemClickListener = null;
	
	/**
	 * Views removed from the hierarchy, handed back to the adapter for re-use.
	 */
	private Queue<View> recycler = new LinkedList<View>();
	/**
	 * Non-null only while the idle countdown after a finished scroll is running; every layout
	 * cancels it.
	 */
	private CountDownTimer idleTimer = null;


	/**
	 * Gesture listener.
	 *
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		public boolean onDown(MotionEvent e) {
			return handleDown(e);
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return fling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if ( itemListener != null ) {
				// leftIndex and rightIndex are exclusive bounds, so the visible items are
				// leftIndex+1 through rightIndex-1.
				itemListener.onScrolled( HorizontalListView.this, leftIndex+1, rightIndex-1, currentX );
			}

			// Child bounds and event coordinates are both relative to this view, so they can be
			// compared directly.
			final Rect r = new Rect();
			for ( int n=0; n<getChildCount(); n++ ) {
				View v = getChildAt( n );
				r.set( v.getLeft(), v.getTop(), v.getRight(), v.getBottom() );
				if ( r.contains( (int)e.getX(),  (int)e.getY() ) ) {
					if ( itemListener != null ) {
						itemListener.onLongClick( v );
					}
					break;
				}
			}

			super.onLongPress( e );
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			final Rect r = new Rect();
			for ( int n=0; n<getChildCount(); n++ ) {
				View v = getChildAt( n );
				r.set( v.getLeft(), v.getTop(), v.getRight(), v.getBottom() );
				if ( r.contains( (int)e.getX(),  (int)e.getY() ) ) {
					if ( itemListener != null ) {
						View child = v;
						itemListener.onClick( child );
					}
					break;
				}
			}
			// The tap counts as consumed only when gestures are disabled.
			return !gesturesEnabled;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			final Rect r = new Rect();
			for ( int n=0; n<getChildCount(); n++ ) {
				View v = getChildAt( n );
				r.set( v.getLeft(), v.getTop(), v.getRight(), v.getBottom() );
				if ( r.contains( (int)e.getX(),  (int)e.getY() ) ) {
					if ( itemListener != null ) {
						View child = v;
						itemListener.onClick( child );
					}
					
					if ( itemClickListener != null ) {
						//notice we only support this for LinearLayout-children
						if ( v instanceof android.widget.LinearLayout ) {
							
							LinearLayout parent = (LinearLayout) v;
							
							if ( parent.getChildCount() > 0 ) {
								
								// Children are laid out at top 0, so the event Y is also the
								// offset inside the child.
								int y = (int) e.getY();
								int visibleChildren = 0;
								for ( int a=0; a<parent.getChildCount(); a++ ) {
									View vi = parent.getChildAt( a );
									if ( vi.getHeight() > 0 ) visibleChildren++;
								}
								// Row height is the child height divided by the sub-views with
								// non-zero height. Example: a 300 px child with 3 visible
								// sub-views gives h = 100, so a tap at y = 150 selects index 1.
								// Index 2 is the highest ever picked.
								int h = r.height() / Math.max( visibleChildren, 1 );
								int ci = 0;
								if ( y <= h ) {
									ci = 0;
								} else if ( y <= h*2 ) {
									ci = 1;
								} else {
									ci = 2;
								}
								// The picked index can exceed the child count when the layout has
								// fewer than three sub-views.
								if ( ci < parent.getChildCount() ) {
									View vi = parent.getChildAt( ci );
									itemClickListener.onClick( vi );													
								}
							}
						}
						
						
					}
					
					
					break;
				}
			}
			return !gesturesEnabled;
		}

		
		
		/**
		 * Scrolls the children within their container.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// GestureDetector reports distanceX as previous X minus current X. A leftward drag is
			// positive, which raises targetX and moves content left.
			synchronized (HorizontalListView.this) {
				targetX += (int) distanceX;
			}

			// Past the right end, the target is pinned to maxX and no layout is requested. The
			// lower bound of 0 is enforced in onLayout.
			if (targetX > maxX) {
				targetX = maxX;
				return false;
			}

			if ( itemListener != null ) {
				itemListener.onScrolled( HorizontalListView.this, leftIndex+1, rightIndex-1, currentX );
			}

			requestLayout();

			return !gesturesEnabled;
		}

	}// eof:GestureListener

	/**
	 * Callback interface for notifying application code about gestures.
	 */
	public interface OnItemInteractionListener {
		void onScrolled( HorizontalListView listView, int leftIdx, int rightIdx, int x );
		void onClick( View view );
		void onLongClick( View view );
		void onItemDown( View view );
		void onScrollFinished( HorizontalListView listView, int x );
	}
	public interface OnItemClickListener {
		void onClick( View item );
	}

	/**
	 * Forces the scroll to finish and reports the touched child.
	 */
	protected boolean handleDown(MotionEvent e) {

		// A touch stops a running fling. The method always returns true, so the down event counts
		// as handled.
		scroller.forceFinished(true);

		final Rect r = new Rect();
		for ( int n=0; n<getChildCount(); n++ ) {
			View v = getChildAt( n );

			int left = v.getLeft();
			int right = v.getRight();
			int top = v.getTop();
			int bottom = v.getBottom();

			r.set( left, top, right, bottom );
			if ( r.contains( (int)e.getX(),  (int)e.getY() ) ) {
				if ( itemListener != null ) {
					View child = v;
					itemListener.onItemDown( child );
				}
				break;
			}
		}
		
		return true;
	}

	/**
	 * Receives notifications from the adapter when the data changes, so that we
	 * can react.
	 *
	 */
	private class DataSetChangeObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			// Only flags the change. onLayout then forgets maxX and stays at the current position
			// instead of returning to the first item.
			synchronized (HorizontalListView.this) {
				dataChanged = true;
			}
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// Invalidation resets everything back to the first item.
			reset();
			invalidate();
			requestLayout();
		}
	}

	/**
	 * Adds views to the left while there is room, re-using recycled views
	 * where possible.
	 * @param right The X location of the left-most child.
	 * @param dx The view scroll offset.
	 */
	private void fillLeft(int right, int dx) {
		// leftIndex is the next item to add on the left. Adding stops at index 0 or once the left
		// edge, after the pending shift, reaches 0. Inserting at position 0 keeps children in
		// adapter order. Each added width is subtracted from displayOffset, so it stays the X of
		// the first child.
		while (right + dx > 0 && leftIndex >= 0) {
			View child = adapter.getView(leftIndex, recycler.poll(), this);
			addAndMeasure(child, 0);
			right -= child.getMeasuredWidth();
			leftIndex--;
			displayOffset -= child.getMeasuredWidth();
		}
	}

	/**
	 * Adds views to the right while there is room, re-using recycled views
	 * where possible.
	 * @param left The X location of the right-most extent of the last child.
	 * @param dx The view scroll offset.
	 */
	private void fillRight(int left, int dx) {
		// rightIndex is the next item to add, appended at the end. Positions here are before the
		// shift, so dx is added to test for room.
		while (left + dx < getWidth() && rightIndex < adapter.getCount()) {

			View child = adapter.getView(rightIndex, recycler.poll(), this);
			addAndMeasure(child, -1);
			left += (child.getMeasuredWidth());

			if (rightIndex == adapter.getCount() - 1) {
				// maxX becomes known when the last item is added: its right edge in content
				// coordinates minus the view width. Example: currentX 0, right edge 1500, width
				// 1000 gives maxX 500. currentX must still hold its old value here.
				maxX = currentX + left - getWidth();
			}

			// Content narrower than the view gives a negative value; 0 leaves no scroll range.
			if (maxX < 0) {
				maxX = 0;
			}

			rightIndex++;
		}
	}

	public void setGesturesEnabled(boolean flag){
		gesturesEnabled = flag;
	}
	
	/**
	 * Creates a view for a position and adds it to our hierarchy. Sets its
	 * default size based on our current dimensions so that the view's child(ren)
	 * can be properly constructed.
	 * @param child The View to add.
	 * @param pos The index to use for adding.
	 */
	private void addAndMeasure( View child, int pos ) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		// Adapter views without layout params get FILL_PARENT in both directions.
		if ( lp == null ) {
			lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT
					);
		}

		// addViewInLayout adds the child without requesting another layout during onLayout.
		// Children are measured AT_MOST this view's size.
		addViewInLayout(child, pos, lp, true);
		child.measure(
				MeasureSpec.makeMeasureSpec( getWidth(), MeasureSpec.AT_MOST ),
				MeasureSpec.makeMeasureSpec( getHeight(), MeasureSpec.AT_MOST )
				);
	}

	/**
	 * Adjusts the child(ren).
	 * @param dx The view scroll offset.
	 */
	private void positionChildren( int dx ) {
		int childCount = getChildCount();
		if ( childCount > 0) {
			int childLeft = 0;
			// Children are placed end to end starting at displayOffset, all at top 0 with their
			// measured size.
			displayOffset += dx;
			childLeft = displayOffset;
			for ( int n=0; n<childCount; n++ ) {
				View child = getChildAt( n );

				int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth,
						child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	/**
	 * Removes views that have scrolled off screen and keeps them for re-use.
	 * @param dx The view scroll offset.
	 */
	private void removeOffscreenViews(int dx) {
		View child = getChildAt(0);
		// Positions are before the shift, so dx is added to test where a child will end up.
		// Removing from the left advances displayOffset by its width, so the next child becomes
		// the first. Removed views are queued and passed to adapter.getView as convertView.
		while (child != null && (child.getRight() + dx <= 0)) {
			displayOffset += child.getMeasuredWidth();
			recycler.offer(child);
			removeViewInLayout(child);
			leftIndex++;

			child = getChildAt(0);
		}

		child = getChildAt(getChildCount() - 1);
		// Removing from the right leaves displayOffset alone, because it only tracks the left
		// edge.
		while (child != null && (child.getLeft() + dx >= getWidth())) {
			recycler.offer(child);
			removeViewInLayout(child);
			rightIndex--;

			child = getChildAt(getChildCount() - 1);
		}

	}

	/**
	 * Removes all from the hierarchy, but leaves the metadata remaining.
	 */
	private synchronized void reset() {
		initView();
		removeAllViewsInLayout();
		requestLayout();
	}

	/**
	 * [Re-]initializes the common members.
	 */
	private synchronized void initView() {
		leftIndex = -1;
		rightIndex = 0;
		displayOffset = 0;
		currentX = 0;
		targetX = 0;
		maxX = Integer.MAX_VALUE;
		// A new scroller is created on every reset, which stops any running fling.
		scroller = new Scroller(getContext());
		gestureDetector = new GestureDetector(getContext(), gestureListener);

		layoutRunnable = new Runnable() {
			public void run() {
				requestLayout();
			}
		};
	}

	/**
	 * Queues a shift that is applied at the next layout.
	 * @param dx Added to the left and right indices.
	 * @param dy Added to the current X offset.
	 */
	public void queueScroll( int dx, int dy ) {
		synchronized ( this ) {
			// Only the flag is set under the lock. The shift itself is applied in the next
			// onLayout.
			scrollPending = true;
		}
		scrollDx = dx;
		scrollDy = dy;
		invalidate();
		requestLayout();
	}

	/**
	 * Scrolls the view to the given X position.
	 * @param x The next target X position.
	 */
	public synchronized void smoothScrollTo( int x ) {
		// The animation starts from the last laid-out target. It advances through onLayout and
		// layoutRunnable, not through computeScroll.
		scroller.startScroll(targetX, 0, x-targetX, 0);

		requestLayout();
	}

	/**
	 * Jumps rather than scrolls to the given X position.
	 * @param x The next target X position.
	 */
	public synchronized void jumpTo( int x ) {
		scroller.setFinalX(x);
		requestLayout();
	}

	/**
	 * Starts a fling from the current target X position with the given
	 * horizontal velocity.
	 */
	protected boolean fling( MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY ) {
		synchronized ( this ) {
			int scrollX = targetX;
			// Velocity is negated because a leftward swipe, with negative velocityX, must raise
			// targetX. X is bounded to 0..maxX; while maxX is still Integer.MAX_VALUE, the right
			// end is open.
			scroller.fling(scrollX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
		}

		requestLayout();

		return true;
	}

	/**
	 * Displays the data we received from the adapter.
	 */
	@Override
	protected synchronized void onLayout( boolean changed, int left, int top, int right,
			int bottom ) {
		super.onLayout( changed, left, top, right, bottom );
		if (adapter == null) {
			return;
		}

		// Cancelled on every layout, so onScrollFinished fires only after layouts have stopped for
		// the timer's length.
		cancelIdleTimer();

		//adapter data changed
		if ( dataChanged ) {
			maxX = Integer.MAX_VALUE;
			targetX = currentX;
			removeAllViewsInLayout();
			rightIndex = leftIndex + 1;
			dataChanged = false;
		}

		//scroll internally
		if ( scrollPending ) {

			// scrollDx moves both exclusive bounds by that many items. scrollDy moves currentX and
			// targetX together, so the jump itself produces no dx. The end is then unknown again
			// unless the last item is shown.
			rightIndex += scrollDx;
			leftIndex += scrollDx;

			currentX += scrollDy;
			targetX = currentX;

			maxX = Integer.MAX_VALUE;
			if ( rightIndex == adapter.getCount() && getChildCount() > 0 ) {
				maxX = Math.max( 0, currentX + getChildAt( getChildCount() - 1 ).getRight() - getWidth() );
			}
			scroller.forceFinished( true );
			scrollPending = false;
		}

		//Calculate new scroll position
		if ( scroller.computeScrollOffset() ) {
			targetX = scroller.getCurrX();
			if ( itemListener != null ) {
				itemListener.onScrolled( this, leftIndex+1, rightIndex-1, currentX );
			}
		}

		//Max/Min checks
		if (targetX < 0) {
			targetX = 0;
			scroller.forceFinished(true);
		}

		if ( targetX > maxX && maxX > 0 ) {
			targetX = maxX;
			scroller.forceFinished(true);

		}

		// Example: currentX 100, targetX 130 gives dx = -30, and children move 30 px left.
		int dx = currentX - targetX;

		// Views are removed before filling so the recycler can supply them. Children are
		// positioned after filling so new ones are placed too. currentX is updated last because
		// fillRight reads its old value.
		removeOffscreenViews(dx);
		fillViews( dx );
		positionChildren( dx );

		currentX = targetX;

		if ( ! scroller.isFinished() ) {
			// layoutRunnable requests a layout on every frame until the scroller finishes. Only
			// then does the idle timer start.
			post(layoutRunnable);
		} else {
			startIdleTimer();
		}
	}

	/**
	 * Adds children if needed to the scroll container.
	 * @param dx X
	 */
	private void fillViews( int dx ) {
		// Without children, both fills start from displayOffset.
		View rightChild = getChildAt(getChildCount() - 1);
		int right = displayOffset;
		if (rightChild != null) {
			right = rightChild.getRight();
		}
		fillRight(right, dx);

		View leftChild = getChildAt(0);
		int left = displayOffset;
		if (leftChild != null) {
			left = leftChild.getLeft();
		}
		fillLeft(left, dx);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gesturesEnabled){
			return gestureDetector.onTouchEvent(event);
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unhooked so its changes no longer trigger layouts here. Any adapter
		// change resets to the first item.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver( dataObserver );
		}
		this.adapter = adapter;
		if (this.adapter != null) {
			this.adapter.registerDataSetObserver( dataObserver );
		}
		reset();
	}

	@Override
	public void setSelection(int position) {
		//selection is not supported
	}

	private void startIdleTimer() {
		cancelIdleTimer();
		// onFinish fires after 300 ms and reports the final currentX; ticks are ignored.
		idleTimer = new CountDownTimer( 300, 100 ) {
			@Override
			public void onTick(long millisUntilFinished) {
				//do nothing
			}

			@Override
			public void onFinish() {
				if ( itemListener != null ) {
					itemListener.onScrollFinished( HorizontalListView.this, currentX );
				}
			}
		};
		idleTimer.start();
	}

	private void cancelIdleTimer() {
		if ( idleTimer != null ) {
			idleTimer.cancel();
			idleTimer = null;
		}
	}

	public void setItemListener( OnItemInteractionListener listener ) {
		itemListener = listener;
	}
	
	public void setItemClickListener( OnItemClickListener listener ) {
		itemClickListener = listener;
	}


}// eof
