/*
 * Overlay that darkens everything except a rounded cut-out over a target view, pulses a ring
 * around the cut-out, bounces a hand icon beneath it and shows a hint below. showAround records
 * the target and callbacks, computes the geometry and starts both animators. A pre-draw listener
 * then recomputes the geometry before each frame so the cut-out follows the target. The first
 * tap-up anywhere closes the guide through performClick and also runs the redeem callback when it
 * lands inside the cut-out. Detaching removes the listener and cancels the animators.
 */
package com.obrilia.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilia.app.R;

/** 首页兑换码高亮引导：遮罩挖空目标区域，点击即关闭，点在高亮区内时触发兑换。 */
public final class HomeRedeemGuideView extends FrameLayout {

    /**
     * Cut-out in this view's coordinates; it stays empty until both the target and the overlay
     * have a size, and until then the mask covers everything.
     */
    private final RectF mHole = new RectF();
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView mHint;
    private final ImageView mHand;

    private ValueAnimator mPulse;
    private ValueAnimator mBounce;
    private ViewTreeObserver mPositionObserver;
    private Runnable mOnDismiss;
    private Runnable mOnRedeem;
    /**
     * Latches on the first click so the callbacks run at most once.
     */
    private boolean mFinished;
    private boolean mRedeemTap;
    /**
     * Scale unit equal to the target width divided by 88; every size and offset below is a
     * multiple of it. For example, a 176 px wide target gives 2, so the hand is 80 px and the hint
     * text 32 px.
     */
    private float mUnit;
    private int mLastOverlayWidth;
    private View mTarget;

    public HomeRedeemGuideView(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; the mask is drawn there, so drawing is switched on.
        setWillNotDraw(false);
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription("点击兑换码。如有问题可点击旁边的会员咨询");
        mMaskPaint.setColor(Color.argb(158, 0, 0, 0));
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(Color.rgb(255, 211, 107));

        mHand = new ImageView(context);
        mHand.setImageResource(R.drawable.ic_word_tutorial_hand);
        addView(mHand);

        mHint = new TextView(context);
        mHint.setText("点击兑换码\n如有问题可点击旁边的会员咨询");
        mHint.setTextColor(Color.WHITE);
        mHint.setGravity(Gravity.CENTER);
        mHint.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        mHint.setIncludeFontPadding(false);
        addView(mHint);
    }

    public void showAround(View target, Runnable onDismiss, Runnable onRedeem) {
        mTarget = target;
        mOnDismiss = onDismiss;
        mOnRedeem = onRedeem;
        updateHighlightGeometry();
        mPositionObserver = getViewTreeObserver();
        mPositionObserver.addOnPreDrawListener(mPositionListener);
        mPulse = ValueAnimator.ofFloat(0.5f, 1f);
        mPulse.setDuration(450);
        mPulse.setRepeatMode(ValueAnimator.REVERSE);
        mPulse.setRepeatCount(ValueAnimator.INFINITE);
        // Ring alpha swings between half and full every 450 ms; each frame only redraws, because
        // onDraw reads the current animated value.
        mPulse.addUpdateListener(animation -> invalidate());
        mPulse.start();
        mBounce = ValueAnimator.ofFloat(0f, 1f);
        mBounce.setDuration(900);
        mBounce.setRepeatMode(ValueAnimator.REVERSE);
        mBounce.setRepeatCount(ValueAnimator.INFINITE);
        // The hand rises up to 10 units above its rest position and back.
        mBounce.addUpdateListener(animation ->
                mHand.setTranslationY(-mUnit * 10f * (float) animation.getAnimatedValue()));
        mBounce.start();
    }

    /**
     * Runs before every frame; returning true lets that frame draw.
     */
    private final ViewTreeObserver.OnPreDrawListener mPositionListener = () -> {
        updateHighlightGeometry();
        return true;
    };

