/*
 * Draws a scrolling wheel of strings directly onto the canvas and turns touch drags and flings
 * into a fractional position measured in items. onTouchEvent moves mPosition while the finger
 * drags. On release, scrollToItem animates it to a whole item, and settle wraps or clamps that
 * item into mSelectedIndex. Only when the index differs does settle call the listener and play a
 * short alpha and vertical-scale pulse. onDraw reads mPosition on every frame to place, size and
 * fade the rows. stopScroll runs before each outside change of the position, so a running
 * animation cannot overwrite it or settle afterwards.
 */
package com.m5173.android.zxl.view.datepicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items, drawn on the canvas. The middle row is the selection. Dragging
 * or flinging scrolls the wheel; when it comes to rest on another item the listener is told.
 * setDataList and setSelected change the wheel without telling the listener.
 */
public class PickerView extends View {

    /** Rows visible at once; the middle one is selected. */
    private static final int SHOW_COUNT = 5;
    /**
     * Two rows on each side of the middle; onDraw draws one more on each side so rows sliding in
     * at the edges are already visible.
     */
    private static final int HALF_COUNT = SHOW_COUNT / 2;
    /** Height used when the layout does not fix one, in dp. */
    private static final int DEFAULT_HEIGHT_DP = 200;
    /** How far a fling carries on: seconds of the release speed. */
    private static final float FLING_SECONDS = 0.25f;
    private static final int SELECTED_TEXT_COLOR = 0xFF333333;
    private static final int NORMAL_TEXT_COLOR = 0xFF999999;

    /**
     * The wheel's own list, filled by addAll in setDataList, so later changes to the caller's list
     * do not reach the wheel.
     */
    private final List<String> mDataList = new ArrayList<>();
    /** The item last settled on (and reported). */
    private int mSelectedIndex;
    /** The wheel's position in items; equals mSelectedIndex while at rest. */
    private float mPosition;

    private boolean mCanScroll = true;
    private boolean mCanScrollLoop = true;
    private boolean mCanShowAnim = true;
    private OnSelectListener mOnSelectListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Touch thresholds come from ViewConfiguration, already scaled to the screen density, so drag
     * and fling feel the same on any display.
     */
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    /**
     * mDownY is the press point used for the slop test; mLastY is the previous event's y, giving
     * the per-event drag delta.
     */
    private float mDownY;
    private float mLastY;
    private boolean mDragging;

    /**
     * Non-null only while a scroll to an item is running; stopScroll clears it, and a scroll that
     * ends normally clears it before settling.
     */
    private ValueAnimator mScrollAnim;
    private ObjectAnimator mSelectAnim;

    public interface OnSelectListener {
        void onSelect(View view, String selected);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    /**
     * Replaces the items. The current index is kept where it still fits, else clamped; the
     * listener is not called.
     */
    public void setDataList(List<String> dataList) {
        // Stopping first keeps a running animation from writing a position from the old list, and
        // its cancelled end listener then skips settle.
        stopScroll();
        mDataList.clear();
        if (dataList != null) {
            mDataList.addAll(dataList);
        }
        // For example, index 7 with a new three-item list becomes 2; an empty list gives 0.
        mSelectedIndex = clampIndex(mSelectedIndex);
        mPosition = mSelectedIndex;
        invalidate();
    }

    /**
     * Moves the wheel to the item at index, clamped to the list; the listener is not called.
     */
    public void setSelected(int index) {
        stopScroll();
        mSelectedIndex = clampIndex(index);
        mPosition = mSelectedIndex;
        invalidate();
    }

    public void setCanScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    /** Lets the wheel run round from the last item to the first (when there are more items than rows). */
    public void setCanScrollLoop(boolean canLoop) {
        mCanScrollLoop = canLoop;
        invalidate();
    }

    /** Whether a short pulse is shown when the user settles on a new item. */
    public void setCanShowAnim(boolean canShowAnim) {
        mCanShowAnim = canShowAnim;
    }

