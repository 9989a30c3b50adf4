/*
 * Builds the content of a floating window that a Service places through a WindowManager. The title
 * bar works as a handle: dragging it moves the window and saves the position, and a double tap
 * shows or hides the content area. The constructor starts LoadItemTask, which hides the window and
 * reads the entry off the main thread. It then adds one OverflowContentElementView per listed
 * field and shows the window again, or stops the service when there is no entry or no usable URL.
 */
package com.obteren.passwordsafe.ui.views

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obteren.passwordsafe.huawei.R

import kotlin.math.roundToInt

import unnamed.App
import unnamed.AppSettings
import unnamed.DebugLog
import unnamed.Catalog
import unnamed.DatabaseHelper
import unnamed.PasswordEntry
import unnamed.ResourceIds

/**
 * There is no XML-inflation constructor, so the lint warning about view constructors is
 * suppressed.
 */
@SuppressLint("ViewConstructor")
class OverflowWindowView : LinearLayout {
	/**
	 * Time of the last ACTION_DOWN on the title; the next ACTION_DOWN is compared with it to
	 * detect a double tap.
	 */
	private var lastTouchTime: Long = 0
	private var itemId = -1
	private val service: Service

	/**
	 * params is changed in place and handed back to windowManager.updateViewLayout. With a null
	 * windowManager, new positions are still computed and saved, but the window is not laid out
	 * again.
	 */
	constructor(context: Context, windowManager: WindowManager?, params: WindowManager.LayoutParams, svc: Service, itemId: Int, titleColor: Int) : super(context) {
		service = svc
		this.itemId = itemId

		// Inflate and attach
		this.orientation = VERTICAL
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		inflater.inflate(R.layout.view_overflow_window, this, true)


		// Setting the onTouch listener for the view
		try {
			(findViewById<View>(ResourceIds.tvTitle) as TextView).setOnTouchListener(object : View.OnTouchListener {
				// Finger position in raw screen coordinates at ACTION_DOWN; a move places the
				// window at the start position plus the finger's offset from here.
				private var touchStartX: Float = 0.toFloat()
				private var touchStartY: Float = 0.toFloat()
				private var startItemX: Int = 0
				private var startItemY: Int = 0

				override fun onTouch(v: View, event: MotionEvent): Boolean {
					when (event.action) {
						MotionEvent.ACTION_DOWN -> {
							val touchTime = System.currentTimeMillis( )
							// A second touch within 300 ms toggles the content
							if (touchTime - lastTouchTime <= 300) {
								// On a double tap the window is shifted by half the content's
								// height from the position saved at the first tap; for example,
								// content 320 px tall moves y by 160.
								if (findViewById<View>(ResourceIds.svOverflowContent).visibility == View.VISIBLE) {
									findViewById<View>(ResourceIds.svOverflowContent).visibility = View.GONE
									params.x = startItemX
									params.y = startItemY - findViewById<View>(ResourceIds.svOverflowContent).height / 2
								} else {
									findViewById<View>(ResourceIds.svOverflowContent).visibility = View.VISIBLE
									params.x = startItemX
									params.y = startItemY + findViewById<View>(ResourceIds.svOverflowContent).height / 2
								}
								windowManager?.updateViewLayout(this@OverflowWindowView.rootView, params)
								// Later ACTION_MOVE events offset from the shifted position.
								startItemY = params.y
							} else {
								// A single tap records the window position that the following
								// ACTION_MOVE events offset from.
								startItemX = params.x
								startItemY = params.y
							}
							lastTouchTime = touchTime

							touchStartX = event.rawX
							touchStartY = event.rawY
						}
						MotionEvent.ACTION_MOVE -> {
							// For example, with the window at x 100 and the finger down at rawX
							// 500 and now at 540, x becomes 140. Each step is saved to
							// AppSettings.
							params.x = startItemX + (event.rawX - touchStartX).toInt( )
							params.y = startItemY + (event.rawY - touchStartY).toInt( )
							AppSettings.setOverlayX(getContext( ), params.x)
							AppSettings.setOverlayY(getContext( ), params.y)

							// Adding updated views to the layout
							windowManager?.updateViewLayout(this@OverflowWindowView.rootView, params)
						}
					}
					// Consuming ACTION_DOWN is what keeps the title receiving the ACTION_MOVE
					// events of the drag.
					return true
				}
			})
		} catch (ignored: Exception) {
		}

		if (AppSettings.isLightTheme(context))
			(findViewById<View>(ResourceIds.llOverflowWindow) as LinearLayout).background = ContextCompat.getDrawable(getContext(), R.drawable.overflow_background_light)
		else
			(findViewById<View>(ResourceIds.llOverflowWindow) as LinearLayout).background = ContextCompat.getDrawable(getContext(), R.drawable.overflow_background_dark)

		(findViewById<View>(ResourceIds.llOverflowTitle) as LinearLayout).setBackgroundColor(titleColor)

		// Load item
		val task = LoadItemTask( )
		// Set before execute because doInBackground passes it to PasswordEntry and the database
		// helper.
		task.context = getContext( )
		task.execute( )
	}

