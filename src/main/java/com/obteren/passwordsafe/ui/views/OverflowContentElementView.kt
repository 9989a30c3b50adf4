/*
 * Shows one field of a password entry as a row with the template name, its value, and copy,
 * open-link and show/hide buttons. The constructor inflates the layout and looks the template up
 * by id in App.instance.catalog. It then stores the value, applies theme colours and calls
 * applyTemplateVisibility, which chooses buttons, input type, font and digit colouring from the
 * template's flags. The show/hide toggle calls back into onCheckedChanged, which rewrites the text
 * as plain or masked and reapplies font and colouring. onClick copies the stored value or opens
 * the shown text as a URL.
 */
package com.obteren.passwordsafe.ui.views

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.core.content.ContextCompat

import com.obteren.passwordsafe.huawei.R

import unnamed.App
import unnamed.AppSettings
import unnamed.ClipboardUtils
import unnamed.DebugLog
import unnamed.Catalog
import unnamed.FontType
import unnamed.PasswordFormatter
import unnamed.PasswordEntryElement
import unnamed.ResourceIds
import unnamed.TypefaceProvider
import unnamed.checkText

/**
 * There is no (Context, AttributeSet) constructor, so this view cannot be inflated from XML; the
 * lint warning about that is suppressed.
 */
@SuppressLint("ViewConstructor")
class OverflowContentElementView : LinearLayout, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Catalog id of the template, -1 until the constructor stores it; onCheckedChanged uses it to
	 * look the template up again.
	 */
	private var templateId = -1
	/**
	 * Unmasked value, left null if the catalog or template is missing; the copy button and the
	 * show toggle read this rather than the possibly masked text on screen.
	 */
	private var elementValue: String? = null

	constructor(context: Context?, templateId: Int, elementValue: String) : super(context) {
		// Inflate and attach
		this.orientation = VERTICAL
		val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
		inflater?.inflate(R.layout.view_overflow_contentelement, this, true)
		try {
			this.templateId = templateId
			// Setup button clicks
			findViewById<View>(ResourceIds.btnCopyTemplate).setOnClickListener(this)
			findViewById<View>(ResourceIds.btnOpenTemplate).setOnClickListener(this)
			// Made visible whatever the catalog lookup finds, so with no template the value view
			// keeps the layout's text.
			findViewById<View>(ResourceIds.tvTemplateText).visibility = View.VISIBLE

			// Apply values
			val catalog: Catalog? = App.getInstance().catalog
			if (catalog != null) {
				val element: PasswordEntryElement? = catalog.findById(this.templateId)
				if (element != null) {
					(findViewById<View>(ResourceIds.tvTemplate) as TextView).text = element.name
					// Stored before applyTemplateVisibility runs. That method attaches the toggle
					// listener before assigning isChecked, so a state change there calls
					// onCheckedChanged, which reads this field.
					this.elementValue = elementValue
					(findViewById<View>(ResourceIds.tvTemplateText) as TextView).text = elementValue
					// In the dark app theme this row gets black and dark grey text with light
					// icons, which matches the light overflow background OverflowWindowView uses
					// in that theme.
					if (AppSettings.isLightTheme(context)) {
						(findViewById<View>(ResourceIds.tvTemplateText) as TextView).setTextColor(ContextCompat.getColor(getContext(), R.color.black))
						(findViewById<View>(ResourceIds.tvTemplate) as TextView).setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey))
						(findViewById<View>(ResourceIds.btnCopyTemplate) as ImageButton).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_copy_light))
						(findViewById<View>(ResourceIds.btnShowPasswordTemplate) as ToggleButton).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.toggle_visibility_light), null, null, null)
						(findViewById<View>(ResourceIds.btnOpenTemplate) as ImageButton).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_send_light))
					} else {
						(findViewById<View>(ResourceIds.tvTemplateText) as TextView).setTextColor(ContextCompat.getColor(getContext(), R.color.white))
						(findViewById<View>(ResourceIds.tvTemplate) as TextView).setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey))
						(findViewById<View>(ResourceIds.btnCopyTemplate) as ImageButton).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_copy_dark))
						(findViewById<View>(ResourceIds.btnShowPasswordTemplate) as ToggleButton).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.toggle_visibility_dark), null, null, null)
						(findViewById<View>(ResourceIds.btnOpenTemplate) as ImageButton).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_send_dark))
					}
					applyTemplateVisibility(element)
				}
			}
		} catch (ex: Exception) {
			// Any failure leaves the row partly set up; the stack trace is logged only when
			// AppSettings.isUnsupported is set.
			if (AppSettings.isUnsupported())
				DebugLog.log(getContext(), Log.getStackTraceString(ex))
		}

	}

	/**
	 * Decides button visibility
	 */
	fun applyTemplateVisibility(template: PasswordEntryElement) {
		// Hyperlink button
		if (template.isHandleAsWebsite) {
			(findViewById<View>(ResourceIds.btnOpenTemplate) as ImageButton).visibility = View.VISIBLE
			(findViewById<View>(ResourceIds.btnCopyTemplate) as ImageButton).visibility = View.GONE
		} else {
			(findViewById<View>(ResourceIds.btnOpenTemplate) as ImageButton).visibility = View.GONE
			// A field that is not a link shows the copy button only when the copy-buttons setting
			// is on.
			if (AppSettings.getShowCopyButtons(getContext()))
				(findViewById<View>(ResourceIds.btnCopyTemplate) as ImageButton).visibility = View.VISIBLE
			else
				(findViewById<View>(ResourceIds.btnCopyTemplate) as ImageButton).visibility = View.GONE
		}
		// Is Password - Show/Hide button
		if (template.isHandleAsPasswordField) {
			(findViewById<View>(ResourceIds.btnShowPasswordTemplate) as ToggleButton).visibility = View.VISIBLE
			(findViewById<View>(ResourceIds.btnShowPasswordTemplate) as ToggleButton).setOnCheckedChangeListener(this)
			(findViewById<View>(ResourceIds.btnShowPasswordTemplate) as ToggleButton).isChecked = !AppSettings.getHidePassword(getContext( ))
		} else {
			(findViewById<View>(ResourceIds.btnShowPasswordTemplate) as ToggleButton).visibility = View.GONE
			(findViewById<View>(ResourceIds.tvTemplateText) as TextView).inputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS + InputType.TYPE_TEXT_FLAG_MULTI_LINE
		}

		//  Set Password Font
		if (template.isHandleAsPasswordField) {
			// Any password font setting other than FontType.NORMAL selects the monospace typeface.
			if (AppSettings.getPasswordFont(getContext()) != FontType.NORMAL)
				(findViewById<View>(ResourceIds.tvTemplateText) as TextView).typeface = TypefaceProvider.getPasswordTypeface(getContext())
			else
				(findViewById<View>(ResourceIds.tvTemplateText) as TextView).typeface = TypefaceProvider.getDefaultTypeface(getContext())
		} else {
			(findViewById<View>(ResourceIds.tvTemplateText) as TextView).typeface = TypefaceProvider.getDefaultTypeface(getContext())
		}

		// Highlight values
		if (template.isHandleAsPasswordField) {
			// Colouring works on whatever text is shown now, which may be plain or masked
			// depending on the toggle state set above.
			val textView: TextView? = findViewById<View>(ResourceIds.tvTemplateText) as TextView?
			if (textView != null) {
				val text = (findViewById<View>(ResourceIds.tvTemplateText) as TextView?)?.text.toString( )
				checkText(text)
				// The coloured text replaces the plain text, and later text changes lose it, so
				// onCheckedChanged colours again.
				textView.text = PasswordFormatter.colorizeDigits(text, getContext())
			}
		}
	}

	/**
	 * Called when the password show/hide state is changed
	 */
	override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
		// Only the show/hide toggle is handled here.
		if (buttonView != null && buttonView.id == R.id.btnShowPasswordTemplate) {
			// Checked means visible: the raw elementValue is shown with the visible-password
			// variation. Otherwise the output of PasswordFormatter.getMasqueradedPassword is shown with
			// the password variation. The InputType constants use separate bits, so adding them
			// equals OR-ing them; for example, TYPE_CLASS_TEXT (1) plus
			// TYPE_TEXT_VARIATION_PASSWORD (0x80) gives 0x81.
			if ((findViewById<View>(ResourceIds.btnShowPasswordTemplate) as ToggleButton).isChecked) {
				checkText(elementValue)
				(findViewById<View>(ResourceIds.tvTemplateText) as TextView).text = elementValue
				(findViewById<View>(ResourceIds.tvTemplateText) as TextView).inputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS + InputType.TYPE_TEXT_FLAG_MULTI_LINE + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
			} else {
				(findViewById<View>(ResourceIds.tvTemplateText) as TextView).text = PasswordFormatter.getMasqueradedPassword(getContext(), this.elementValue)
				(findViewById<View>(ResourceIds.tvTemplateText) as TextView).inputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_MULTI_LINE + InputType.TYPE_TEXT_VARIATION_PASSWORD

			}

			// Apply values
			val catalog: Catalog? = App.getInstance().catalog

			// The template is looked up again because only templateId is kept. Font and digit
			// colouring must be reapplied because the text was just replaced.
			if (catalog != null) {
				val element = catalog.findById(templateId)
				if (element != null) {

					// Set Password Font
					if (element.isHandleAsPasswordField) {
						if (AppSettings.getPasswordFont(getContext()) != FontType.NORMAL)
							(findViewById<View>(ResourceIds.tvTemplateText) as TextView).typeface = TypefaceProvider.getPasswordTypeface(getContext())
						else
							(findViewById<View>(ResourceIds.tvTemplateText) as TextView).typeface = TypefaceProvider.getDefaultTypeface(getContext())
					} else {
						(findViewById<View>(ResourceIds.tvTemplateText) as TextView).typeface = TypefaceProvider.getDefaultTypeface(getContext())
					}

					// Highlight values
					if (element.isHandleAsPasswordField) {
						val textView: TextView? = findViewById<View>(ResourceIds.tvTemplateText) as TextView?
						textView?.text = PasswordFormatter.colorizeDigits((findViewById<View>(ResourceIds.tvTemplateText) as TextView?)?.text.toString( ), getContext())
					}
				}
			}
		}
	}

	/**
	 * Handles click actions
	 */
	override fun onClick(view: View?) {
		when (view?.id) {
			R.id.btnCopyTemplate -> {
				// Copies the stored value rather than the on-screen text, and only when it has a
				// non-blank character; for example, a value of three spaces is not copied.
				if (!elementValue.isNullOrEmpty()) {
					if (elementValue?.trim( ) != "") {
						ClipboardUtils.copyToClipboard(this.elementValue, getContext())
					}
				}
			}
			R.id.btnOpenTemplate -> {
				// The shown text, trimmed, must be non-empty. The URI itself is built from the
				// untrimmed text after PasswordFormatter.normalizeUrl.
				if ((findViewById<View>(ResourceIds.tvTemplateText) as TextView).text.toString( ) != "") {
					val url: String = (findViewById<View>(ResourceIds.tvTemplateText) as TextView).text.toString( ).trim( )
					if (url != "") {
						if ((findViewById<View>(ResourceIds.tvTemplateText) as TextView).text.toString( ).isNotEmpty()) {
							try {
								val i: Intent = Intent(Intent.ACTION_VIEW)
								i.data = Uri.parse(PasswordFormatter.normalizeUrl((findViewById<View>(ResourceIds.tvTemplateText) as TextView).text.toString( )))
								// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is
								// started from a context that is not an Activity.
								i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
								getContext().startActivity(i)
							} catch (ex: ActivityNotFoundException) {
								// If no app can handle the URI, the user sees a long toast.
								Toast.makeText(getContext(), R.string.ActivityNotFound, Toast.LENGTH_LONG).show()
							} catch (ex: Exception) {
								if (AppSettings.isUnsupported()) {
									DebugLog.log(getContext(), Log.getStackTraceString(ex))
								}
							}
						}
					}
				}
			}
		}
	}

}
