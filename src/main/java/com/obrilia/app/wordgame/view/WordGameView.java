/*
 * Draws a word-building game on a fixed 2756×1296 stage that is scaled and centred into the view.
 * setLayouts sizes per-letter arrays and resets the game; image setters fill those arrays.
 * playIntro then moves a drawable across the stage, knocking each letter from its target to its
 * scatter position, or skipIntro does so at once. Touch is accepted only after scattering: a
 * letter is dragged, dropped by its centre onto a matching free slot, and the Listener hears about
 * drag start/end, each placement and completion. showCompletion replaces the whole scene with one
 * centred image.
 */
package com.obrilia.app.wordgame.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.obrilia.app.wordgame.model.WordGameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 单词游戏画布。
 * 在固定舞台坐标系中完成散落、拖拽、放置、完成动画和整体片头。
 */
public class WordGameView extends View {
    /**
     * All LetterLayout positions and sizes are in these stage units; updateStageRect maps them
     * into the view with one uniform scale.
     */
    private static final float STAGE_WIDTH = 2756f;
    private static final float STAGE_HEIGHT = 1296f;

    private static final long INTRO_DURATION_MS = 2300L;
    private static final float SCATTER_DURATION_MS = 620f;

    /**
     * onLetterDragStart fires on a successful down and onLetterDragEnd on the matching up or
     * cancel, so the two always come in pairs.
     */
    public interface Listener {
        void onLetterDragStart(String dragAudioUrl);

        void onLetterDragEnd();

        void onLetterPlaced(int index, String audioUrl);

        void onCompleted();

        void onIntroFinished();
    }

    /**
     * Every array below is indexed like mLayouts and replaced together in setLayouts.
     */
    private List<WordGameLayout.LetterLayout> mLayouts = new ArrayList<>();
    private Drawable[] mBaseImages = new Drawable[0];
    private Drawable[] mOverlayImages = new Drawable[0];
    private Drawable[] mDragImages = new Drawable[0];
    /**
     * mPlacements[i] holds the slot index letter i sits in, or null while the letter is still
     * loose.
     */
    private Integer[] mPlacements = new Integer[0];

    /**
     * 0 draws a letter at its target, 1 at its scatter position; values in between interpolate
     * position and rotation.
     */
    private float[] mScatterProgress = new float[0];
    /**
     * Elapsed intro time at which the moving drawable reached the letter; -1 means not reached
     * yet.
     */
    private float[] mHitTime = new float[0];
    private boolean mScattered = false;
    private boolean mCompleted;
    private Listener mListener;

    private ValueAnimator mIntroAnimator;
    private Drawable mIntroDrawable;
    private boolean mCompletionVisible = false;
    private Drawable mCompletionDrawable;
    private float mCompletionScale = 1f;
    private float mIntroMonsterWidth = 0f;
    /**
     * Negative whenever no intro is running, which also turns off drawIntro.
     */
    private float mIntroTime = -1f;

    /**
     * Index of the letter being dragged, or -1; mDragLeft/mDragTop then hold its stage top-left.
     */
    private int mDragIndex = -1;
    private float mDragLeft;
    private float mDragTop;
    private float mTouchOffsetX;
    private float mTouchOffsetY;

    private final RectF mStageRect = new RectF();

    public WordGameView(Context context) {
        super(context);
    }

    public WordGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WordGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setLayouts(List<WordGameLayout.LetterLayout> layouts) {
        // The intro is stopped first because its end listener sets mScattered and scatter
        // progress, which the resets below must overwrite.
        stopIntro();
        mLayouts = layouts == null ? new ArrayList<>() : layouts;
        int size = mLayouts.size();
        mBaseImages = new Drawable[size];
        mOverlayImages = new Drawable[size];
        mDragImages = new Drawable[size];
        mPlacements = new Integer[size];
        // New arrays start at 0, so until an intro or skipIntro runs every loose letter is drawn
        // on its target.
        mScatterProgress = new float[size];
        mHitTime = new float[size];
        for (int i = 0; i < size; i++) {
            mHitTime[i] = -1f;
        }
        mDragIndex = -1;
        mCompleted = false;
        mScattered = false;
        mIntroTime = -1f;
        mCompletionVisible = false;
        mCompletionDrawable = null;
        invalidate();
    }