    /**
     * Drops the listener, cancels both animators and returns the velocity tracker, so no callback
     * reaches the owner afterwards.
     */
    public void onDestroy() {
        mOnSelectListener = null;
        stopScroll();
        if (mSelectAnim != null) {
            mSelectAnim.cancel();
            mSelectAnim = null;
        }
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private int clampIndex(int index) {
        // An empty list yields 0 even though there is no item 0, so onDraw, onTouchEvent and
        // settle check for emptiness before reading an item.
        if (mDataList.isEmpty() || index < 0) {
            return 0;
        }
        return Math.min(index, mDataList.size() - 1);
    }

    private boolean isLoop() {
        // With five or fewer items the wheel stops at both ends even when looping is allowed.
        return mCanScrollLoop && mDataList.size() > SHOW_COUNT;
    }

    private int wrapIndex(int index) {
        int size = mDataList.size();
        // Java's % keeps the sign of the dividend, so -1 % 7 is -1 and is shifted to 6. Callers
        // only reach this with a non-empty list.
        int result = index % size;
        return result < 0 ? result + size : result;
    }

    private float getItemHeight() {
        // For example, a 200 px tall view without padding gives 40 px per row.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SHOW_COUNT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize uses the 200 dp default when the height spec is unspecified, the smaller of
        // the two under AT_MOST, and the spec size under EXACTLY.
        int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_HEIGHT_DP, getResources().getDisplayMetrics());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getItemHeight();
        // The height is also 0 before the first layout, and nothing can be drawn then.
        if (mDataList.isEmpty() || itemHeight <= 0) {
            return;
        }
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float centerX = getPaddingLeft() + availableWidth / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Text is half the row height in the middle and 65% of that at the outer rows.
        float maxTextSize = itemHeight * 0.5f;
        float minTextSize = maxTextSize * 0.65f;
        boolean loop = isLoop();

        // center is the nearest item and fraction lies in [-0.5, 0.5]. At 3.3 the centre is 3,
        // fraction 0.3, so row 3 sits 0.3 rows above centre; at 3.7 the centre is 4, fraction
        // -0.3, so row 4 sits 0.3 rows below.
        int center = Math.round(mPosition);
        float fraction = mPosition - center;
        // Seven rows, k from -3 to 3, so the partly scrolled rows just outside the five visible
        // ones are drawn too.
        for (int k = -HALF_COUNT - 1; k <= HALF_COUNT + 1; k++) {
            int index = center + k;
            if (loop) {
                index = wrapIndex(index);
            } else if (index < 0 || index >= mDataList.size()) {
                continue;
            }
            String text = mDataList.get(index);
            float offset = k - fraction;
            float distance = Math.abs(offset);
            // 1 in the middle, falling off towards the edges.
            float ratio = Math.max(0f, 1f - distance / (HALF_COUNT + 1));

            float textSize = minTextSize + (maxTextSize - minTextSize) * ratio;
            mPaint.setTextSize(textSize);
            float textWidth = mPaint.measureText(text);
            // Text wider than the content width is scaled down in proportion, so it fits on one
            // line.
            if (availableWidth > 0 && textWidth > availableWidth) {
                mPaint.setTextSize(textSize * availableWidth / textWidth);
            }
            // Only the row within half an item of the centre gets the selected colour.
            mPaint.setColor(distance < 0.5f ? SELECTED_TEXT_COLOR : NORMAL_TEXT_COLOR);
            // This comes after setColor because setColor replaces the alpha as well. Opacity runs
            // from 30% at ratio 0 to 100% at ratio 1.
            mPaint.setAlpha((int) (255 * (0.3f + 0.7f * ratio)));

            Paint.FontMetrics metrics = mPaint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent plus descent centres the glyphs on
            // the row's middle rather than sitting them on it.
            float baseline = centerY + offset * itemHeight - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(text, centerX, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event means the rest of that gesture is not delivered here.
        if (!mCanScroll || mDataList.isEmpty() || getItemHeight() <= 0) {
            return false;
        }
        // Created on the first event of a gesture and recycled in releaseTracker on up or cancel.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Catching a running scroll holds the wheel where it is.
                stopScroll();
                mDownY = y;
                mLastY = y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging starts only once the finger has moved past the touch slop from the
                // press point. The parent is then told not to intercept, so a scrolling container
                // cannot take the gesture over.
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    // Moving the finger down brings earlier items into the middle.
                    mPosition -= (y - mLastY) / getItemHeight();
                    clampPosition();
                    invalidate();
                }
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second, capped at the platform's maximum fling speed.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocity = mVelocityTracker.getYVelocity();
                // A release slower than the minimum fling speed only snaps to the nearest item.
                if (Math.abs(velocity) < mMinFlingVelocity) {
                    velocity = 0;
                }
                releaseTracker();
                // For example, -800 px/s (an upward flick) with 40 px rows adds 800 * 0.25 / 40 =
                // 5 items, so position 2.2 aims at round(7.2) = 7. scrollToItem then clamps or
                // leaves the target for settle to wrap.
                scrollToItem(Math.round(mPosition - velocity * FLING_SECONDS / getItemHeight()));
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseTracker();
                // A cancelled gesture snaps to the nearest item, with no fling.
                scrollToItem(Math.round(mPosition));
                break;
        }
        // Consuming every event keeps the move and up events coming to this view.
        return true;
    }