	/**
	 * An inner class, so its callbacks can reach findViewById, itemId and service of the enclosing
	 * view.
	 */
	inner class LoadItemTask : AsyncTask<String, Void, String>( ) {
		var context: Context? = null
		var item: PasswordEntry? = null

		/**
		 * Runs on the main thread. It hides the window while keeping its space and removes rows
		 * from any earlier load.
		 */
		override fun onPreExecute() {
			super.onPreExecute( )
			(findViewById<View>(ResourceIds.llOverflowWindow) as LinearLayout).visibility = View.INVISIBLE
			(findViewById<View>(ResourceIds.llOverflowContent) as LinearLayout).removeAllViews( )
		}

		override fun doInBackground(vararg urls: String): String {
			// With no positive itemId nothing is loaded, and item stays null.
			if (itemId > 0) {
				try {
					item = PasswordEntry(itemId, null, null, null, null, context, true, DatabaseHelper.getInstance(context))
				} catch (ex: Exception) {
					if (AppSettings.isUnsupported()) {
						DebugLog.log(context, Log.getStackTraceString(ex))
					}
				}
			} else {
				service.stopSelf( )
			}
			return ""
		}

		override fun onPostExecute(result: String) {
			try {
				// The service is stopped when there is no entry or no usable URL. Otherwise a row
				// is added for each element whose template is marked isListInNotification and
				// whose value is not empty.
				if (item == null) {
					service.stopSelf( )
				} else if (item!!.hasUsableUrl()) {

					(findViewById<View>(ResourceIds.tvTitle) as TextView).text = item?.getTitle()

					val catalog: Catalog? = App.getInstance().catalog

					if (catalog != null) {
						for (element in item!!.elements.getElements()) {
							val template = catalog.findById(element.elementId)
							if(template != null && template.isListInNotification && element.value.isNotEmpty()) {
								val contentElementView =
										OverflowContentElementView(this@OverflowWindowView.context, element.elementId, element.value)
								(findViewById<View>(ResourceIds.llOverflowContent) as LinearLayout).addView(contentElementView)
							}
						}
					}
				} else {
					service.stopSelf( )
				}
			} catch (ex: Exception) {
				if (AppSettings.isUnsupported()) {
					DebugLog.log(this@OverflowWindowView.context, Log.getStackTraceString(ex))
				}
			}

			// With more than two rows, the scroll view height is fixed to the rounded
			// DebugLog.dpToPx(160f, ...) value so the rest scrolls.
			if ((findViewById<View>(ResourceIds.llOverflowContent) as LinearLayout).childCount > 2) {
				val scrollView = findViewById<View>(R.id.svOverflowContent) as? ScrollView
				val layoutParams = scrollView?.layoutParams
				if (layoutParams != null) {
					layoutParams.height = DebugLog.dpToPx(160f, this@OverflowWindowView.context).roundToInt()
				}
				scrollView?.layoutParams = layoutParams
			}
			(findViewById<View>(ResourceIds.llOverflowWindow) as LinearLayout).visibility = View.VISIBLE
		}
	}
}