    private void updateHighlightGeometry() {
        View target = mTarget;
        // Does nothing until the target and this overlay have been laid out, leaving the previous
        // cut-out and unit in place.
        if (target == null || target.getWidth() <= 0 || target.getHeight() <= 0 || getWidth() <= 0) {
            return;
        }
        int[] targetLocation = new int[2];
        int[] selfLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(selfLocation);
        mUnit = target.getWidth() / 88f;
        RectF hole = new RectF(
                targetLocation[0] - selfLocation[0],
                targetLocation[1] - selfLocation[1],
                targetLocation[0] - selfLocation[0] + target.getWidth(),
                targetLocation[1] - selfLocation[1] + target.getHeight());
        // Stops when nothing moved: setting layout params requests a layout, so redoing it on
        // every pre-draw would lay the view out again on each frame.
        if (mHole.equals(hole) && mLastOverlayWidth == getWidth()) {
            return;
        }
        mHole.set(hole);
        mLastOverlayWidth = getWidth();

        int handSize = Math.round(mUnit * 40f);
        FrameLayout.LayoutParams handParams = new FrameLayout.LayoutParams(handSize, handSize);
        // The hand is centred on the cut-out and overlaps its bottom edge by 5 units.
        handParams.leftMargin = Math.round(mHole.centerX() - handSize / 2f);
        handParams.topMargin = Math.round(mHole.bottom - mUnit * 5f);
        mHand.setLayoutParams(handParams);

        // The hint is at most 330 units wide and keeps 16 units free on each side; its left edge
        // centres it under the cut-out but is clamped into that margin. Example: an overlay 1080
        // px wide with unit 3 gives width min(990, 984) = 984 and left margin max(48, min(centre -
        // 492, 48)) = 48.
        int hintWidth = Math.min(Math.round(mUnit * 330f), getWidth() - Math.round(mUnit * 32f));
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                hintWidth, Math.round(mUnit * 56f));
        hintParams.gravity = Gravity.TOP | Gravity.LEFT;
        hintParams.leftMargin = Math.max(Math.round(mUnit * 16f), Math.min(
                Math.round(mHole.centerX() - hintWidth / 2f),
                getWidth() - hintWidth - Math.round(mUnit * 16f)));
        hintParams.topMargin = Math.round(mHole.bottom + mUnit * 38f);
        mHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, mUnit * 16f);
        mHint.setLayoutParams(hintParams);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        // Even-odd fill turns the rounded rectangle into a hole in the full-view rectangle, so
        // only the area outside the cut-out is darkened.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // The corner radius is 22 units but never more than half the cut-out height, so a short
        // target gets fully rounded ends.
        float radius = Math.min(mUnit * 22f, mHole.height() / 2f);
        path.addRoundRect(mHole, radius, radius, Path.Direction.CW);
        canvas.drawPath(path, mMaskPaint);
        float stroke = mUnit * 2f;
        mRingPaint.setStrokeWidth(stroke);
        // Before showAround there is no animator, so the ring is drawn fully opaque.
        mRingPaint.setAlpha(Math.round((mPulse == null ? 1f : (float) mPulse.getAnimatedValue()) * 255f));
        RectF ring = new RectF(mHole);
        // Insetting by half the stroke keeps the whole ring inside the cut-out's edge.
        ring.inset(stroke / 2f, stroke / 2f);
        canvas.drawRoundRect(ring, radius - stroke / 2f, radius - stroke / 2f, mRingPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Geometry is refreshed before the hit test, so a target that moved since the last
            // frame is tested at its current place.
            updateHighlightGeometry();
            mRedeemTap = mHole.contains(event.getX(), event.getY());
            performClick();
        }
        // Consumes every event, so touches never reach the views beneath the overlay.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (!mFinished) {
            mFinished = true;
            if (mOnDismiss != null) {
                mOnDismiss.run();
            }
            // Dismiss runs first. A click with no touch before it, such as one from accessibility,
            // leaves mRedeemTap false and only dismisses.
            if (mRedeemTap && mOnRedeem != null) {
                mOnRedeem.run();
            }
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The observer taken before attach is dead once merged into the window's, so the listener
        // is removed from the current one, still live here.
        if (mPositionObserver != null) {
            getViewTreeObserver().removeOnPreDrawListener(mPositionListener);
        }
        mPositionObserver = null;
        // Dropping the target makes any later geometry update return at once.
        mTarget = null;
        if (mPulse != null) {
            mPulse.cancel();
        }
        if (mBounce != null) {
            mBounce.cancel();
        }
        super.onDetachedFromWindow();
    }
}