    public void setBaseImage(int index, Drawable drawable) {
        // Out-of-range indices are dropped, so images must be supplied after setLayouts with
        // matching indices.
        if (index < 0 || index >= mBaseImages.length) return;
        mBaseImages[index] = drawable;
        invalidate();
    }

    public void setOverlayImage(int index, Drawable drawable) {
        if (index < 0 || index >= mOverlayImages.length) return;
        mOverlayImages[index] = drawable;
        invalidate();
    }

    public void setDragImage(int index, Drawable drawable) {
        if (index < 0 || index >= mDragImages.length) return;
        mDragImages[index] = drawable;
        invalidate();
    }

    public void setIntroDrawable(Drawable drawable) {
        mIntroDrawable = drawable;
        invalidate();
    }

    public void showCompletion(Drawable drawable, float scale) {
        mCompletionDrawable = drawable;
        // Scales above 1 clamp to 1 and those at or below 0.01 fall back to 1; for example 1.5 →
        // 1, 0 → 1, 0.4 → 0.4.
        mCompletionScale = scale > 0.01f ? Math.min(1f, scale) : 1f;
        mCompletionVisible = true;
        // Any drag in progress stops being drawn, though no drag-end callback is sent.
        mDragIndex = -1;
        invalidate();
    }

    public void hideCompletion() {
        mCompletionVisible = false;
        mCompletionDrawable = null;
        invalidate();
    }

    public boolean isCompletionVisible() {
        return mCompletionVisible;
    }

