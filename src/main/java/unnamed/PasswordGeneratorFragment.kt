/*
 * Shows a password generator dialog whose switches, length bar and two text fields are loaded from
 * and saved back to AppSettings. Every control change saves its setting and then calls
 * generatePassword, which builds a PasswordGenerator from the current view state and passes the
 * result, or null, to showPassword. showPassword is the one place that switches the output area,
 * copy button and apply item between "usable" and "placeholder" looks. When created with an entry
 * element id, a toolbar apply item sends the shown password to a parent PasswordTarget before
 * dismissing. onViewCreated must fill the controls from settings before it attaches listeners, so
 * that loading does not write settings back or regenerate half-built state.
 */
package unnamed

import unnamed.ResourceIds as ViewIds
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.passwordgenerator.PasswordGeneratorActivity

/**
 * Acts as its own listener for the length bar, both text fields and the toolbar menu, so one
 * instance handles every control event.
 */
class PasswordGeneratorFragment : BaseDialogFragment(), SeekBar.OnSeekBarChangeListener, TextWatcher,
    Toolbar.OnMenuItemClickListener {

    /**
     * Id handed back with the password on apply; set only in onCreate and null when the arguments
     * had no "entryElementId" key.
     */
    var entryElementId: Int? = null

    /**
     * True only when the arguments held "entryElementId"; it decides whether the apply menu exists
     * and whether apply calls the parent.
     */
    var hasEntryElement = false

    /**
     * Uses the dialog built by the base class and only changes its window's soft input mode, so
     * the keyboard stays hidden when the dialog opens rather than popping up for the first text
     * field.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (dialog.window != null) {
            dialog.window!!.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            )
        }
        return dialog
    }

    /**
     * Returns early when not added, because every step below goes through requireView, which
     * throws when there is no view.
     */
    fun generatePassword() {
        if (!isAdded) {
            return
        }

//      Make sure we have a character set to use for the password
        if (!requireView().findViewById<SwitchCompat>(ViewIds.swAZUppercase).isChecked || !requireView().findViewById<SwitchCompat>(ViewIds.swAZUppercase).isEnabled) {
            if (!requireView().findViewById<SwitchCompat>(ViewIds.swAZLowercase).isChecked || !requireView().findViewById<SwitchCompat>(ViewIds.swAZLowercase).isEnabled) {
                if (!requireView().findViewById<SwitchCompat>(ViewIds.swNumbers).isChecked || !requireView().findViewById<SwitchCompat>(
                        ViewIds.swNumbers
                    ).isEnabled
                ) {
                    if (!requireView().findViewById<SwitchCompat>(ViewIds.swSpecialChars).isChecked || !requireView().findViewById<SwitchCompat>(
                            ViewIds.swSpecialChars
                        ).isEnabled
                    ) {
                        if (!requireView().findViewById<SwitchCompat>(ViewIds.swCustomChars).isChecked) {
                            showPassword(null)
                            return
                        } else {
                            val customCharsSeq = requireView().findViewById<EditText>(ViewIds.editCustomChars).text.toString().trim { it <= ' ' }
                            if (customCharsSeq.isEmpty()) {
                                showPassword(null)
                                return
                            }
                        }
                    }
                }
            }
        }
        // Reached once at least one enabled, checked built-in set exists, or custom chars is on
        // with non-blank text. For example, uppercase checked but disabled because custom chars is
        // on, with custom text "   ", trims to empty and shows the placeholder instead.
        val pwLength = requireView().findViewById<SeekBar>(ViewIds.sbPasswordLength).progress

        // Flags are copied from each switch's checked state alone; the enabled check above only
        // decides whether to try generating. Trimming with it <= ' ' removes spaces and control
        // characters at both ends of the two character fields.
        val generator = PasswordGenerator().apply {
            length = pwLength
            useUppercase = requireView().findViewById<SwitchCompat>(ViewIds.swAZUppercase).isChecked
            useLowercase = requireView().findViewById<SwitchCompat>(ViewIds.swAZLowercase).isChecked
            useDigits = requireView().findViewById<SwitchCompat>(ViewIds.swNumbers).isChecked
            useSymbols = requireView().findViewById<SwitchCompat>(ViewIds.swSpecialChars).isChecked
            useCustomSet = requireView().findViewById<SwitchCompat>(ViewIds.swCustomChars).isChecked
            customSet = requireView().findViewById<EditText>(ViewIds.editCustomChars).text.toString().trim { it <= ' ' }
            useExcludeChars = requireView().findViewById<SwitchCompat>(ViewIds.swExcludeChars).isChecked
            excludeChars = requireView().findViewById<EditText>(ViewIds.editExcludeChars).text.toString().trim { it <= ' ' }
            excludeAmbiguous = requireView().findViewById<SwitchCompat>(ViewIds.generatorExcludeSimilar).isChecked
            // The switch means "no duplicates", so its checked state is inverted to give
            // allowRepeats.
            allowRepeats = !requireView().findViewById<SwitchCompat>(ViewIds.generatorNoDuplicates).isChecked
        }
        // Any setup the generator itself rejects also ends in the placeholder, so showPassword is
        // the only output path.
        if (generator.isValid()) {
            showPassword(generator.generate())
        } else {
            showPassword(null)
        }
    }

    /**
     * Each switch saves only its own setting, matched by view id. A null view or an unknown id
     * saves nothing, but the password is regenerated in every case.
     */
    fun onSwitchToggled(v: View?) {
        when (v?.id) {
            R.id.swAZUppercase -> AppSettings.Accessors.setPwGenAzUppercase(
                context,
                requireView().findViewById<SwitchCompat>(ViewIds.swAZUppercase).isChecked
            )
            R.id.swAZLowercase -> AppSettings.Accessors.setPwGenAzLowercase(
                context,
                requireView().findViewById<SwitchCompat>(ViewIds.swAZLowercase).isChecked
            )
            R.id.swNumbers -> AppSettings.Accessors.setPwGenNumbers(
                context,
                requireView().findViewById<SwitchCompat>(ViewIds.swNumbers).isChecked
            )
            // Turning custom chars on or off also changes which other switches are enabled, so the
            // field state is refreshed before regenerating.
            R.id.swCustomChars -> {
                AppSettings.Accessors.setPwGenCustomChars(
                    context,
                    requireView().findViewById<SwitchCompat>(ViewIds.swCustomChars).isChecked
                )
                updateCustomCharsState()
            }
            R.id.swSpecialChars -> AppSettings.Accessors.setPwGenSymbols(
                context,
                requireView().findViewById<SwitchCompat>(ViewIds.swSpecialChars).isChecked
            )
            R.id.swExcludeChars -> {
                AppSettings.Accessors.setPwGenExcludeChars(
                    context,
                    requireView().findViewById<SwitchCompat>(ViewIds.swExcludeChars).isChecked
                )
                updateExcludeCharsState()
            }
            // Stored inverted: a checked "no duplicates" switch saves allow-duplicates as false.
            R.id.generatorNoDuplicates -> AppSettings.Accessors.setPwGenAllowDuplicates(
                context,
                !requireView().findViewById<SwitchCompat>(ViewIds.generatorNoDuplicates).isChecked
            )
            R.id.generatorExcludeSimilar -> AppSettings.Accessors.setPwGenExcludeSimilarChars(
                context,
                requireView().findViewById<SwitchCompat>(ViewIds.generatorExcludeSimilar).isChecked
            )
        }
        generatePassword()
    }

    /**
     * Custom chars on disables the four built-in set switches and shows the custom field; off
     * reverses this. The switches keep their checked state, so turning custom chars off brings
     * back the earlier selection.
     */
    fun updateCustomCharsState() {
        if (requireView().findViewById<SwitchCompat>(ViewIds.swCustomChars).isChecked) {
            requireView().findViewById<SwitchCompat>(ViewIds.swAZUppercase).isEnabled = false
            requireView().findViewById<SwitchCompat>(ViewIds.swAZLowercase).isEnabled = false
            requireView().findViewById<SwitchCompat>(ViewIds.swNumbers).isEnabled = false
            requireView().findViewById<SwitchCompat>(ViewIds.swSpecialChars).isEnabled = false
            requireView().findViewById<EditText>(ViewIds.editCustomChars).isEnabled = true
            requireView().findViewById<EditText>(ViewIds.editCustomChars).visibility = View.VISIBLE
        } else {
            requireView().findViewById<SwitchCompat>(ViewIds.swAZUppercase).isEnabled = true
            requireView().findViewById<SwitchCompat>(ViewIds.swAZLowercase).isEnabled = true
            requireView().findViewById<SwitchCompat>(ViewIds.swNumbers).isEnabled = true
            requireView().findViewById<SwitchCompat>(ViewIds.swSpecialChars).isEnabled = true
            requireView().findViewById<EditText>(ViewIds.editCustomChars).isEnabled = false
            requireView().findViewById<EditText>(ViewIds.editCustomChars).visibility = View.GONE
        }
    }

    /**
     * The exclude field is enabled and shown only while its switch is checked; otherwise it is
     * gone and takes no layout space.
     */
    fun updateExcludeCharsState() {
        requireView().findViewById<EditText>(ViewIds.editExcludeChars).isEnabled = requireView().findViewById<SwitchCompat>(
            ViewIds.swExcludeChars
        ).isChecked
        requireView().findViewById<EditText>(ViewIds.editExcludeChars).visibility = if (requireView().findViewById<SwitchCompat>(
                ViewIds.swExcludeChars
            ).isChecked
        ) View.VISIBLE else View.GONE
    }

    /**
     * A null or empty password shows a grey placeholder in the default typeface, dims the copy
     * button to 0.75 alpha and disables the apply item with its icon at alpha 128 of 255. A real
     * password is shown in white with the password typeface and everything re-enabled.
     * applyMenuItem is null when there is no entry element, so the ?. calls then do nothing.
     */
    fun showPassword(password: String?) {
        if (TextUtils.isEmpty(password)) {
            requireView().findViewById<AppCompatTextView>(ViewIds.generatedPassword).text = getString(R.string.PasswordGenerator_NoUsableCharacters)
            if (context != null) {
                requireView().findViewById<AppCompatTextView>(ViewIds.generatedPassword).setTextColor(
                    ContextCompat.getColor(context!!, R.color.light_grey)
                )
            }
            requireView().findViewById<AppCompatTextView>(ViewIds.generatedPassword).typeface = TypefaceProvider.getDefaultTypeface(context)
            requireView().findViewById<ImageButton>(ViewIds.copyPassword).isEnabled = false
            requireView().findViewById<ImageButton>(ViewIds.copyPassword).alpha = 0.75f
            applyMenuItem?.isEnabled = false
            applyMenuItem?.icon?.alpha = 128
        } else {
            requireView().findViewById<AppCompatTextView>(ViewIds.generatedPassword).text = password
            if (context != null) {
                requireView().findViewById<AppCompatTextView>(ViewIds.generatedPassword).setTextColor(
                    ContextCompat.getColor(context!!, R.color.white)
                )
            }
            requireView().findViewById<AppCompatTextView>(ViewIds.generatedPassword).typeface = TypefaceProvider.getPasswordTypeface(context)
            requireView().findViewById<ImageButton>(ViewIds.copyPassword).isEnabled = true
            requireView().findViewById<ImageButton>(ViewIds.copyPassword).alpha = 1f
            applyMenuItem?.isEnabled = true
            applyMenuItem?.icon?.alpha = 255
        }
    }

    /**
     * Puts the bar's current progress into the length format string as text; for example, progress
     * 16 shows the format filled with "16".
     */
    fun updateLengthLabel() {
        requireView().findViewById<TextView>(ViewIds.tvPasswordLength).text =
            String.format(resources.getString(R.string.PasswordGenerator_Password_Length), requireView().findViewById<SeekBar>(ViewIds.sbPasswordLength).progress.toString())
    }

    /**
     * Set in onViewCreated only when hasEntryElement is true, because only then is the menu
     * inflated.
     */
    var applyMenuItem: MenuItem? = null

    /**
     * The same watcher serves both text fields, so editing either one saves both trimmed values
     * and regenerates. The custom-chars field state is reapplied first.
     */
    override fun afterTextChanged(s: Editable?) {
        updateCustomCharsState()
        AppSettings.Accessors.setPwGenCustomCharsSet(
            context,
            requireView().findViewById<EditText>(ViewIds.editCustomChars).text.toString().trim { it <= ' ' }
        )
        AppSettings.Accessors.setPwGenExcludeCharsSet(
            context,
            requireView().findViewById<EditText>(ViewIds.editExcludeChars).text.toString().trim { it <= ' ' }
        )
        generatePassword()
    }

    /**
     * hasEntryElement is set only when the key is present, because getInt would return a default
     * for a missing key and that could not be told apart from a real id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            if (arguments?.containsKey("entryElementId") == true) {
                hasEntryElement = true
                entryElementId = arguments!!.getInt("entryElementId")
            }
        }
    }

    /**
     * Inflates without attaching to the container; the dialog framework adds the returned view
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dialog_passwordgenerator, container, false)
    }

    /**
     * When shown by PasswordGeneratorActivity, closing the dialog also finishes that activity, so
     * it does not stay open empty behind it.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? PasswordGeneratorActivity)?.finish()
    }

    /**
     * Returns false without acting when detached from an activity.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (activity == null) {
            return false
        }
        when (item?.itemId) {
            // Sends the text currently in the output view. Because showPassword disables this item
            // while the placeholder is shown, only a generated password gets here. The parent is
            // called only when it implements PasswordTarget, and the dialog closes either way.
            R.id.menu_apply -> {
                if (hasEntryElement) {
                    (parentFragment as? PasswordTarget)?.onPasswordGenerated(entryElementId, requireView().findViewById<AppCompatTextView>(ViewIds.generatedPassword).text.toString())
                }
                dismiss()
                return true
            }
            android.R.id.home -> {
                dismiss()
                return true
            }
        }
        return false
    }

    /**
     * Length 0 is raised to 1, so the saved length, label and generator never see 0. Assigning
     * progress here fires this listener again with 1, and that nested call saves and regenerates
     * before this one goes on.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (seekBar?.id == R.id.sbPasswordLength) {
            if (requireView().findViewById<SeekBar>(ViewIds.sbPasswordLength).progress == 0) {
                requireView().findViewById<SeekBar>(ViewIds.sbPasswordLength).progress = 1
            }
            AppSettings.Accessors.setPwGenLength(context, requireView().findViewById<SeekBar>(ViewIds.sbPasswordLength).progress)
            updateLengthLabel()
            generatePassword()
        }
    }

    /**
     * Reapplies enabled and visible state from the switches each time the dialog resumes, so it
     * matches the checked values loaded in onViewCreated.
     */
    override fun onResume() {
        updateCustomCharsState()
        updateExcludeCharsState()
        super.onResume()
    }

    /**
     * Every value is loaded into its control before any listener is attached. Setting progress or
     * text earlier would otherwise fire onProgressChanged or afterTextChanged, save partly loaded
     * values and generate too early.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SeekBar>(ViewIds.sbPasswordLength).progress = AppSettings.Accessors.getPwGenLength(context)
        updateLengthLabel()

        requireView().findViewById<SwitchCompat>(ViewIds.swAZUppercase).isChecked = AppSettings.Accessors.getPwGenAzUppercase(context)
        requireView().findViewById<SwitchCompat>(ViewIds.swAZLowercase).isChecked = AppSettings.Accessors.getPwGenAzLowercase(context)
        requireView().findViewById<SwitchCompat>(ViewIds.swNumbers).isChecked = AppSettings.Accessors.getPwGenNumbers(context)
        requireView().findViewById<SwitchCompat>(ViewIds.swSpecialChars).isChecked = AppSettings.Accessors.getPwGenSymbols(context)

        requireView().findViewById<SwitchCompat>(ViewIds.swCustomChars).isChecked = AppSettings.Accessors.getPwGenCustomChars(context)
        requireView().findViewById<SwitchCompat>(ViewIds.swExcludeChars).isChecked = AppSettings.Accessors.getPwGenExcludeChars(context)
        // The setting stores allow-duplicates, so it is inverted for the "no duplicates" switch,
        // the mirror of onSwitchToggled.
        requireView().findViewById<SwitchCompat>(ViewIds.generatorNoDuplicates).isChecked = !AppSettings.Accessors.getPwGenAllowDuplicates(context)
        requireView().findViewById<SwitchCompat>(ViewIds.generatorExcludeSimilar).isChecked = AppSettings.Accessors.getPwGenExcludeSimilarChars(context)

        requireView().findViewById<SwitchCompat>(ViewIds.generatorExcludeSimilar).text = "${getString(R.string.PasswordGenerator_ExcludeSimilar)}\n(iI1lLoO0)"

        requireView().findViewById<EditText>(ViewIds.editCustomChars).setText(AppSettings.Accessors.getPwGenCustomCharsSet(context))
        requireView().findViewById<EditText>(ViewIds.editExcludeChars).setText(AppSettings.Accessors.getPwGenExcludeCharsSet(context))

        // One watcher instance is added to both fields; afterTextChanged does not tell them apart.
        requireView().findViewById<EditText>(ViewIds.editCustomChars).addTextChangedListener(this)
        requireView().findViewById<EditText>(ViewIds.editExcludeChars).addTextChangedListener(this)

        requireView().findViewById<SeekBar>(ViewIds.sbPasswordLength).setOnSeekBarChangeListener(this)

        // Click listeners rather than checked-change listeners are used, so setting isChecked in
        // code above does not save or regenerate.
        requireView().findViewById<SwitchCompat>(ViewIds.swAZLowercase).setOnClickListener { v -> onSwitchToggled(v) }
        requireView().findViewById<SwitchCompat>(ViewIds.swAZUppercase).setOnClickListener { v -> onSwitchToggled(v) }
        requireView().findViewById<SwitchCompat>(ViewIds.swNumbers).setOnClickListener { v -> onSwitchToggled(v) }
        requireView().findViewById<SwitchCompat>(ViewIds.swSpecialChars).setOnClickListener { v -> onSwitchToggled(v) }
        requireView().findViewById<SwitchCompat>(ViewIds.swCustomChars).setOnClickListener { v -> onSwitchToggled(v) }
        requireView().findViewById<SwitchCompat>(ViewIds.swExcludeChars).setOnClickListener { v -> onSwitchToggled(v) }
        requireView().findViewById<SwitchCompat>(ViewIds.generatorNoDuplicates).setOnClickListener { v -> onSwitchToggled(v) }
        requireView().findViewById<SwitchCompat>(ViewIds.generatorExcludeSimilar).setOnClickListener { v -> onSwitchToggled(v) }

        // The apply menu and its handler exist only when an entry element was passed; without one
        // the toolbar offers just the close icon.
        if (hasEntryElement) {
            requireView().findViewById<Toolbar>(ViewIds.toolbar).inflateMenu(R.menu.options_menu_generate_password)
            requireView().findViewById<Toolbar>(ViewIds.toolbar).setOnMenuItemClickListener(this)
            applyMenuItem = requireView().findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.menu_apply)
        }
        // The close icon dismisses the dialog, and onDismiss may then finish the hosting activity.
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            dismiss()
        }
        requireView().findViewById<Toolbar>(ViewIds.toolbar).navigationIcon = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.ic_menu_close_clear_cancel
        )

        requireView().findViewById<Toolbar>(ViewIds.toolbar).title = getString(R.string.Extended_Header_PasswordGenerator)


        requireView().findViewById<ImageButton>(ViewIds.regeneratePassword).setOnClickListener {
            generatePassword()
        }
        requireView().findViewById<ImageButton>(ViewIds.copyPassword).setOnClickListener {
            // Copies whatever text is shown. The button is disabled while the placeholder is
            // shown, so only a generated password can be copied.
            ClipboardUtils.copyToClipboard(
                requireView().findViewById<AppCompatTextView>(ViewIds.generatedPassword).text.toString(),
                context,
                true,
                false
            )
        }

        // The first generation runs last, after applyMenuItem is set, so showPassword can set the
        // apply item's state right away.
        generatePassword()
    }

    /**
     * These four callbacks are required by SeekBar.OnSeekBarChangeListener and TextWatcher but are
     * not needed here; all work happens in onProgressChanged and afterTextChanged.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    companion object {
        /**
         * A null id leaves the bundle without the key, which onCreate reads as "no entry element":
         * no apply menu and no parent callback.
         */
        fun newInstance(entryElementId: Int?): PasswordGeneratorFragment {
            val retval = PasswordGeneratorFragment()
            val args = Bundle()
            if (entryElementId != null) {
                args.putInt("entryElementId", entryElementId)
            }
            retval.arguments = args
            return retval
        }
    }
}
