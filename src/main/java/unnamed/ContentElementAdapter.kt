/*
 * Shows the visible accounts of an EntryList in a RecyclerView, one row per account that is not
 * hidden. The adapter filters out hidden accounts and passes each row's id, value and strength to
 * the view holder. The holder reloads the element from the app database to decide whether the row
 * gets an open-link button, a copy button, or a password toggle with a strength bar. bindElement
 * must run before setDisplayValue, because setDisplayValue reads the toggle state that bindElement
 * sets. Nested listener classes capture the value and update the row's text, typeface and
 * clipboard.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

/**
 * Positions count only accounts whose isHidden is false, so getItemCount and onBindViewHolder must
 * apply the same filter to stay in step.
 */
class ContentElementAdapter : RecyclerView.Adapter<ContentElementViewHolder>() {
    private var contentSource: EntryList? = null

    /**
     * Replaces the whole list and calls notifyDataSetChanged, so every row is rebound; passing
     * null empties the list because getItemCount then returns 0.
     */
    fun setContentSource(contentSource: EntryList?) {
        this.contentSource = contentSource
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentElementViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ContentElementViewHolder(inflater.inflate(R.layout.item_contentelement_view, parent, false))
    }

    override fun onBindViewHolder(holder: ContentElementViewHolder, position: Int) {
        // Out-of-range positions are ignored, and getOrNull gives null for an index past the
        // filtered list, in which case the row is not rebound.
        if (position > -1 && position < itemCount) {
            // The filter is rebuilt on every bind, so with accounts [visible, hidden, visible,
            // visible], position 2 maps to the fourth account.
            val element = contentSource?.elements?.filter { element: Account -> !element.isHidden }?.getOrNull(position)
            if (element != null) {
                // bindElement runs first because it sets the password toggle's checked state,
                // which setDisplayValue then reads to choose plain or masked text.
                holder.bindElement(element.elementId, element.value, element.score)
                holder.setDisplayValue(holder.itemView.context, element.value)
            }
        }
    }

    override fun getItemCount(): Int {
        return contentSource?.elements?.filter { element: Account -> !element.isHidden }?.toList()?.size ?: 0
    }
}

class ContentElementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Set from the element's isHandleAsPasswordField in bindElement, and used by setDisplayValue
     * to choose the password typeface and digit colouring.
     */
    private var passwordVisible: Boolean = false
    /**
     * Picks the snackbar anchor: the R.id.content view in split-screen mode, otherwise the
     * coordinator layout; returns null when the context is not an Activity or the view is not
     * found.
     */
    fun findAnchorView(): View? {
        return if (itemView.context != null && AppSettings.Accessors.getSplitScreen(itemView.context)) {
            (itemView.context as? Activity)?.findViewById<View>(R.id.content)
        } else {
            (itemView.context as? Activity)?.findViewById<View>(R.id.coordinatorLayout)
        }
    }

    /**
     * Reloads the element by id from App.instance.database to read its flags; if there is no
     * database or no such element, it returns without touching any view. At most one of the open
     * and copy buttons is visible: website elements get the open button, and other elements get
     * the copy button only when the setting allows it.
     */
    fun bindElement(id: Int, value: String, security: Int) {
        val db = App.getInstance().catalog
        if (db != null) {
            val element = db.findById(id)
            if (element != null) {
                passwordVisible = element.isHandleAsPasswordField
                val context = itemView.context
                itemView.findViewById<TextView>(ResourceIds.title).text = element.name
                if (element.isHandleAsWebsite) {
                    itemView.findViewById<ImageButton>(ResourceIds.open).visibility = View.VISIBLE
                    itemView.findViewById<ImageButton>(ResourceIds.open).setOnClickListener(
                            OpenLinkListener(context,
                                    this,
                                    value,
                                    security))
                    itemView.findViewById<ImageButton>(ResourceIds.copy).visibility = View.GONE
                } else {
                    itemView.findViewById<ImageButton>(ResourceIds.open).visibility = View.GONE
                    if (AppSettings.Accessors.getShowCopyButtons(context)) {
                        itemView.findViewById<ImageButton>(ResourceIds.copy).visibility = View.VISIBLE
                        itemView.findViewById<ImageButton>(ResourceIds.copy).setOnClickListener(
                                CopyClickListener(context,
                                        this,
                                        value,
                                        security))
                    } else {
                        itemView.findViewById<ImageButton>(ResourceIds.copy).visibility = View.GONE
                    }
                }
                if (element.isHandleAsPasswordField) {
                    itemView.findViewById<ToggleButton>(ResourceIds.passwordToggle).visibility = View.VISIBLE
                    itemView.findViewById<ToggleButton>(ResourceIds.passwordToggle)
                            .setOnCheckedChangeListener(
                                    PasswordToggleListener(context,
                                            element,
                                            this, value,
                                            security))
                    // isChecked is set after the listener is attached, so PasswordToggleListener
                    // writes the plain or masked text and input type when the state changes; the
                    // layout starts the toggle checked, so hiding is such a change.
                    itemView.findViewById<ToggleButton>(ResourceIds.passwordToggle).isChecked = !AppSettings.Accessors.getHidePassword(context)

                    val display = itemView.findViewById<TextView>(ResourceIds.value)
                    // Progress is the strength plus one when the value field already holds text,
                    // so a strength of 3 gives 4 with text shown and 3 with an empty field.
                    itemView.findViewById<ProgressBar>(ResourceIds.passwordSecurity).progress = security + if (display.text.isNullOrEmpty()) 0 else 1
                    // SRC_IN tints the progress drawable with the colour chosen for this strength
                    // score.
                    itemView.findViewById<ProgressBar>(ResourceIds.passwordSecurity).progressDrawable.setColorFilter(
                    PasswordStrengthColors.getScoreColor(context, security),
                    PorterDuff.Mode.SRC_IN)
                    itemView.findViewById<ProgressBar>(ResourceIds.passwordSecurity).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ProgressBar>(ResourceIds.passwordSecurity).visibility = View.GONE
                    itemView.findViewById<ToggleButton>(ResourceIds.passwordToggle).visibility = View.GONE
                    // Multi-line text without suggestions
                    itemView.findViewById<TextView>(ResourceIds.value).inputType = 655361
                }
            }
        }
    }

    /**
     * Shows the raw value for a field that is no password or when the toggle is checked, and the
     * masqueraded form otherwise, then restyles the field. applyFontStyle must come after the text
     * is set because it colorizes the current text.
     */
    fun setDisplayValue(context: Context, value: String) {
        val shown = !passwordVisible || itemView.findViewById<ToggleButton>(ResourceIds.passwordToggle).isChecked
        if (shown) {
            value.checkNotNullText()
            itemView.findViewById<TextView>(ResourceIds.value).text = value
        } else {
            itemView.findViewById<TextView>(ResourceIds.value).text = PasswordFormatter.getMasqueradedPassword(context, value)
        }
        applyFontStyle(context, passwordVisible, itemView.findViewById<TextView>(ResourceIds.value))
    }


    /**
     * Opens the value as a URL through ACTION_VIEW after normalizeUrl; empty or whitespace-only
     * values do nothing.
     */
    private class OpenLinkListener internal constructor(private val context: Context, holder: ContentElementViewHolder, private val value: String, strength: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            if ((!TextUtils.isEmpty(value))&&(value.trim { it <= ' ' } != "")) {
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(PasswordFormatter.normalizeUrl(value)))
                    context.startActivity(browserIntent)
                } catch (ex: ActivityNotFoundException) {
                    // When no app can handle the URL the user gets a toast; any other exception is
                    // only logged, and only when isUnsupported is set.
                    Toast.makeText(context, R.string.ActivityNotFound, Toast.LENGTH_LONG).show()
                } catch (ex: Exception) {
                    if (AppSettings.Accessors.isUnsupported()) {
                        DebugLog.log(context, Log.getStackTraceString(ex))
                    }
                }
            }
        }

    }

    /**
     * Copies non-blank values to the clipboard without a toast, which also schedules the clipboard
     * to be cleared, then shows a snackbar anchored to the view that getAnchorView returns.
     */
    private class CopyClickListener internal constructor(private val context: Context, private val holder: ContentElementViewHolder, private val value: String, strength: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            if ((!TextUtils.isEmpty(value))&&(value.trim { it <= ' ' } != "")) {
                ClipboardUtils.copyToClipboard(value, context, showToast = false)
                (holder.itemView.context as? Activity)?.let { showUpgradeSnackbar(it, getAnchorView(holder), R.string.PasswordEntry_Copied) }
            }
        }
    }

    /**
     * When the toggle changes, swaps the value field between plain text and the masqueraded form
     * and sets the matching input type. It then reapplies the password typeface and digit
     * colouring to the new text.
     */
    private class PasswordToggleListener internal constructor(private val context: Context, private val element: PasswordEntryElement, private val holder: ContentElementViewHolder, private val value: String, strength: Int) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                value.checkNotNullText()
                holder.itemView.findViewById<TextView>(ResourceIds.value).text = value
                // Multi-line visible password without suggestions
                holder.itemView.findViewById<TextView>(ResourceIds.value).inputType = 655505
            } else {
                holder.itemView.findViewById<TextView>(ResourceIds.value).text = PasswordFormatter.getMasqueradedPassword(context, value)
                // Multi-line hidden password
                holder.itemView.findViewById<TextView>(ResourceIds.value).inputType = 131201
            }

            applyPasswordStyle(
                    holder,
                    context,
                    element.isHandleAsPasswordField,
                    holder.itemView.findViewById<TextView>(ResourceIds.value)
            )
        }
    }

    /**
     * The nested listener classes hold no outer instance, so they reach the holder's anchor and
     * font helpers through these functions by passing the holder explicitly.
     */
    companion object {
        fun applyPasswordStyle(
                holder: ContentElementViewHolder,
                context: Context?,
                passwordValue: Boolean,
                value: TextView?
        ) {
            holder.applyFontStyle(context, passwordValue, value)
        }

        fun getAnchorView(holder: ContentElementViewHolder): View? {
            return holder.findAnchorView()
        }
    }

    fun applyFontStyle(
            context: Context?,
            asPasswordStyle: Boolean,
            textView: TextView?
    ) {
        // Bold is used for password styling when there is no context or when the chosen password
        // font is anything other than NORMAL; every other case gets the regular face.
        if (asPasswordStyle && (context == null || AppSettings.Accessors.getPasswordFont(context) != FontType.NORMAL)) {
            textView?.setTypeface(TypefaceProvider.getDefaultTypeface(context), android.graphics.Typeface.BOLD)
        } else {
            textView?.setTypeface(TypefaceProvider.getDefaultTypeface(context), android.graphics.Typeface.NORMAL)
        }

        if (asPasswordStyle) {
            // Rewrites the text with its digits colorized, so this also runs over the masked text
            // when the value is hidden.
            textView?.let { textView: TextView -> textView.text = PasswordFormatter.colorizeDigits(textView.text.toString(), context) }
        }
    }
}
