/*
 * Checks under Robolectric that a focusable button inside a NoScrollFocusRelativeLayout, placed in
 * a 100-by-100 ScrollView, neither takes focus nor scrolls the view.
 */
package com.dalrotix.lib.ui.views

import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NoScrollFocusRelativeLayoutTest {

    @Test
    fun childInsideScrollViewTakesNoFocusAndDoesNotScrollIt() {
        val context = RuntimeEnvironment.getApplication()
        val child = Button(context).apply { isFocusableInTouchMode = true }
        val layout = NoScrollFocusRelativeLayout(context)
        // A top margin of 1000 puts the child far below the 100-pixel viewport, so any scroll to
        // reveal it would show as a nonzero scrollY.
        layout.addView(child, RelativeLayout.LayoutParams(100, 100).apply { topMargin = 1000 })
        val scroll = ScrollView(context).apply { addView(layout) }
        // Measure and layout give the child its position before requestFocus is tried.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        scroll.layout(0, 0, 100, 100)

        assertFalse(child.requestFocus())
        assertFalse(child.isFocused)
        assertEquals(0, scroll.scrollY)
    }
}
