package com.obrilia.app.activity;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * Keeps an action view (a login button) above the soft keyboard. The activities that use it resize
 * with the keyboard (adjustResize), so each time the scroll view's height changes, the scroll view
 * is scrolled just far enough for the action's bottom edge to be visible.
 */
final class KeyboardScrollHelper {

    private KeyboardScrollHelper() {
    }

    static void keepActionVisible(final ScrollView scroll, final View action) {
        if (scroll == null || action == null) {
            return;
        }
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int mLastHeight;

            @Override
            public void onGlobalLayout() {
                int height = scroll.getHeight();
                if (height == mLastHeight) {
                    return;
                }
                mLastHeight = height;
                // Posted so the scroll runs after this layout pass has placed the children.
                scroll.post(() -> scrollToShow(scroll, action));
            }
        });
    }

    private static void scrollToShow(ScrollView scroll, View action) {
        if (action.getParent() == null || scroll.getHeight() <= 0) {
            return;
        }
        Rect rect = new Rect();
        action.getDrawingRect(rect);
        // Gives the action's rectangle in the scroll view's content coordinates.
        scroll.offsetDescendantRectToMyCoords(action, rect);
        int visibleBottom = scroll.getScrollY() + scroll.getHeight() - scroll.getPaddingBottom();
        if (rect.bottom > visibleBottom) {
            scroll.smoothScrollBy(0, rect.bottom - visibleBottom);
        }
    }
}
