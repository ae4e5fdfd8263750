// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), which no registry here serves;
// written from its callers (the swipe rows of the user, device, SDK app and security box lists).
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * A row whose last child (the surface) slides left to show the first child (the bottom view),
 * which sits at the right edge. Released past half of the bottom width it opens, else it closes.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    private ShowMode mShowMode = ShowMode.PullOut;
    private boolean mSwipeEnabled = true;
    private final int mTouchSlop;
    // Horizontal shift of the surface: 0 closed, -bottom width open.
    private int mOffset;
    private int mStartOffset;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    private ValueAnimator mAnimator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        requestLayout();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void close(boolean smooth) {
        if (smooth) {
            animateTo(0);
        } else {
            stopAnimation();
            setOffset(0);
        }
    }

    private View bottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private View surfaceView() {
        return getChildCount() < 2 ? null : getChildAt(getChildCount() - 1);
    }

    /**
     * Only the first child, on the right edge, is ever dragged out; AndroidSwipeLayout can place
     * bottom views on any of its four edges and drag toward each.
     */
    private int dragRange() {
        View bottom = bottomView();
        return bottom == null ? 0 : bottom.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bv = bottomView();
        if (bv == null) {
            return;
        }
        mOffset = Math.max(mOffset, -bv.getMeasuredWidth());
        int width = getWidth();
        int bl = mShowMode == ShowMode.PullOut ? width + mOffset : width - bv.getMeasuredWidth();
        bv.layout(bl, bv.getTop(), bl + bv.getMeasuredWidth(), bv.getBottom());
        surfaceView().offsetLeftAndRight(mOffset);
        updateBottomVisibility();
    }

    private void setOffset(int offset) {
        View surface = surfaceView();
        if (surface == null) {
            return;
        }
        offset = Math.max(-dragRange(), Math.min(0, offset));
        int d = offset - mOffset;
        mOffset = offset;
        surface.offsetLeftAndRight(d);
        if (mShowMode == ShowMode.PullOut) {
            bottomView().offsetLeftAndRight(d);
        }
        updateBottomVisibility();
        invalidate();
    }

    // A hidden bottom view must not take touches through the surface.
    private void updateBottomVisibility() {
        View bv = bottomView();
        if (bv.getVisibility() != GONE) {
            bv.setVisibility(mOffset == 0 ? INVISIBLE : VISIBLE);
        }
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void animateTo(int target) {
        stopAnimation();
        if (target == mOffset) {
            return;
        }
        mAnimator = ValueAnimator.ofInt(mOffset, target);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void startTouch(MotionEvent ev) {
        stopAnimation();
        mDownX = ev.getX();
        mDownY = ev.getY();
        mStartOffset = mOffset;
        mDragging = false;
    }

    // Starts a drag once the move is horizontal and longer than the touch slop.
    private boolean checkDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            mDownX = ev.getX();
            mStartOffset = mOffset;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    private void settle() {
        int range = dragRange();
        // The row opens or closes by position alone, at half the bottom width; the library's
        // ViewDragHelper release also weighs fling velocity, so a quick short flick can open a row
        // there but not here.
        animateTo(-mOffset > range / 2 ? -range : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || dragRange() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                // While open, a touch on the surface is ours (a tap closes the row).
                return mOffset != 0 && ev.getX() < getWidth() + mOffset;
            case MotionEvent.ACTION_MOVE:
                return checkDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || dragRange() == 0) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (checkDrag(ev)) {
                    setOffset(mStartOffset + (int) (ev.getX() - mDownX));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    settle();
                } else if (mOffset != 0) {
                    close(true);
                } else {
                    performRowClick();
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    settle();
                }
                mDragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    // The row takes the touch, so a tap is passed on as the list's item click.
    private void performRowClick() {
        ViewParent parent = getParent();
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(this, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        performClick();
    }
}
