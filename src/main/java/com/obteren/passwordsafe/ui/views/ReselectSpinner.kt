/*
 * Extends AppCompatSpinner so that every one-argument setSelection call is reported to a
 * separately stored listener, after the base class has applied the selection.
 */
package com.obteren.passwordsafe.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView

import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner that notifies its extra listener on every selection, even if the selected item did not change
 */
class ReselectSpinner : AppCompatSpinner {

	private var listener: AdapterView.OnItemSelectedListener? = null

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	/**
	 * Passing null removes the listener.
	 */
	fun setOnItemSelectedEvenIfUnchangedListener(listener: AdapterView.OnItemSelectedListener?) {
		this.listener = listener
	}

	override fun setSelection(position: Int) {
		super.setSelection(position)
		// Runs after super, so selectedView and selectedItemId already reflect the new position;
		// for example, selecting the current position again still fires.
		listener?.onItemSelected(this, selectedView, position, selectedItemId)
	}
}
