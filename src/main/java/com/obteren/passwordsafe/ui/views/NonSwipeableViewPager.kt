/*
 * Behaves like a ViewPager but ignores every touch and reports no horizontal scroll, so users
 * cannot swipe between pages; pages change through calls such as setCurrentItem.
 */
package com.obteren.passwordsafe.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class NonSwipeableViewPager: ViewPager {

	constructor(context: Context) : super(context)
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

	/**
	 * Returning false from both touch handlers means no drag is ever started or consumed here.
	 */
	override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
		return false
	}
	override fun onTouchEvent(event: MotionEvent): Boolean {
		return false
	}
	override fun canScrollHorizontally(direction: Int): Boolean {
		// Horizontal scrolling is never allowed
		return false
	}
}
