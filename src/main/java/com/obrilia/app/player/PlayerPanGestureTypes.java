/*
 * Decides when a pan on the player surface locks and which type it locks to. Callers first test
 * the travel against a pixel threshold with exceedsLockThreshold, then classify the same deltas
 * with resolveType. Mostly horizontal motion seeks, and mostly vertical motion controls brightness
 * on the left half or volume on the right half.
 */
package com.obrilia.app.player;

/** 统一平移手势的方向锁定阈值和归类规则。 */
public final class PlayerPanGestureTypes {
    public static final float LOCK_THRESHOLD_DP = 14f;
    public static final float DIRECTION_DOMINANCE_RATIO = 1.35f;
    public static final long HUD_HIDE_DELAY_MS = 900L;

    private PlayerPanGestureTypes() {
    }

    /**
     * True as soon as either axis alone passes the threshold; the distances are not combined
     * diagonally.
     */
    public static boolean exceedsLockThreshold(float deltaX, float deltaY, float thresholdPx) {
        return Math.abs(deltaX) > thresholdPx || Math.abs(deltaY) > thresholdPx;
    }

    /**
     * A clear dominance of 1.35 picks the axis first; otherwise the larger distance wins and ties
     * go to SEEK. For example, 12 px across and 10 px down passes neither ratio test, and since 12
     * >= 10 it becomes SEEK.
     */
    public static PlayerPanGestureType resolveType(float deltaX, float deltaY, float touchX, float surfaceWidthPx) {
        float horizontalDistance = Math.abs(deltaX);
        float verticalDistance = Math.abs(deltaY);
        if (horizontalDistance > verticalDistance * DIRECTION_DOMINANCE_RATIO) {
            return PlayerPanGestureType.SEEK;
        }
        if (verticalDistance > horizontalDistance * DIRECTION_DOMINANCE_RATIO) {
            return isLeftHalf(touchX, surfaceWidthPx)
                    ? PlayerPanGestureType.BRIGHTNESS
                    : PlayerPanGestureType.VOLUME;
        }
        if (horizontalDistance >= verticalDistance) {
            return PlayerPanGestureType.SEEK;
        }
        return isLeftHalf(touchX, surfaceWidthPx)
                ? PlayerPanGestureType.BRIGHTNESS
                : PlayerPanGestureType.VOLUME;
    }

    /**
     * A surface with zero or negative width counts as the left half, so a vertical pan on it gives
     * BRIGHTNESS.
     */
    private static boolean isLeftHalf(float touchX, float surfaceWidthPx) {
        if (surfaceWidthPx <= 0f) {
            return true;
        }
        return touchX < surfaceWidthPx * 0.5f;
    }
}
