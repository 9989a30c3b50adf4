/*
 * Recycler row for one entry field, which is a title above an autocomplete input. bind looks up
 * the catalog element for a category index and sets the title and hint. For password elements it
 * then shows the generate button and the visibility toggle and runs a live strength meter. Other
 * elements get plain input plus suggestions gathered from every entry's values for that category.
 * The strength stream is held in pendingSubscription and is replaced each time the input style is
 * reapplied.
 */
package unnamed

import unnamed.Catalog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.functions.Function
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable
import android.content.Context
import android.graphics.PorterDuff
import android.text.InputType
import android.text.SpannableString
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView

import com.nulabinc.zxcvbn.Strength
import com.obteren.passwordsafe.huawei.R

import java.util.ArrayList
import java.util.concurrent.TimeUnit

public class PasswordViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Stored so removeWatcher can detach it from the value field. This class never assigns it.
     */
    public var textWatcher: TextWatcher? = null
    /**
     * The live strength-meter stream. applyInputStyle disposes it before starting a new one and
     * when it switches to plain style, so repeated binds keep only the latest stream.
     */
    public var pendingSubscription: Disposable? = null

    init {
        // Keyboard flags come from settings and are set once when the holder is created, not on
        // each bind.
        itemView.findViewById<AutoCompleteTextView>(R.id.value).imeOptions =
            AppSettings.Accessors.getIncognitoKeyboardFlag(view.context)
    }

    /**
     * The event is ignored.
     */
    public fun handleEvent(
        event: PositionCallback?
    ) {
        // Nothing to do for this holder
    }

    /**
     * Shows or hides the generate button and the show/hide toggle for the element, then picks the
     * field's typeface.
     */
    public fun bindGenerateAndToggle(
        ctx: Context,
        element: PasswordEntryElement
    ) {
        if (element.isHandleAsPasswordField) {
            itemView.findViewById<ImageButton>(R.id.generatePassword)?.visibility = View.VISIBLE

            itemView.findViewById<ToggleButton>(R.id.passwordToggle)?.apply {
                visibility = View.VISIBLE
                // Each toggle change reapplies the password style. That rebuilds the input type
                // and restarts the strength stream.
                setOnCheckedChangeListener { _, _ ->
                    applyInputStyle(ctx, element, true)
                }
                // Checked means the text is shown, so the hide-password setting is inverted here.
                // The listener is already attached, so if this changes the state, applyInputStyle
                // runs.
                isChecked = !AppSettings.Accessors.getHidePassword(ctx)
            }
        } else {
            itemView.findViewById<ImageButton>(R.id.generatePassword)?.visibility = View.GONE

            itemView.findViewById<ToggleButton>(R.id.passwordToggle)?.apply {
                // The listener is cleared so a recycled row's hidden toggle cannot apply password
                // style to a non-password element.
                setOnCheckedChangeListener(null)
                visibility = View.GONE
            }
        }

        applyTypeface(
            ctx,
            element.isHandleAsPasswordField,
            itemView.findViewById(R.id.value)
        )
    }

    /**
     * Detaches the watcher but keeps the field set, so calling this again is harmless.
     */
    public fun removeWatcher(
    ) {
        if (textWatcher != null) {
            itemView.findViewById<AutoCompleteTextView?>(R.id.value)?.removeTextChangedListener(
                textWatcher
            )
        }
    }

    /**
     * Returns quietly if the entry list or the catalog is missing. Password elements get no
     * suggestions.
     */
    public fun loadSuggestions(
        categoryIndex: Int
    ) {
        val entryList: PasswordEntryList =
            App.getInstance().getEntryList() ?: return
        val catalog: Catalog =
            App.getInstance().getCatalog() ?: return
        val element = catalog.findById(categoryIndex)

        if (element != null && !element.isHandleAsPasswordField) {
            val suggestions: MutableList<String> = ArrayList()
            val accounts: MutableList<Account> = ArrayList()

            // Collect the accounts of all entries for this category
            val entries = entryList.entries

            for (entry in entries) {
                // Gathers this category's values from every entry.
                val entryAccounts = entry.elements.getElementsForId(categoryIndex)
                accounts.addAll(entryAccounts)
            }

            // Keep every value only once
            for (acc in accounts) {
                // Removes duplicates and keeps the first-seen order, so the values "a", "b", "a"
                // become "a", "b".
                if (!suggestions.contains(acc.value)) {
                    suggestions.add(acc.value)
                }
            }

            // With no suggestions, the field's adapter is left as it was.
            if (suggestions.size > 0) {
                val ad: ArrayAdapter<String?> = ArrayAdapter<String?>(
                    itemView.context,
                    R.layout.item_autocompleter_item,
                    suggestions.toTypedArray<String?>()
                )
                itemView.findViewById<AutoCompleteTextView?>(R.id.value)?.setAdapter<ArrayAdapter<String?>?>(
                    ad
                )
            }
        }
    }

    /**
     * If the index matches no catalog element, nothing on the row changes.
     */
    public fun bind(
        categoryIndex: Int
    ) {
        val element = App.getInstance()
            .getCatalog()?.findById(categoryIndex)

        if (element != null) {
            val ctx = itemView.context

            itemView.findViewById<TextView?>(R.id.title)?.text = element.name

            itemView.findViewById<AutoCompleteTextView?>(R.id.value)?.hint = element.name

            bindGenerateAndToggle(
                ctx,
                element
            )

            // Runs after bindGenerateAndToggle because the password style reads the toggle's
            // checked state set there.
            applyInputStyle(
                ctx,
                element,
                element.isHandleAsPasswordField
            )

            loadSuggestions(
                categoryIndex
            )
        }
    }

    public fun setFieldText(
        value: String
    ) {
        itemView.findViewById<AutoCompleteTextView>(R.id.value).setText(value)
    }

    /**
     * Sets the field's input type, strength meter and typeface for the element. The cursor
     * position is kept across these changes.
     */
    private fun applyInputStyle(
        ctx: Context,
        element: PasswordEntryElement?,
        applyHiddenStyle: Boolean
    ) {
        var selection = -1

        // The caret is saved first so it can be restored at the end after the input type and
        // typeface change. It falls back to -1, meaning no restore.
        try {
            selection = itemView.findViewById<AutoCompleteTextView?>(R.id.value)?.selectionStart ?: -1
        } catch (ignored: kotlin.Exception) { }

        if (applyHiddenStyle) {
            // Show the password in clear text while the toggle is checked
            if (itemView.findViewById<ToggleButton?>(R.id.passwordToggle)?.isChecked ?: false) {
                itemView.findViewById<AutoCompleteTextView?>(R.id.value)?.inputType =
                    InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or
                    InputType.TYPE_TEXT_VARIATION_NORMAL
            } else {
                itemView.findViewById<AutoCompleteTextView?>(R.id.value)?.inputType =
                    InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD or
                    InputType.TYPE_TEXT_VARIATION_NORMAL
            }

            itemView.findViewById<ProgressBar?>(R.id.passwordSecurity)?.visibility = View.VISIBLE
            
            // Dispose previous subscription before creating a new one
            pendingSubscription?.dispose()
            
            // The score is computed after a 200 ms pause in typing, on the computation thread. The
            // result is delivered on the main thread so the views can be updated.
            pendingSubscription = com.jakewharton.rxbinding2.widget.RxTextView.textChanges(
                itemView.findViewById<AutoCompleteTextView?>(R.id.value)
            )
                .debounce(200L, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.computation())
                .map(CharSequenceToString)
                .map(StringToStrength)
                .map(StrengthToScore)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<Int> { score ->
                        try {
                            val view = itemView.findViewById<AutoCompleteTextView?>(R.id.value)
                            val text = view?.text
                            // When there is text the shown progress is one more than the score. A
                            // zero-score password like "abc" still shows 1 step, and empty text
                            // shows the raw score.
                            val showScore = if (view != null && text != null && text.length > 0) {
                                score + 1
                            } else {
                                score
                            }
                            itemView.findViewById<ProgressBar?>(R.id.passwordSecurity)?.progress = showScore

                            // Colour the progress bar by the score
                            itemView.findViewById<ProgressBar?>(R.id.passwordSecurity)?.progressDrawable?.setColorFilter(
                                PasswordStrengthColors.getScoreColor(
                                    ctx,
                                    score
                                ),
                                PorterDuff.Mode.SRC_IN
                            )
                        } catch (ignored: Exception) { }
                    }
                )
        } else {
            // Plain fields stop the meter stream and hide the bar.
            pendingSubscription?.dispose()
            itemView.findViewById<AutoCompleteTextView?>(R.id.value)?.inputType =
                InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                InputType.TYPE_TEXT_VARIATION_NORMAL

            itemView.findViewById<ProgressBar?>(R.id.passwordSecurity)?.visibility = View.GONE
        }

        // A null element counts as a password field here. The password typeface is used only when
        // the password-font setting is not NORMAL.
        if ((element?.isHandleAsPasswordField ?: true) &&
            (AppSettings.Accessors.getPasswordFont(ctx) != FontType.NORMAL)) {
            itemView.findViewById<AutoCompleteTextView?>(R.id.value)?.typeface =
                TypefaceProvider.getPasswordTypeface(ctx)
        } else {
            itemView.findViewById<AutoCompleteTextView?>(R.id.value)?.typeface =
                TypefaceProvider.getDefaultTypeface(ctx)
        }

        // Restores the caret saved at the start.
        if (selection > -1) {
            itemView.findViewById<AutoCompleteTextView?>(R.id.value)?.setSelection(selection)
        }
    }

    /**
     * With a null context and password style, the password typeface is chosen without checking the
     * setting.
     */
    public fun applyTypeface(
        ctx: Context?,
        applyPasswordStyle: Boolean,
        textView: TextView?
    ) {
        if ((applyPasswordStyle) &&
            ((ctx == null) ||
             (AppSettings.Accessors.getPasswordFont(ctx) != FontType.NORMAL))) {
            textView?.typeface = TypefaceProvider.getPasswordTypeface(ctx)
        } else {
            textView?.typeface = TypefaceProvider.getDefaultTypeface(ctx)
        }

        if (textView != null) {
            // Replacing the text with a plain SpannableString copy drops any existing spans and
            // makes the field redraw with the new typeface.
            textView.text = SpannableString(textView.text.toString())
        }
    }
    
    /**
     * Steps that turn the typed text into a strength score
     */
    private object CharSequenceToString : Function<CharSequence, String> {
        @Throws(Exception::class)
        override fun apply(cs: CharSequence): String {
            // An empty string is the fallback if conversion throws, so the pipeline keeps
            // emitting.
            var str = ""
            try {
                str = cs.toString()
            } catch (ignored: Exception) { }
            return str
        }
    }
    
    private object StringToStrength : Function<String, Strength> {
        @Throws(Exception::class)
        override fun apply(txt: String): Strength {
            // Runs on the computation thread set in applyInputStyle.
            return PasswordStrengthChecker.measure(txt)
        }
    }
    
    private object StrengthToScore : Function<Strength, Int> {
        @Throws(Exception::class)
        override fun apply(strength: Strength): Int {
            // The score feeds both the progress value and getScoreColor.
            return strength.score
        }
    }
}