    private void releaseTracker() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void clampPosition() {
        if (!isLoop()) {
            // In loop mode the position runs free beyond the list's ends; settle wraps it back
            // when the wheel comes to rest.
            mPosition = Math.max(0f, Math.min(mPosition, mDataList.size() - 1));
        }
    }

    /** Animates the wheel to the given (unwrapped) item and settles there. */
    private void scrollToItem(int target) {
        // In loop mode the target stays unwrapped, so the animation takes the short way across the
        // seam. In a looping list of seven, 6.8 animates to 7 rather than back to 0, and settle
        // then turns 7 into 0.
        if (!isLoop()) {
            target = clampIndex(target);
        }
        final int finalTarget = target;
        float distance = Math.abs(target - mPosition);
        // Already resting on the target, so it settles at once without an animation.
        if (distance < 0.001f) {
            settle(finalTarget);
            return;
        }
        mScrollAnim = ValueAnimator.ofFloat(mPosition, target);
        // 150 ms plus 40 ms per item travelled, capped at one second; for example, five items take
        // 350 ms.
        mScrollAnim.setDuration(Math.min(1000L, 150L + (long) (distance * 40)));
        mScrollAnim.setInterpolator(new DecelerateInterpolator());
        mScrollAnim.addUpdateListener(animation -> {
            mPosition = (float) animation.getAnimatedValue();
            invalidate();
        });
        // A cancelled animator also reports its end, so the flag keeps a stopped or caught scroll
        // from settling.
        mScrollAnim.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    mScrollAnim = null;
                    settle(finalTarget);
                }
            }
        });
        mScrollAnim.start();
    }

    /** Stops a running scroll where it is, without settling. */
    private void stopScroll() {
        if (mScrollAnim != null) {
            // The field is cleared before cancel, so it is already null when the cancel and end
            // callbacks run.
            ValueAnimator anim = mScrollAnim;
            mScrollAnim = null;
            anim.cancel();
        }
    }

    private void settle(int target) {
        if (mDataList.isEmpty()) {
            return;
        }
        // For example, target 7 in a looping list of seven becomes 0; in a list that does not
        // loop, -2 becomes 0.
        int index = isLoop() ? wrapIndex(target) : clampIndex(target);
        mPosition = index;
        invalidate();
        // Snapping back to the same item is silent: no listener call and no pulse.
        if (index != mSelectedIndex) {
            mSelectedIndex = index;
            if (mOnSelectListener != null) {
                mOnSelectListener.onSelect(this, mDataList.get(index));
            }
            if (mCanShowAnim) {
                showSelectAnim();
            }
        }
    }

    private void showSelectAnim() {
        // Cancelling any earlier pulse keeps two animators from driving alpha and scale at the
        // same time.
        if (mSelectAnim != null) {
            mSelectAnim.cancel();
        }
        // Fades the whole view to 60% and stretches it to 110% height, then back, over 200 ms.
        mSelectAnim = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.6f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.1f, 1f));
        mSelectAnim.setDuration(200);
        mSelectAnim.start();
    }
}
