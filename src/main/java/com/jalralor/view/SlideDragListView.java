/*
 * A ListView with two horizontal row gestures. A swipe right slides the row off screen and then
 * reports a removal through RemoveListener. A swipe left lifts a snapshot of the row into a
 * floating window that follows vertical moves, and on release reports the source and target
 * positions through DragListener. dispatchTouchEvent records the touched row on DOWN and chooses
 * slide or drag on the first qualifying MOVE. onTouchEvent then acts only while a mode is set: it
 * scrolls the row's content or moves the floating image, and on UP either starts a Scroller
 * animation driven by computeScroll or calls the drag listener. Adapter data is never changed
 * here; acting on the reported positions is left to the listeners. While a gesture runs,
 * long-click is suspended and the selector is made transparent; the next DOWN restores both.
 */
package com.jalralor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Scroller;

public class SlideDragListView extends ListView {

    /**
     * Only RIGHT is ever assigned, in scrollRight.
     */
    public static enum RemoveDirection {
        RIGHT, LEFT
    }

    public static interface RemoveListener {

        /**
         * Called from computeScroll once the slide-out animation ends, with the position touched
         * on DOWN.
         */
        void removeItem(RemoveDirection direction, int position);

    }

    public static interface DragListener {

        /**
         * fromPosition is the row pressed on DOWN, and toPosition is the last row hovered; they
         * are equal if the finger never reached another row.
         */
        void dragItem(int fromPosition, int toPosition);

    }

    /**
     * Pixel width of the default display. It is both the distance of a full slide-out and the base
     * for the one-third threshold.
     */
    private int screenWidth;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * During a slide this is overwritten on every move, so it holds the previous x rather than the
     * start x.
     */
    private int downX;
    private int downY;
    /**
     * Distance from the top of the touched row to the finger, which keeps the floating image at
     * the same offset under the finger.
     */
    private int dragPointY;
    /**
     * Raw screen Y minus list Y at DOWN, used to turn list coordinates into the screen coordinates
     * the floating window needs.
     */
    private int dragOffsetY;
    /**
     * Adapter position under the finger, or INVALID_POSITION if DOWN missed every row. During a
     * drag it follows the hovered row; during a slide it stays at the DOWN row.
     */
    private int movingPosition;
    private int sourcePosition;
    private RemoveDirection removeDirection;
    /**
     * Horizontal speed in pixels per second, since getScrollVelocity computes over 1000 ms;
     * positive values mean rightward.
     */
    private static final int SNAP_VELOCITY = 600;
    private int mTouchSlop;
    private boolean isSlide = false;
    private boolean isDrag = false;
    private View itemView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private ImageView dragImageView;
    /**
     * List y above which a drag auto-scrolls upward: the height of the first visible row, taken
     * when the drag starts.
     */
    private int upScrollBounce;
    /**
     * List y below which a drag auto-scrolls downward: the list height minus the last visible
     * row's height.
     */
    private int downScrollBounce;
    /**
     * Holds the long-click listener while a gesture has removed it, so the next DOWN can put it
     * back.
     */
    private AdapterView.OnItemLongClickListener mItemlongClickListener;
    private RemoveListener mRemoveListener;
    private DragListener mDragListener;
    /**
     * The list's selector as captured at construction, put back after clearSelector made it
     * transparent.
     */
    private Drawable selector;
    private boolean disableDragItem = false;
    private boolean disableSlideRemove = false;

    private int dragBackgroundResId;
    private int dragOverBackgroundResId;

    private int dragOverAnimationResId = 0;
    private boolean disableDragOverAnimation = false;

    public void setRemoveListener(RemoveListener removeListener) {
        this.mRemoveListener = removeListener;
    }

    public void setDragListener(DragListener dragListener) {
        this.mDragListener = dragListener;
    }

    public void setDisableDragItem(boolean disableDragItem) {
        this.disableDragItem = disableDragItem;
    }

    public void setDisableSlideRemove(boolean disableSlideRemove) {
        this.disableSlideRemove = disableSlideRemove;
    }

    public void setDragBackground(int dragBackground) {
        this.dragBackgroundResId = dragBackground;
    }

