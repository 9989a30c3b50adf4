package com.obteren.passwordsafe.elements

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import kotlinx.android.synthetic.main.activity_elements_addedit.*
import unnamed.AppSettings
import unnamed.App
import unnamed.Category
import unnamed.ContextHelper
import unnamed.DatabaseHelper
import unnamed.AlarmHelper
import unnamed.DebugLog
import unnamed.MessageHelper
import unnamed.SessionManager
import unnamed.StatisticsUpdater

class ElementsAddEditActivity : BaseActivity() {

	/**
	 * -1 means a new element. Any id above -1 loads an existing one to edit.
	 */
	var elementId = 0

	override fun onCreate (savedInstanceState: Bundle?) {
		registerReceiver(logoutReceiver, createLogoutFilter())
		super.onCreate(savedInstanceState)

		window.setBackgroundDrawable(null)
		setContentView(R.layout.activity_elements_addedit)
		setSupportActionBar(toolbar)

		supportActionBar?.setTitle("")
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)
		toolbar?.setNavigationIcon(R.drawable.ic_menu_close_clear_cancel)

		editElementName?.imeOptions = AppSettings.getIncognitoKeyboardFlag(this)

		// Reading Task Extras

		elementId = if (intent?.extras?.containsKey("edit") == true &&
						intent?.extras?.containsKey("element_id") == true &&
						intent.extras?.getBoolean("edit") == true) {

			// "element_id" is read only when "edit" is true. An id sent without "edit" still
			// yields -1, a new element.
			intent?.extras?.getInt("element_id", -1) ?: -1
		} else -1

		// finish() runs only when there is no catalog. An id with no matching element leaves the
		// form empty instead.
		App.getInstance().catalog?.let { cat ->

			if (elementId > -1) {
				cat.findById(elementId)?.let { el ->
					editElementName?.setText(el.name)

					useForNewEntrySwitch?.isChecked = el.isShowOnNewEntry
					listInFloatingWindowSwitch?.isChecked = el.isListInNotification
					handleAsWebsiteSwitch?.isChecked = el.isHandleAsWebsite
					handleAsPasswordFieldSwitch?.isChecked = el.isHandleAsPasswordField
				}
			}
		} ?: finish()

		// Tapping the whole row flips its switch, not just the switch itself.
		useForNewEntryCell?.setOnClickListener {
			useForNewEntrySwitch.isChecked = !useForNewEntrySwitch.isChecked
		}

		listInFloatingWindowCell?.setOnClickListener {
			listInFloatingWindowSwitch.isChecked = !listInFloatingWindowSwitch.isChecked
		}

		handleAsWebsiteCell?.setOnClickListener {
			handleAsWebsiteSwitch.isChecked = !handleAsWebsiteSwitch.isChecked
		}

		handleAsPasswordFieldCell?.setOnClickListener {
			handleAsPasswordFieldSwitch.isChecked = !handleAsPasswordFieldSwitch.isChecked
		}

	}

	override fun onCreateOptionsMenu (menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.options_menu_save, menu)
		return true
	}

	override fun onKeyDown (keyCode: Int, event: KeyEvent?): Boolean {
		if (keyCode == KeyEvent.KEYCODE_BACK) ContextHelper.dismiss(this, this)
		return super.onKeyDown(keyCode, event)
	}

	override fun onOptionsItemSelected (item: MenuItem): Boolean {
		when (item.itemId) {

			android.R.id.home -> {
				ContextHelper.dismiss(this@ElementsAddEditActivity, this)

				// ElementsActivity ignores results other than RESULT_OK, so cancelling shows no
				// message.
				setResult(Activity.RESULT_CANCELED, null)

				finish()
				return true
			}

			R.id.menu_done -> {
				try {
					ContextHelper.dismiss(this@ElementsAddEditActivity, this)

					App.getInstance().catalog?.let { cat ->

						val name =
							editElementName?.text.toString()
								.trim { it <= ' ' } // Trim Spaces from Name

						// Special case: no name, do not exit

						if (editElementName.text.toString() == "" || name == "") {
							// The trim drops every char up to ' ', so "  \t" becomes "" and is
							// refused. The screen stays open.
							StatisticsUpdater.hideKeyboard(editElementName, this)

							MessageHelper.showSnackbar(
								this,
								elementAddEditContainer,
								R.string.PasswordEntry_Cant_Save_No_Content,
								false
							)

							return true
						}

						// Don't save if another element already uses this name, or if this is
						// a new element and the name is already taken.

						cat.findElementByName(name, true)?.let { element ->
							if (element.id != elementId || elementId <= -1) {
								StatisticsUpdater.hideKeyboard(editElementName, this)

								MessageHelper.showSnackbar(
									this@ElementsAddEditActivity,
									elementAddEditContainer,
									R.string.PasswordEntry_ElementAlreadyExists,
									false
								)

								return true
							}
						}

						ContextHelper.dismiss(this, this)

						val db = DatabaseHelper.getInstance(applicationContext)
						// The element save and catalog refresh commit together only when save
						// returns an id other than -1. Without setTransactionSuccessful, the
						// endTransaction in finally discards both.
						db.database?.beginTransaction()

						var success = false

						try {
							val element = Category(elementId, db)

							element.name = name
							element.isShowOnNewEntry = useForNewEntrySwitch?.isChecked ?: false
							element.isHandleAsPasswordField = handleAsPasswordFieldSwitch?.isChecked ?: false
							element.isHandleAsWebsite = handleAsWebsiteSwitch?.isChecked ?: false
							element.isListInNotification = listInFloatingWindowSwitch?.isChecked ?: false

							val isNew = elementId == -1
							// A new element goes after the existing ones, e.g. 5 elements gives
							// order 6.
							if (isNew) element.order = cat.getElementCount() + 1

							val id = element.save(db, this)

							// Refresh In Memory Collection

							cat.save(applicationContext, db)

							if (id != -1) {
								db.database?.setTransactionSuccessful()

								App.getInstance().notifyChange(
									if (isNew) 0 else 1,
									2,
									element.id
								)

								success = true
							}
						} catch (e: Exception) {
							if (AppSettings.isUnsupported())
								DebugLog.log(applicationContext, Log.getStackTraceString(e))
						} finally {
							db.database?.endTransaction()
						}

						// A failed save still returns RESULT_OK, with "success" false, so the
						// caller shows no message.
						val data = Intent()
						// This sends the untrimmed text, not the saved name.
						data.putExtra("element_name", editElementName.text.toString())
						data.putExtra("success", success)
						data.putExtra("new_entry", elementId == -1)
						setResult(Activity.RESULT_OK, data)

						finish()
						return true
					}
				} catch (e: Exception) {
					if (AppSettings.isUnsupported())
						DebugLog.log(applicationContext, Log.getStackTraceString(e))
				}

				// Reached when the catalog is null or an exception escaped. The screen stays open
				// without a result.
				return true
			}

			else -> return super.onOptionsItemSelected(item)
		}
	}

	override fun onPause() {
		super.onPause()
		if (App.getInstance().isUnlocked)
			AlarmHelper.scheduleAutoLock(applicationContext)
	}

	override fun onResume() {
		super.onResume()
		AlarmHelper.cancelAutoLock(applicationContext)
		SessionManager.requireLogin(applicationContext)
	}
}
