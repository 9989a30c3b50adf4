/*
 * Creates or edits one category's name and color and hands the outcome back to the caller as
 * result extras. onCreate reads the launch extras to choose between edit mode, with a known
 * categoryId and color, and new mode, where categoryId is -1. The fields categoryId, selectedColor
 * and newEntry then drive the save. Swatch clicks and the custom color dialog keep selectedColor
 * and the swatch check marks in step through updateColorSelection and two recursive walks over the
 * swatch container. The done action trims and validates the name, rejects duplicates, saves inside
 * a database transaction, refreshes the cached category list and the matching history items of
 * entries, then finishes with success and new_entry extras.
 */
package com.obteren.passwordsafe.categories

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.flexbox.FlexboxLayout
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import com.obteren.passwordsafe.ui.views.ColorPickerSwatch
import unnamed.ActivityDismisser
import unnamed.AlarmHelper
import unnamed.App
import unnamed.AppSettings
import unnamed.StoredCategory
import unnamed.ColorPickerDialog
import unnamed.DebugLog
import unnamed.DatabaseHelper
import unnamed.FieldHelper
import unnamed.NamedItem
import unnamed.SessionManager
import unnamed.showUpgradeSnackbar

class CategoriesAddEditActivity : BaseActivity(), View.OnClickListener {

