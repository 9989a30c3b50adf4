package com.obteren.passwordsafe.elements

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import kotlinx.android.synthetic.main.activity_elements.*
import unnamed.App
import unnamed.AlarmHelper
import unnamed.PremiumStatus
import unnamed.MessageHelper
import unnamed.SessionManager

class ElementsActivity : BaseActivity(), View.OnClickListener {

	/**
	 * Only request code 1, the add screen started from onClick, is handled here. A message shows
	 * only when both extras are present and "success" is true.
	 */
	override fun onActivityResult (requestCode: Int, resultCode: Int, data: Intent?) {

		when (requestCode) {
			1 -> {
				if (resultCode == Activity.RESULT_OK) {
					data?.let { d ->
						d.extras?.let { extras ->
							if (extras.containsKey("success") && extras.containsKey("new_entry")) {
								val success = extras.getBoolean("success", false)
								val newEntry = extras.getBoolean("new_entry", false)

								if (success) {
									val id =
										if (newEntry)
											R.string.PasswordEntry_Successfully_Created
										else
											R.string.PasswordEntry_Successfully_Saved

									// "new_entry" picks the message: created for a new element,
									// saved for an edit.
									MessageHelper.showSnackbar(
										this@ElementsActivity,
										clContent,
										id,
										false
									)
								}
							}
						}
					}
				}
			}

			else -> {
				super.onActivityResult(requestCode, resultCode, data)
			}
		}
	}

	override fun onClick(view: View) {
		val premium = PremiumStatus.isPremium()

		// Without premium the tap does nothing and no screen opens.
		if (premium) {
			val intent = Intent(this, ElementsAddEditActivity::class.java)
			intent.putExtra("edit", false)
			// "edit" false with id -1 makes the add/edit screen treat this as a new element.
			intent.putExtra("element_id", -1)
			startActivityForResult(intent, 1)
		} else
			Unit
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		registerReceiver(logoutReceiver, createLogoutFilter())
		super.onCreate(savedInstanceState)

		window.setBackgroundDrawable(null)
		setContentView(R.layout.activity_elements)
		setSupportActionBar(toolbar)

		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)
		supportActionBar?.setTitle(R.string.Extended_Header_Elements)

		fab.setOnClickListener(this)
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.options_menu_merge, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				finish()
				return true
			}

			R.id.menu_merge -> {
				val intent = Intent(this, ElementsMergeActivity::class.java)
				startActivity(intent)
				return true
			}

			else -> Unit
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onPause() {
		super.onPause()
		// Auto-lock is scheduled only while unlocked. onResume cancels it before checking the
		// login, so returning in time keeps the session.
		if (App.getInstance().isUnlocked)
			AlarmHelper.scheduleAutoLock(applicationContext)
	}

	override fun onResume() {
		super.onResume()
		AlarmHelper.cancelAutoLock(applicationContext)
		SessionManager.requireLogin(applicationContext)
	}
}
