/*
 * A RelativeLayout that refuses focus for itself and its children and swallows children's
 * scroll-into-view requests, so content inside it cannot take focus or scroll an enclosing
 * container; every constructor runs the same setup.
 */
package com.dalrotix.lib.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class NoScrollFocusRelativeLayout extends RelativeLayout {

    public NoScrollFocusRelativeLayout(Context context) {
        super(context);
        init();
    }

    public NoScrollFocusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoScrollFocusRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // The autofill call exists only from API 26 on, so older devices get just the focus flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * Ancestors are never told that a child gained focus.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        // Don't call super.requestChildFocus() - blocks all focus-related operations
    }

    @Override
    public void clearChildFocus(View child) {
        // Don't call super.clearChildFocus() - blocks focus management
    }

    /**
     * The request is never forwarded upward, so an enclosing ScrollView does not move.
     */
    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // Block parent from scrolling to child
        return false;
    }
}