    /**
     * Id of the category being edited, or -1 for a new one. On save it is also compared against
     * the id of any category found by the same name.
     */
    private var categoryId = 0
    /**
     * Color stored with the category. updateColorSelection treats 0 as the transparent choice.
     */
    private var selectedColor = 0
    private var newEntry = false
    /**
     * Set only by checkSwatchesForColor during a walk, and reset by updateColorSelection before
     * and after that walk, so it is never read outside one update.
     */
    private var colorFound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        registerReceiver(logoutReceiver, createLogoutFilter())
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(null)
        setContentView(R.layout.activity_categories_addedit)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_menu_close_clear_cancel)
        // ---------------------------------------------
        // Setup OnClick listeners for the ColorPickers
        // ---------------------------------------------
        findViewById<ColorPickerSwatch>(R.id.cpsRed).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsPink).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsPurple).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsDeepPurple).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsIndigo).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsBlue).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsLightBlue).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsCyan).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsTeal).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsGreen).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsLightGreen).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsLime).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsYellow).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsAmber).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsOrange).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsDeepOrange).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsBrown).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsGrey).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsBlueGrey).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsWhite).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsTransparent).setOnClickListener(this)
        findViewById<ColorPickerSwatch>(R.id.cpsCustomColor).setOnClickListener(this)
        ///////////////////////////////////////////////////////////////////////////////////////////
        // Apply the keyboard IME options from the settings
        ///////////////////////////////////////////////////////////////////////////////////////////
        findViewById<EditText>(R.id.editCategoryName).imeOptions = AppSettings.getIncognitoKeyboardFlag(this)
        // Load contents from existing category
        val extras = intent.extras
        // Edit mode needs both keys present and edit set to true; any other launch, including one
        // with no extras, is treated as a new entry. A missing category_color falls back to 0,
        // which updateColorSelection turns into the transparent swatch.
        if (extras != null && extras.containsKey("edit") && extras.containsKey("category_id") && extras.getBoolean("edit")) {
            newEntry = false
            categoryId = extras.getInt("category_id", -1)
            selectedColor = extras.getInt("category_color", 0)
            updateColorSelection()
        } else {
            // New entries start on the transparent swatch, and onClick takes selectedColor from
            // that swatch's color.
            newEntry = true
            categoryId = -1
            // Set default color selection
            onClick(findViewById<ColorPickerSwatch>(R.id.cpsTransparent))
        }
        // Find the category using the given ID
        if (categoryId > -1) {
            // If the cached list is null or holds no category with this id, the name field is left
            // empty.
            val categories = App.getInstance().getCategoryList()
            var category: NamedItem? = null
            categories?.let {
                category = it.findById(categoryId)
            }
            category?.let {
                findViewById<EditText>(R.id.editCategoryName).setText(it.name)
            }
        }
        // Call setTitle()
        supportActionBar?.setTitle("")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.options_menu_save, menu)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Hides the keyboard on back, then lets the default handling close the activity.
            KeyEvent.KEYCODE_BACK -> ActivityDismisser.hideKeyboard(this, this)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                ActivityDismisser.hideKeyboard(this, this)
                // Cancelling returns no extras, so the caller shows no message.
                setResult(Activity.RESULT_CANCELED)
                finish()
                return true
            }
            R.id.menu_done -> {
                // Respond to the action bar's "done" button
                try {
                    ActivityDismisser.hideKeyboard(this, this)
                    // Contains all the categories so we can do some operations
                    // after the category has been saved.
                    val categories = App.getInstance().getCategoryList()
                    // Trim "Category name" contents
                    val catName = findViewById<EditText>(R.id.editCategoryName).text.toString()
                    // Strips characters at or below a space from both ends, the same test as trim
                    // { it <= ' ' }. Example: for "  Bank \n", startIndex moves from 0 to 2, then
                    // endIndex drops from 7 to 5 at 'k', giving "Bank". An all-blank name pushes
                    // startIndex past endIndex, and an empty name starts with endIndex at -1, so
                    // both yield an empty string.
                    var startIndex = 0
                    var endIndex = catName.length - 1
                    var startedToWrite = false
                    while (startIndex <= endIndex) {
                        val charToCompare = if (startedToWrite == false) catName[startIndex] else catName[endIndex]
                        if (startedToWrite == false) {
                            if (charToCompare <= ' ') {
                                startIndex++
                            } else {
                                startedToWrite = true
                            }
                        } else {
                            if (charToCompare <= ' ') {
                                endIndex--
                            } else {
                                break
                            }
                        }
                    }
                    val trimmedCatName = catName.subSequence(startIndex, endIndex + 1).toString()
                    val catNameLength = findViewById<EditText>(R.id.editCategoryName).text.toString().length
                    if (catNameLength != 0 && trimmedCatName.length > 0) {
                        // CONDITION(S) PASSED...
                        // Check if category is existing
                        val checkCategory = categories?.findByName(trimmedCatName)
                        if (checkCategory != null) {
                            // A category with the same name blocks the save unless it is the one
                            // being edited. So an edited category can be saved under its current
                            // name, while a new entry can never take an existing name.
                            if (checkCategory.id != categoryId || categoryId <= -1) {
                                FieldHelper.markInvalid(findViewById<EditText>(R.id.editCategoryName), this)
                                // Show the snackbar
                                showUpgradeSnackbar(this, findViewById<CoordinatorLayout>(R.id.categoryAddEditContainer),
                                        R.string.CategoriesList_CategoryAlreadyExists)
                                return true
                            }
                        }
                        var saveSuccess = false
                        // Save data into the data-source
                        val appDatabase = DatabaseHelper.getInstance(this.applicationContext)
                        // The transaction is begun only when a database handle exists, and the
                        // matching endTransaction calls below use the same null check.
                        if (appDatabase.database != null) appDatabase.database?.beginTransaction()
                        try {
                            var catId = -1
                            try {
                                // Built with the current categoryId, which is -1 for a new entry.
                                // save returns an id that is checked against -1 below.
                                val category = StoredCategory(categoryId, null, false, appDatabase, this)
                                // Set Values
                                category.name = trimmedCatName
                                category.helper?.color = selectedColor
                                // Save
                                catId = category.save(appDatabase, this)
                                if (categories != null) {
                                    // Reloads the cached list so that later lookups through App
                                    // see the saved name and color.
                                    categories.load(applicationContext, appDatabase)
                                }
                                // --------------------------------------------------------
                                // Set Name and Color to edited History Elements
                                // --------------------------------------------------------
                                val entries = App.getInstance().getEntryList()
                                entries?.let {
                                    // In every entry whose history holds this category id, the
                                    // first matching item takes the saved name and helper.
                                    for (entry in it.entries) {
                                        val history = entry.history
                                        if (history.contains(catId)) {
                                            val historyItem = history.items.firstOrNull { it.id == catId }
                                            historyItem?.let { item ->
                                                item.name = category.name
                                                item.helper = category.helper
                                            }
                                        }
                                    }
                                }
                                // Check if insert was successful
                                if (catId != -1) {
                                    // The transaction is marked successful only when save returned
                                    // an id other than -1.
                                    if (appDatabase.database != null) appDatabase.database?.setTransactionSuccessful()
                                    // The first argument is 0 when no category had this name
                                    // before the save. It is 1 when the edited category already
                                    // held the name, which is the only other way to reach this
                                    // line.
                                    App.getInstance().notifyChange(if (checkCategory == null) 0 else 1, 1, category.id)
                                    saveSuccess = true
                                }
                            } catch (e: Exception) {
                                // Exceptions inside the save are swallowed here and leave
                                // saveSuccess false. They are logged only when
                                // AppSettings.isUnsupported() returns true.
                                if (AppSettings.isUnsupported()) {
                                    DebugLog.log(applicationContext, Log.getStackTraceString(e))
                                }
                            }
                        } catch (e: Throwable) {
                            // Only throwables that the inner catch does not take, such as Errors,
                            // reach this point, and the transaction is ended before they are
                            // rethrown.
                            if (appDatabase.database != null) appDatabase.database?.endTransaction()
                            throw e
                        }// !END! TRY SAVE CATEGORY AND DO OPERATIONS...
                        // Reached after a success and after a swallowed exception alike, so on
                        // both paths the transaction is ended once.
                        if (appDatabase.database != null) appDatabase.database?.endTransaction()
                        // Return Intent to the calling activity
                        val intent = Intent()
                        intent.putExtra("category_name", trimmedCatName)
                        intent.putExtra("success", saveSuccess)
                        intent.putExtra("new_entry", newEntry)
                        // RESULT_OK is sent even when the save failed; the caller reads success to
                        // decide whether to show a message.
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                        return true
                    } else {
                        // Cancel. User tried to create an empty category.
                        FieldHelper.markInvalid(findViewById<EditText>(R.id.editCategoryName), this)
                        // Show the snackbar
                        showUpgradeSnackbar(this, findViewById<CoordinatorLayout>(R.id.categoryAddEditContainer),
                                R.string.CategoriesList_Cant_Save_No_Content)
                        return true
                    }
                } catch (e: Exception) {
                    // Any other failure in the done action is only logged, under the same
                    // condition, and the screen stays open.
                    if (AppSettings.isUnsupported()) {
                        DebugLog.log(applicationContext, Log.getStackTraceString(e))
                    }
                }
                return true
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("NewApi")
    override fun onClick(v: View?) {
        // A preset swatch clears every check mark in the container, checks itself and supplies its
        // color. The custom swatch is handled below instead.
        if (v is ColorPickerSwatch) {
            if (v.getId() != R.id.cpsCustomColor) {
                clearSwatchChecks(findViewById<FlexboxLayout>(R.id.categoryColorFlexBox))
                v.setChecked(true)
                selectedColor = v.getColor()
            }
        }
        // Custom Color Picker
        if (v?.id == R.id.cpsCustomColor) {
            // The dialog opens on the current selectedColor. Dismissing it without choosing still
            // brings the check marks back in line with the unchanged color.
            val dialog = ColorPickerDialog(this, selectedColor, object : ColorPickerDialog.ColorListener {
                override fun onColorSelected(dialog: ColorPickerDialog, color: Int) {
                    selectedColor = color
                    updateColorSelection()
                }

                override fun onDismissed(dialog: ColorPickerDialog) {
                    updateColorSelection()
                }
            })
            dialog.showDialog()
        }
    }

    /**
     * Recomputes all check marks from selectedColor. A color equal to a preset swatch's color
     * leaves that swatch checked and the custom swatch cleared. A color that matches no swatch
     * checks the custom swatch. A color of 0 unchecks the custom swatch and selects the
     * transparent swatch through onClick, which also resets selectedColor from that swatch.
     */
    fun updateColorSelection() {
        colorFound = false
        clearSwatchChecks(findViewById<FlexboxLayout>(R.id.categoryColorFlexBox))
        checkSwatchesForColor(findViewById<FlexboxLayout>(R.id.categoryColorFlexBox), selectedColor)
        // Transparent is 0
        if (colorFound == false || selectedColor == 0) {
            if (selectedColor == 0) {
                findViewById<ColorPickerSwatch>(R.id.cpsCustomColor).setChecked(false)
                onClick(findViewById<ColorPickerSwatch>(R.id.cpsTransparent))
            } else {
                findViewById<ColorPickerSwatch>(R.id.cpsCustomColor).setChecked(true)
            }
        }
        colorFound = false
    }

    /**
     * Walks the view tree depth-first and treats a ColorPickerSwatch as a leaf even if it is a
     * ViewGroup. A container with no children gives the empty range 0..-1.
     */
    private fun clearSwatchChecks(view: View?) {
        if (view != null && view is ViewGroup && view !is ColorPickerSwatch) {
            for (i in 0..view.getChildCount() - 1) {
                val nextChild = view.getChildAt(i)
                clearSwatchChecks(nextChild)
            }
        } else {
            if (view is ColorPickerSwatch) {
                view.setChecked(false)
            }
        }
    }

    /**
     * Same walk as clearSwatchChecks, but it checks every swatch whose color equals the given one
     * and records any match in colorFound.
     */
    private fun checkSwatchesForColor(view: View?, color: Int) {
        if (view != null) {
            if (view is ViewGroup && view !is ColorPickerSwatch) {
                for (i in 0..view.getChildCount() - 1) {
                    val nextChild = view.getChildAt(i)
                    checkSwatchesForColor(nextChild, color)
                }
            } else if (view is ColorPickerSwatch) {
                if (view.getColor() == color) {
                    view.setChecked(true)
                    colorFound = true
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Auto-lock is scheduled only while the app is unlocked. onResume cancels it again and
        // also calls SessionManager.requireLogin.
        if (App.getInstance().isUnlocked()) {
            AlarmHelper.scheduleAutoLock(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()
        AlarmHelper.cancelAutoLock(applicationContext)
        SessionManager.requireLogin(applicationContext)
    }
}