    /**
     * Puts letters straight at their scatter positions and sets mScattered, which is what lets
     * onTouchEvent start accepting touches.
     */
    public void skipIntro() {
        stopIntro();
        mIntroTime = -1f;
        mIntroDrawable = null;
        mScattered = true;
        for (int i = 0; i < mScatterProgress.length; i++) {
            mScatterProgress[i] = 1f;
        }
        invalidate();
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void playIntro(float monsterWidth, final Runnable onFinished) {
        stopIntro();
        // With no letters there is nothing to animate, so the game is made ready and the callback
        // runs synchronously.
        if (mLayouts.isEmpty()) {
            skipIntro();
            if (onFinished != null) onFinished.run();
            return;
        }

        // Clamped to at least 1 so the motion has a positive span.
        mIntroMonsterWidth = Math.max(1f, monsterWidth);
        mScattered = false;

        for (int i = 0; i < mHitTime.length; i++) {
            mHitTime[i] = -1f;
        }
        for (int i = 0; i < mScatterProgress.length; i++) {
            mScatterProgress[i] = 0f;
        }

        // The animated value is the elapsed time in milliseconds, linear, so advanceIntro receives
        // 0..2300.
        mIntroAnimator = ValueAnimator.ofFloat(0f, INTRO_DURATION_MS);
        mIntroAnimator.setDuration(INTRO_DURATION_MS);
        mIntroAnimator.setInterpolator(new LinearInterpolator());
        mIntroAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mIntroTime = (float) animation.getAnimatedValue();
                advanceIntro(mIntroTime);
                invalidate();
            }
        });
        mIntroAnimator.addListener(new AnimatorListenerAdapter() {
            // Android also calls onAnimationEnd after a cancel, so this flag lets the end handler
            // still settle the letters while skipping onFinished.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIntroTime = -1f;
                mIntroDrawable = null;
                mScattered = true;
                // Letters reached late may not have finished their 620 ms scatter by the end, so
                // every one is forced to 1 here.
                for (int i = 0; i < mScatterProgress.length; i++) {
                    mScatterProgress[i] = 1f;
                }
                invalidate();
                if (!cancelled && onFinished != null) onFinished.run();
            }
        });
        mIntroAnimator.start();
        invalidate();
    }

    /**
     * The drawable travels linearly from -width to STAGE_WIDTH + 0.2·width; its hit point is
     * 0.92·width from its left edge. A letter is hit once that point passes 12% into its target
     * box, and from then its scatter progress rises over SCATTER_DURATION_MS. For example, with
     * width 500 at 1150 ms, progress is 0.5, x = -500 + 3356·0.5 = 1178 and the hit point is at
     * 1638.
     */
    private void advanceIntro(float elapsedMs) {
        if (mLayouts.isEmpty()) return;
        float startX = -mIntroMonsterWidth;
        float endX = (STAGE_WIDTH + mIntroMonsterWidth * 0.2f);
        float progress = Math.min(1f, Math.max(0f, elapsedMs / INTRO_DURATION_MS));
        float currentX = startX + (endX - startX) * progress;
        float mouthX = currentX + mIntroMonsterWidth * 0.92f;

        for (int i = 0; i < mLayouts.size(); i++) {
            WordGameLayout.LetterLayout layout = mLayouts.get(i);
            if (mHitTime[i] < 0f && mouthX >= layout.targetLeft + layout.width * 0.12f) {
                mHitTime[i] = elapsedMs;
            }
            if (mHitTime[i] >= 0f) {
                float local = elapsedMs - mHitTime[i];
                mScatterProgress[i] = Math.min(1f, Math.max(0f, local / SCATTER_DURATION_MS));
            }
        }
    }

    /**
     * Uses the same path as advanceIntro, so the drawn drawable lines up with the moments letters
     * are hit.
     */
    private float getIntroX(float elapsedMs) {
        float startX = -mIntroMonsterWidth;
        float endX = (STAGE_WIDTH + mIntroMonsterWidth * 0.2f);
        float progress = Math.min(1f, Math.max(0f, elapsedMs / INTRO_DURATION_MS));
        return startX + (endX - startX) * progress;
    }

    private void stopIntro() {
        if (mIntroAnimator != null) {
            mIntroAnimator.cancel();
            mIntroAnimator = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateStageRect(w, h);
    }

    /**
     * Fits the stage inside the view at its own aspect (about 2.127) and centres it, leaving bars
     * on the longer side. For example, a 1000×400 view has aspect 2.5, so the stage is 400 high,
     * about 850.6 wide and starts at x ≈ 74.7.
     */
    private void updateStageRect(int w, int h) {
        float viewAspect = w / (float) Math.max(1, h);
        float stageAspect = STAGE_WIDTH / STAGE_HEIGHT;
        float left;
        float top;
        float stageW;
        float stageH;

        if (viewAspect > stageAspect) {
            stageH = h;
            stageW = stageH * stageAspect;
            left = (w - stageW) / 2f;
            top = 0f;
        } else {
            stageW = w;
            stageH = stageW / stageAspect;
            left = 0f;
            top = (h - stageH) / 2f;
        }

        mStageRect.set(left, top, left + stageW, top + stageH);
    }

    private float toStageX(float viewX) {
        // Inverse of toViewX; the max(1, …) keeps the divisor non-zero before the view has a size.
        return (viewX - mStageRect.left) / Math.max(1f, mStageRect.width()) * STAGE_WIDTH;
    }

    private float toStageY(float viewY) {
        return (viewY - mStageRect.top) / Math.max(1f, mStageRect.height()) * STAGE_HEIGHT;
    }

    private float toViewX(float stageX) {
        return mStageRect.left + stageX / STAGE_WIDTH * mStageRect.width();
    }

    private float toViewY(float stageY) {
        return mStageRect.top + stageY / STAGE_HEIGHT * mStageRect.height();
    }

    private float scaleX() {
        return mStageRect.width() / STAGE_WIDTH;
    }

    private float scaleY() {
        return mStageRect.height() / STAGE_HEIGHT;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until onSizeChanged has given the stage a width.
        if (mLayouts.isEmpty() || mStageRect.width() <= 0f) return;

        // The completion image replaces the slots, letters and intro entirely.
        if (mCompletionVisible) {
            drawCompletion(canvas);
            return;
        }

        for (int i = 0; i < mLayouts.size(); i++) {
            WordGameLayout.LetterLayout layout = mLayouts.get(i);
            drawLetter(canvas, mBaseImages[i], layout, layout.targetLeft, layout.targetTop, 0f);
            // Equal letters are interchangeable, so slot i shows whichever letter was placed in it.
            for (int j = 0; j < mPlacements.length; j++) {
                if (mPlacements[j] != null && mPlacements[j] == i) {
                    drawLetter(canvas, mOverlayImages[j], layout, layout.targetLeft, layout.targetTop, 0f);
                }
            }
        }

        // Loose letters are drawn after all slots so they sit above them; the dragged letter is
        // left out here and drawn last on top.
        for (int i = 0; i < mLayouts.size(); i++) {
            if (mPlacements[i] != null || i == mDragIndex) continue;
            WordGameLayout.LetterLayout layout = mLayouts.get(i);
            float progress = i < mScatterProgress.length ? mScatterProgress[i] : 1f;
            float x = layout.targetLeft + (layout.scatterLeft - layout.targetLeft) * progress;
            float y = layout.targetTop + (layout.scatterTop - layout.targetTop) * progress;
            float rotate = layout.scatterRotate * progress;
            drawLetter(canvas, mOverlayImages[i], layout, x, y, rotate);
        }

        // Drawn above the letters, so the moving drawable covers letters it passes.
        if (mIntroTime >= 0f && mIntroDrawable != null) {
            drawIntro(canvas);
        }

        if (mDragIndex >= 0 && mDragIndex < mLayouts.size()) {
            drawDragging(canvas, mDragIndex);
        }
    }

    private void drawCompletion(Canvas canvas) {
        if (mCompletionDrawable == null) return;
        int imageWidth = mCompletionDrawable.getIntrinsicWidth();
        int imageHeight = mCompletionDrawable.getIntrinsicHeight();
        if (imageWidth <= 0 || imageHeight <= 0) return;

        // Height is capped at 894.24 and, through the second term, width at 2700.88/1.035 ≈ 2609.5
        // stage units, then scaled by mCompletionScale. With scale 1 and aspect 2 the second term
        // is ≈1304.8, so height is 894.24 and width 1788.48, centred at x ≈ 483.8.
        float completionScale = 1.035f;
        float imageAspect = imageWidth / (float) imageHeight;
        float drawHeight = Math.min(894.24f, 2700.88f / (mCompletionScale * completionScale * imageAspect));
        drawHeight *= mCompletionScale;
        float drawWidth = drawHeight * imageAspect;
        float drawX = (STAGE_WIDTH - drawWidth) / 2f;
        float drawY = (STAGE_HEIGHT - drawHeight) / 2f;
        drawDrawable(canvas, mCompletionDrawable, toViewX(drawX), toViewY(drawY),
                drawWidth * scaleX(), drawHeight * scaleY());
    }

    private void drawIntro(Canvas canvas) {
        if (mIntroDrawable == null) return;
        float x = getIntroX(mIntroTime);
        float width = mIntroMonsterWidth;
        int iw = mIntroDrawable.getIntrinsicWidth();
        int ih = mIntroDrawable.getIntrinsicHeight();
        float aspect = iw > 0 && ih > 0 ? ih / (float) iw : 1f;
        float height = width * aspect;
        // 648 is half of STAGE_HEIGHT, so the drawable is vertically centred on the stage.
        float y = 648f - height / 2f;
        drawDrawable(canvas, mIntroDrawable, toViewX(x), toViewY(y),
                width * scaleX(), height * scaleY());
    }

    private void drawDragging(Canvas canvas, int index) {
        WordGameLayout.LetterLayout layout = mLayouts.get(index);
        // Falls back to the normal letter image when no drag image was set.
        Drawable drawable = mDragImages[index] != null ? mDragImages[index] : mOverlayImages[index];
        if (drawable == null) return;
        // The dragged image is a square 1.2 times the letter's larger side, centred on the
        // letter's centre. scaleX is used for both sides, which keeps it square because the stage
        // is scaled uniformly.
        float size = Math.max(layout.width, layout.height) * 1.2f;
        float centerX = mDragLeft + layout.width / 2f;
        float centerY = mDragTop + layout.height / 2f;
        float viewCenterX = toViewX(centerX);
        float viewCenterY = toViewY(centerY);
        float viewSize = size * scaleX();
        drawDrawable(canvas, drawable, viewCenterX - viewSize / 2f, viewCenterY - viewSize / 2f,
                viewSize, viewSize);
    }

    private void drawLetter(Canvas canvas, Drawable drawable,
                            WordGameLayout.LetterLayout layout,
                            float stageX, float stageY, float rotateDeg) {
        if (drawable == null) return;
        float x = toViewX(stageX);
        float y = toViewY(stageY);
        float width = layout.width * scaleX();
        float height = layout.height * scaleY();

        // Save and restore keep the rotation from affecting later draws.
        int saveCount = canvas.save();
        if (rotateDeg != 0f) {
            float cx = x + width / 2f;
            float cy = y + height / 2f;
            canvas.rotate(rotateDeg, cx, cy);
        }
        drawDrawable(canvas, drawable, x, y, width, height);
        canvas.restoreToCount(saveCount);
    }

    private void drawDrawable(Canvas canvas, Drawable drawable,
                              float x, float y, float width, float height) {
        if (drawable == null || width <= 0f || height <= 0f) return;
        drawable.setBounds(Math.round(x), Math.round(y),
                Math.round(x + width), Math.round(y + height));
        drawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here, including for ACTION_DOWN, means the view receives no further
        // events of that gesture.
        if (mLayouts.isEmpty() || mCompleted || !mScattered) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return handleDown(event);
            case MotionEvent.ACTION_MOVE:
                return handleMove(event);
            case MotionEvent.ACTION_UP:
                return handleUp(event);
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                return true;
            default:
                return false;
        }
    }

    private boolean handleDown(MotionEvent event) {
        // A new down while a letter is already held keeps the current drag.
        if (mDragIndex >= 0) return true;
        float stageX = toStageX(event.getX());
        float stageY = toStageY(event.getY());
        // Searching from the last letter matches the drawing order, so the letter drawn on top
        // wins when boxes overlap; the unrotated scatter box is used for the hit test.
        for (int i = mLayouts.size() - 1; i >= 0; i--) {
            if (mPlacements[i] != null) continue;
            WordGameLayout.LetterLayout layout = mLayouts.get(i);
            if (stageX >= layout.scatterLeft && stageX <= layout.scatterLeft + layout.width
                    && stageY >= layout.scatterTop && stageY <= layout.scatterTop + layout.height) {
                mDragIndex = i;
                mDragLeft = layout.scatterLeft;
                mDragTop = layout.scatterTop;
                // The offset keeps the grabbed point under the finger as it moves.
                mTouchOffsetX = stageX - layout.scatterLeft;
                mTouchOffsetY = stageY - layout.scatterTop;
                if (mListener != null) mListener.onLetterDragStart(layout.dragAudioUrl);
                invalidate();
                return true;
            }
        }
        return false;
    }

    private boolean handleMove(MotionEvent event) {
        if (mDragIndex < 0 || mDragIndex >= mLayouts.size()) return false;
        WordGameLayout.LetterLayout layout = mLayouts.get(mDragIndex);
        float stageX = toStageX(event.getX());
        float stageY = toStageY(event.getY());
        // Bounds keep the enlarged drag square inside the stage. For a 200×300 letter the square
        // is 360, so minX = 80 and minY = 30, and the left edge may range from 80 to 2756 − 200 −
        // 80 = 2476.
        float dragCanvasSize = Math.max(layout.width, layout.height) * 1.2f;
        float minX = (dragCanvasSize - layout.width) / 2f;
        float minY = (dragCanvasSize - layout.height) / 2f;
        mDragLeft = clamp(stageX - mTouchOffsetX, minX, STAGE_WIDTH - layout.width - minX);
        mDragTop = clamp(stageY - mTouchOffsetY, minY, STAGE_HEIGHT - layout.height - minY);
        invalidate();
        return true;
    }

    private boolean handleUp(MotionEvent event) {
        if (mDragIndex < 0 || mDragIndex >= mLayouts.size()) return false;
        int letterIndex = mDragIndex;
        WordGameLayout.LetterLayout layout = mLayouts.get(letterIndex);
        // The drop point is the letter's centre, not the finger position.
        float centerX = mDragLeft + layout.width / 2f;
        float centerY = mDragTop + layout.height / 2f;
        int slotIndex = findTargetSlot(centerX, centerY);
        // Cleared before the callbacks, so a listener that calls back into the view sees no active
        // drag.
        mDragIndex = -1;
        if (mListener != null) mListener.onLetterDragEnd();

        // On a failed drop nothing is stored, and onDraw puts the letter back at its scatter
        // position.
        if (slotIndex >= 0 && canPlace(letterIndex, slotIndex)) {
            mPlacements[letterIndex] = slotIndex;
            if (mListener != null) mListener.onLetterPlaced(letterIndex, layout.endAudioUrl);
            if (isAllPlaced()) {
                // Setting mCompleted makes onTouchEvent refuse all further touches.
                mCompleted = true;
                if (mListener != null) mListener.onCompleted();
            }
        }

        invalidate();
        return true;
    }

    private void cancelDrag() {
        if (mDragIndex < 0) return;
        mDragIndex = -1;
        if (mListener != null) mListener.onLetterDragEnd();
        invalidate();
    }

    /**
     * Returns the first slot in index order whose box contains the point, even if it is occupied
     * or holds a different letter; canPlace makes that decision.
     */
    private int findTargetSlot(float centerX, float centerY) {
        for (int i = 0; i < mLayouts.size(); i++) {
            WordGameLayout.LetterLayout layout = mLayouts.get(i);
            if (centerX >= layout.targetLeft && centerX <= layout.targetLeft + layout.width
                    && centerY >= layout.targetTop && centerY <= layout.targetTop + layout.height) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A placement is refused if the letter is already placed, the slot is taken, or the two
     * layouts' letters differ. Because equal letters match, a repeated letter may fill any of its
     * equal slots, which is why onDraw looks slots up through mPlacements.
     */
    private boolean canPlace(int letterIndex, int slotIndex) {
        if (letterIndex < 0 || letterIndex >= mLayouts.size()) return false;
        if (slotIndex < 0 || slotIndex >= mLayouts.size()) return false;
        if (mPlacements[letterIndex] != null) return false;
        for (Integer placed : mPlacements) {
            if (placed != null && placed == slotIndex) return false;
        }
        return mLayouts.get(letterIndex).letter.equals(mLayouts.get(slotIndex).letter);
    }

    private boolean isAllPlaced() {
        // An empty game never counts as complete, so onCompleted cannot fire for it.
        if (mPlacements.length == 0) return false;
        for (Integer placed : mPlacements) {
            if (placed == null) return false;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here still runs the end listener, which settles the letters but skips
        // onFinished.
        stopIntro();
        super.onDetachedFromWindow();
    }

    private static float clamp(float value, float min, float max) {
        // When the allowed range is inverted, as for a letter too large for the stage, the
        // midpoint of the two bounds is used.
        if (max < min) return (min + max) / 2f;
        return Math.min(Math.max(value, min), max);
    }
}
