/*
 * Shows a floating window for one password entry over other apps while the service runs. Each
 * start reads entry_id and header_color from the intent, builds an OverflowWindowView at the saved
 * overlay position and adds it to the WindowManager. A start without a valid id stops the service
 * instead. The window's close button stops the service, and onDestroy takes the window off the
 * screen.
 */
package com.obteren.passwordsafe.passwordentry

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import android.widget.Button
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.OverflowWindowView
import unnamed.AppSettings
import unnamed.DebugLog
import unnamed.ResourceIds

class PasswordEntryOverflowService : Service(), View.OnClickListener {

    private var overflowView: OverflowWindowView? = null
    private var windowManager: WindowManager? = null
    private var entryId: Int = -1

    /**
     * The service cannot be bound and runs only through start commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onClick(v: View?) {
        if (v != null) {
            if (v.id == R.id.btnCloseOverflowWindow) {
                stopSelf()
            }
        }
    }

    /**
     * removeView throws IllegalArgumentException when the view is not attached to the window
     * manager; that case is ignored.
     */
    override fun onDestroy() {
        try {
            windowManager?.removeView(overflowView)
        } catch (ex: IllegalArgumentException) {
        }

        overflowView = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath, and the window only
        // wraps its content.
        val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        // From Android O, TYPE_PHONE is not allowed for app overlays, so TYPE_APPLICATION_OVERLAY
        // replaces it.
        if (DebugLog.isApiAtLeast(Build.VERSION_CODES.O)) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        params.x = AppSettings.getOverlayX(applicationContext)
        params.y = AppSettings.getOverlayY(applicationContext)

        // A missing intent or extra gives -1, e.g. a restart with a null intent ends in stopSelf
        // below.
        entryId = intent?.extras?.getInt("entry_id", -1) ?: -1

        val headerColor: Int = intent?.extras?.getInt("header_color", Color.TRANSPARENT) ?: Color.TRANSPARENT
        if (entryId > -1) {
            // A window still shown from an earlier start goes before the new one replaces it.
            overflowView?.let { windowManager!!.removeView(it) }
            overflowView = OverflowWindowView(this, windowManager!!, params, this, entryId, headerColor)

            overflowView?.findViewById<Button>(ResourceIds.btnCloseOverflowWindow)?.setOnClickListener(this)

            windowManager!!.addView(overflowView, params)
        } else {
            stopSelf()
        }
        return super.onStartCommand(intent, flags, startId)
    }

}