    public void setDragOverAnimation(int dragOverAnimation) {
        this.dragOverAnimationResId = dragOverAnimation;
    }

    public void setDisableDragOverAnimation(boolean disableDragOverAnimation) {
        this.disableDragOverAnimation = disableDragOverAnimation;
    }

    /**
     * Builds a new animation on each call. With no resource set, it scales from 1 to 1.1 and moves
     * up 5% of the view's own height over 200 ms, each part repeated once in reverse, so the row
     * returns to rest after 400 ms.
     */
    private Animation getDragOverAnimation() {
        Animation animation = null;
        if (this.dragOverAnimationResId == 0) {
            AnimationSet set = new AnimationSet(false);
            animation = set;
            ScaleAnimation sa = new ScaleAnimation(1f, 1.1f, 1f, 1.1f);
            sa.setDuration(200);
            sa.setRepeatCount(1);
            sa.setRepeatMode(Animation.REVERSE);
            set.addAnimation(sa);

            TranslateAnimation ta = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -0.05f);
            ta.setDuration(200);
            ta.setRepeatCount(1);
            ta.setRepeatMode(Animation.REVERSE);
            set.addAnimation(ta);
        } else if (this.dragOverAnimationResId != 0) {
            animation = AnimationUtils.loadAnimation(this.getContext(), this.dragOverAnimationResId);
        }
        return animation;
    }

    public SlideDragListView(Context context) {
        this(context, null);
    }

    public SlideDragListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes are looked up with a null namespace, so in XML they must be written without a
     * prefix.
     */
    public SlideDragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        this.scroller = new Scroller(context);
        // The minimum movement, in pixels, for a move to count as a horizontal gesture.
        this.mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        this.selector = this.getSelector();

        // Created from code without XML attributes: keep the defaults
        if (attrs != null) {
            this.disableSlideRemove = attrs.getAttributeBooleanValue(null, "disableSlideRemove", false);
            this.disableDragItem = attrs.getAttributeBooleanValue(null, "disableDragItem", false);
            this.dragBackgroundResId = attrs.getAttributeResourceValue(null, "dragBackground", 0);
            this.dragOverBackgroundResId = attrs.getAttributeResourceValue(null, "dragOverBackground", 0);
            this.disableDragOverAnimation = attrs.getAttributeBooleanValue(null, "disableDragOverAnimation", false);
            this.dragOverAnimationResId = attrs.getAttributeResourceValue(null, "dragOverAnimation", 0);
        }
    }

    /**
     * Every path still hands the event to the ListView's own dispatch; this method only records
     * state and chooses the gesture mode, so it sees events even when a child consumes them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.disableSlideRemove == true && this.disableDragItem == true) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Undoes the previous gesture's suppression of the selector and long-click.
                this.restoreSelector();
                if (mItemlongClickListener != null) {
                    setOnItemLongClickListener(mItemlongClickListener);
                }
                addVelocityTracker(event);
                // While a slide-out is still animating, the new DOWN does not reset the positions,
                // so computeScroll keeps working on the row that is sliding.
                if (!scroller.isFinished()) {
                    return super.dispatchTouchEvent(event);
                }
                downX = (int) event.getX();
                downY = (int) event.getY();
                // With the list's top at screen y 200 and a touch at y 50 (raw 250), the offset is
                // 200.
                dragOffsetY = (int) (event.getRawY() - downY);
                movingPosition = pointToPosition(downX, downY);
                sourcePosition = movingPosition;
                if (movingPosition == INVALID_POSITION) {
                    return super.dispatchTouchEvent(event);
                }
                // getChildAt counts only visible rows, so adapter position 12 with first visible
                // position 10 is child 2.
                itemView = getChildAt(movingPosition - getFirstVisiblePosition());
                dragPointY = downY - itemView.getTop();
                break;
            case MotionEvent.ACTION_UP:
                // The velocity tracker is released only after super has run, because
                // onTouchEvent's UP handling still reads the velocity.
                boolean handled = super.dispatchTouchEvent(event);
                recycleVelocityTracker();
                return handled;
            case MotionEvent.ACTION_MOVE:
                if (movingPosition == INVALID_POSITION) {
                    return super.dispatchTouchEvent(event);
                }
                // The mode is chosen once per gesture and stays until UP or CANCEL.
                if (isSlide || isDrag) {
                    break;
                }
                // Slide mode starts on a rightward fling faster than SNAP_VELOCITY, or when x has
                // moved right by more than the slop while y stays within the slop.
                if (this.disableSlideRemove == false && (getScrollVelocity() > SNAP_VELOCITY || (event.getX() - downX > mTouchSlop && Math.abs(event.getY() - downY) < mTouchSlop))) {
                    isSlide = true;
                    mItemlongClickListener = getOnItemLongClickListener();
                    setOnItemLongClickListener(null);
                    this.clearSelector();
                } else if (this.disableDragItem == false && (getScrollVelocity() < -SNAP_VELOCITY || (event.getX() - downX < -mTouchSlop && Math.abs(event.getY() - downY) < mTouchSlop))) {
                    isDrag = true;
                    upScrollBounce = getChildAt(0).getHeight();
                    downScrollBounce = getHeight() - getChildAt(getChildCount() - 1).getHeight();
                    startDrag(downY);
                    mItemlongClickListener = getOnItemLongClickListener();
                    setOnItemLongClickListener(null);
                    this.clearSelector();
                } else if (event.getY() - downY > mTouchSlop) {
                } else if (event.getY() - downY < -mTouchSlop) {
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void clearSelector() {
        this.setSelector(android.R.color.transparent);
    }

    private void restoreSelector() {
        if (this.selector != null) {
            this.setSelector(this.selector);
        }
    }

    /**
     * The floating image is placed at the row top in screen coordinates, less 5: downY 130,
     * dragPointY 30 and offset 200 give y 295. The window flags let touches and focus pass
     * through, so the list keeps receiving the gesture.
     */
    private void startDrag(int y) {
        // Removes any earlier floating image before a new one is added.
        stopDrag();
        windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP;
        windowParams.x = 0;
        windowParams.y = downY - dragPointY + dragOffsetY - 5;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        itemView.setDrawingCacheEnabled(true);
        // The drawing cache is destroyed and rebuilt so the snapshot shows the row as it looks
        // now; createBitmap copies it into the image shown.
        itemView.destroyDrawingCache();
        itemView.buildDrawingCache(true);
        Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache());
        dragImageView = new ImageView(getContext());
        if (this.dragBackgroundResId != 0) {
            dragImageView.setBackgroundResource(this.dragBackgroundResId);
        } else {
            dragImageView.setBackgroundColor(Color.argb(150, 222, 222, 222));
        }
        dragImageView.setImageBitmap(bm);
        windowManager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(dragImageView, windowParams);
    }

    /**
     * Removing only when an image exists lets this run when no drag image is present.
     */
    private void stopDrag() {
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    /**
     * Clamps y so the image top stays between the list top and the top of the last visible row:
     * with dragPointY 30, y 10 becomes 30, which puts the image at the list top. Near either
     * bound, each move event shifts the list by 12 pixels.
     */
    private void dragTo(int y) {
        if (dragImageView != null) {
            windowParams.alpha = 0.8f;
            if (y - dragPointY < 0) {
                y = dragPointY;
            }
            if (y - dragPointY > getChildAt(getChildCount() - 1).getTop()) {
                y = getChildAt(getChildCount() - 1).getTop() + dragPointY;
            }
            windowParams.y = y - dragPointY + dragOffsetY;
            windowManager.updateViewLayout(dragImageView, windowParams);
        }
        // The hover row is found at x 0 using the clamped y. The old hovered row loses its
        // background, and the new one gets the drag-over background and animation.
        int tempPosition = pointToPosition(0, y);
        if (tempPosition != INVALID_POSITION && tempPosition != movingPosition) {
            getChildAt(movingPosition - getFirstVisiblePosition())
                    .setBackgroundResource(android.R.color.transparent);
            {
                View tempItemView = getChildAt(tempPosition
                        - getFirstVisiblePosition());
                if (this.dragOverBackgroundResId != 0) {
                    tempItemView.setBackgroundResource(this.dragOverBackgroundResId);
                }
                if (this.disableDragOverAnimation == false) {
                    Animation anim = this.getDragOverAnimation();
                    tempItemView.startAnimation(anim);
                }
            }
            movingPosition = tempPosition;
        }
        int scrollHeight = 0;
        // A positive 12 pushes the hovered row down, which reveals rows above it; -12 does the
        // reverse.
        if (y < upScrollBounce) {
            scrollHeight = 12;
        } else if (y > downScrollBounce) {
            scrollHeight = -12;
        }
        if (scrollHeight != 0) {
            setSelectionFromTop(movingPosition,
                    getChildAt(movingPosition - getFirstVisiblePosition()).getTop()
                            + scrollHeight);
        }
    }

    /**
     * Acts only while a slide or drag is active on a valid row, and then returns true so the
     * ListView neither scrolls nor clicks during the gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.disableSlideRemove == true && this.disableDragItem == true) {
            return super.onTouchEvent(ev);
        }
        if (isDrag || isSlide) {
            if (movingPosition == INVALID_POSITION) {
                return super.onTouchEvent(ev);
            }
        } else {
            return super.onTouchEvent(ev);
        }
        addVelocityTracker(ev);
        final int action = ev.getAction();
        int x = (int) ev.getX();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (isSlide) {
                    // Moving from x 100 to 120 gives deltaX -20; the negative scroll shifts the
                    // row's content 20 pixels to the right.
                    int deltaX = downX - x;
                    downX = x;
                    itemView.scrollBy(deltaX, 0);
                } else if (isDrag) {
                    int moveY = (int) ev.getY();
                    // Moves within 1 pixel of the DOWN y are ignored.
                    if (Math.abs(moveY - downY) > 1) {
                        dragTo(moveY);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isSlide) {
                    // A fast rightward release removes the row whatever the distance; otherwise
                    // scrollByDistanceX applies the distance threshold.
                    if (getScrollVelocity() > SNAP_VELOCITY) {
                        scrollRight();
                    } else {
                        scrollByDistanceX();
                    }
                    recycleVelocityTracker();
                    isSlide = false;
                } else if (isDrag) {
                    // On release, the floating image goes away, the hovered row's background is
                    // cleared, and the listener gets the source and hovered positions.
                    stopDrag();
                    isDrag = false;
                    getChildAt(movingPosition - getFirstVisiblePosition())
                            .setBackgroundResource(android.R.color.transparent);
                    if (movingPosition != INVALID_POSITION) {
                        if (mDragListener != null) {
                            mDragListener.dragItem(sourcePosition, movingPosition);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel snaps a slide back without removal and ends a drag without calling the
                // listener.
                if (isSlide) {
                    itemView.scrollTo(0, 0);
                    isSlide = false;
                } else if (isDrag) {
                    stopDrag();
                    isDrag = false;
                    getChildAt(movingPosition - getFirstVisiblePosition())
                            .setBackgroundResource(android.R.color.transparent);
                }
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    /**
     * Animates from the current scrollX to -screenWidth, with a duration in milliseconds equal to
     * the remaining pixels: width 1080 and scrollX -300 give delta 780 and 780 ms.
     */
    private void scrollRight() {
        removeDirection = RemoveDirection.RIGHT;
        final int delta = (screenWidth + itemView.getScrollX());
        scroller.startScroll(itemView.getScrollX(), 0, -delta, 0, Math.abs(delta));
        postInvalidate();
    }

    private void scrollByDistanceX() {
        // On a 1080-pixel screen, the row must already be dragged at least 360 pixels right
        // (scrollX <= -360) to finish the slide-out; otherwise it snaps back.
        if (itemView.getScrollX() <= -screenWidth / 3) {
            scrollRight();
        } else {
            itemView.scrollTo(0, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            itemView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
            if (scroller.isFinished()) {
                itemView.scrollTo(0, 0);
                if (mRemoveListener != null) {
                    mRemoveListener.removeItem(removeDirection, movingPosition);
                }
            }
        }
    }

    /**
     * The tracker is obtained lazily and fed from both dispatchTouchEvent and onTouchEvent.
     */
    private void addVelocityTracker(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Returns the current horizontal velocity in pixels per second from the shared tracker.
     */
    private int getScrollVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        return (int) velocityTracker.getXVelocity();
    }

}
