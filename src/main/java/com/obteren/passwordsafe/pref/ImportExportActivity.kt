package com.obteren.passwordsafe.pref

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obteren.passwordsafe.huawei.R
import unnamed.AppSettings
import unnamed.DebugLog
import unnamed.DatabaseHelper as EncryptedDatabaseHelper
import unnamed.EntryManager
import unnamed.PasswordEntryList
import unnamed.PremiumStatus

class ImportExportActivity : AppCompatActivity() {

    /**
     * Runs when the user confirms an import of the CSV at filePath. If premium and CSV encryption
     * are both on, it first asks for a password. It then asks whether to delete all existing
     * entries. Every choice runs the import on a worker thread inside one database transaction.
     */
    private inner class ImportConfirmListener(private val context: Context, private val filePath: String) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            if (PremiumStatus.isPremium && AppSettings.getCsvEncrypt(context)) {
                val text = EditText(context)
                // Turns off keyboard suggestions for the password field.
                text.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                val a1 = AlertDialog.Builder(context)
                a1.setTitle(resources.getString(R.string.ExportImport_CsvPassword_Header))
                a1.setMessage(resources.getString(R.string.ExportImport_CsvPassword_Decrypt_Message))
                a1.setCancelable(true)
                a1.setView(text)
                a1.setPositiveButton(resources.getString(R.string.OK), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // Rejects an empty or whitespace-only password, where trim drops every
                        // char <= ' '. In that case only a toast is shown and nothing is imported.
                        if (text.text.toString() != "" && text.text.toString().trim { it <= ' ' } != "") {
                            val b = AlertDialog.Builder(context)
                            b.setTitle(resources.getString(R.string.Import_DeleteAll_Header))
                            b.setMessage(resources.getString(R.string.Import_DeleteAll_Message))
                            b.setCancelable(true)
                            b.setPositiveButton(resources.getString(R.string.DELETE),
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(di: DialogInterface, i: Int) {
                                            // The dialog is shown from the click handler on the UI
                                            // thread. It is stored through setProgressDialog so
                                            // the worker's finally block can find and dismiss it.
                                            val progress = ProgressDialog.show(context, "", resources.getString(R.string.Import_In_Progress))
                                            setProgressDialog(progress)
                                            // The deletes and the import run off the UI thread,
                                            // and results come back through runOnUiThread.
                                            val t = Thread(object: Runnable {
                                                override fun run() {
                                                    val helper = EncryptedDatabaseHelper.getInstance(context)
                                                    // The deletes and the import share this transaction.
                                                    // If the import fails, endTransaction runs without
                                                    // setTransactionSuccessful, so the deleted entries
                                                    // come back as well. When database is null, every
                                                    // transaction call is skipped.
                                                    helper.database?.beginTransaction()
                                                    try {
                                                        var messageSuccess = true
                                                        // Remove all existing entries before importing
                                                        try {
                                                            val entryList = PasswordEntryList()
                                                            entryList.loadEntries(context, helper)
                                                            for (entry in entryList.entries) {
                                                                entry.deleteFromDatabase(helper)
                                                            }
                                                        } catch (e: Exception) {
                                                            messageSuccess = false
                                                            if (AppSettings.isUnsupported()) {
                                                                DebugLog.log(applicationContext, Log.getStackTraceString(e))
                                                            }
                                                        }

                                                        if (messageSuccess) {
                                                            // The untrimmed text is passed on, because the trim
                                                            // above only serves to reject blank input. The first
                                                            // value is the success flag, and the second is what
                                                            // reportError receives on failure.
                                                            val (first, second) = importCsvFile(filePath, text.text.toString(), helper)
                                                            if (first) {
                                                                EntryManager.resetEntries((helper))
                                                                // This is the only point where the transaction is
                                                                // marked successful. It happens after the deletes
                                                                // and after the import reports success, and after
                                                                // EntryManager has been reset from the helper.
                                                                helper.database?.setTransactionSuccessful()
                                                                runOnUiThread(getImportSuccessTask())
                                                            } else {
                                                                reportError(second)
                                                            }
                                                        } else {
                                                            runOnUiThread(getImportErrorTask())
                                                        }
                                                    } catch (e: Exception) {
                                                        if (AppSettings.isUnsupported()) {
                                                            DebugLog.log(applicationContext, Log.getStackTraceString(e))
                                                        }
                                                    } finally {
                                                        // This must run on every path. It commits only if
                                                        // setTransactionSuccessful was reached, and
                                                        // otherwise rolls back.
                                                        helper.database?.endTransaction()
                                                        if (getProgressDialog() != null) {
                                                            try {
                                                                // The worker waits 1000 ms before dismissing. An
                                                                // interrupt only cuts the wait short and does not
                                                                // stop the dismiss.
                                                                Thread.sleep(1000)
                                                            } catch (e: InterruptedException) { }

                                                            getProgressDialog()?.dismiss()
                                                        }
                                                    }
                                                }
                                            })
                                            t.start()
                                        }
                                    })
                            // Keeps the existing entries, so imported rows are added to them.
                            // Nothing is deleted, and EntryManager is not reset on this path.
                            b.setNegativeButton(resources.getString(R.string.NO),
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(di: DialogInterface, i: Int) {
                                            val progress = ProgressDialog.show(context, "", resources.getString(R.string.Import_In_Progress))
                                            setProgressDialog(progress)
                                            val t = Thread(object: Runnable {
                                                override fun run() {
                                                    val helper = EncryptedDatabaseHelper.getInstance(context)
                                                    helper.database?.beginTransaction()
                                                    try {
                                                        val (first, second) = importCsvFile(filePath, text.text.toString(), helper)

                                                        if (first) {
                                                            // Commits only when importCsvFile reports success. A
                                                            // failure or exception leaves the transaction
                                                            // unmarked, so it rolls back.
                                                            helper.database?.setTransactionSuccessful()
                                                            runOnUiThread(getImportSuccessTask())
                                                        } else {
                                                            reportError(second)
                                                        }
                                                    } catch (e: Exception) {
                                                        if (AppSettings.isUnsupported()) {
                                                            DebugLog.log(applicationContext, Log.getStackTraceString(e))
                                                        }
                                                    } finally {
                                                        helper.database?.endTransaction()
                                                        if (getProgressDialog() != null) {
                                                            try {
                                                                Thread.sleep(1000)
                                                            } catch (e: InterruptedException) { }

                                                            getProgressDialog()?.dismiss()
                                                        }
                                                    }
                                                }
                                            })
                                            t.start()
                                        }
                                    })
                            val alert = b.create()
                            alert.show()
                        } else {
                            Toast.makeText(context, resources.getString(R.string.ExportImport_CsvPassword_Error),
                                    Toast.LENGTH_LONG).show()
                        }
                    }
                })
                // Cancelling the password dialog ends the flow without importing anything.
                a1.setNegativeButton(resources.getString(R.string.CANCEL), NoOpClickListener())
                val alert2 = a1.create()
                alert2.show()
            } else {
                val a1 = AlertDialog.Builder(context)
                a1.setTitle(resources.getString(R.string.Import_DeleteAll_Header))
                a1.setMessage(resources.getString(R.string.Import_DeleteAll_Message))
                a1.setCancelable(true)
                a1.setPositiveButton(resources.getString(R.string.DELETE), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val progress = ProgressDialog.show(context, "", resources.getString(R.string.Import_In_Progress))
                        setProgressDialog(progress)
                        val t = Thread(object: Runnable {
                            override fun run() {
                                val helper = EncryptedDatabaseHelper.getInstance(context)
                                helper.database?.beginTransaction()
                                try {
                                    var messageSuccess = true
                                    // Remove all existing entries before importing
                                    try {
                                        val entryList = PasswordEntryList()
                                        entryList.loadEntries(context, helper)
                                        for (entry in entryList.entries) {
                                            entry.deleteFromDatabase(helper)
                                        }
                                    } catch (e: Exception) {
                                        messageSuccess = false
                                        if (AppSettings.isUnsupported()) {
                                            DebugLog.log(applicationContext, Log.getStackTraceString(e))
                                        }
                                    }

                                    if (messageSuccess) {
                                        // Reached only when every existing entry was deleted
                                        // without an exception. This is the same transaction rule
                                        // as the encrypted branch: commit only after the deletes
                                        // and the import both succeed.
                                        val (first, second) = importCsvFile(filePath, "", helper)
                                        if (first) {
                                            EntryManager.resetEntries(helper)
                                            helper.database?.setTransactionSuccessful()
                                            runOnUiThread(getImportSuccessTask())
                                        } else {
                                            reportError(second)
                                        }
                                    } else {
                                        runOnUiThread(getImportErrorTask())
                                    }
                                } catch (e: Exception) {
                                    if (AppSettings.isUnsupported()) {
                                        DebugLog.log(applicationContext, Log.getStackTraceString(e))
                                    }
                                } finally {
                                    helper.database?.endTransaction()
                                    if (getProgressDialog() != null) {
                                        try {
                                            Thread.sleep(1000)
                                        } catch (e: InterruptedException) { }

                                        getProgressDialog()?.dismiss()
                                    }
                                }

                            }
                        })
                        t.start()
                    }
                })
                // Keeps the existing entries and imports in a single transaction. That transaction
                // commits only if importCsvFile reports success.
                a1.setNegativeButton(resources.getString(R.string.NO), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                            val progress = ProgressDialog.show(context, "", resources.getString(R.string.Import_In_Progress))
                            setProgressDialog(progress)
                            val t = Thread(object: Runnable {
                                override fun run() {
                                    val helper = EncryptedDatabaseHelper.getInstance(context)
                                    helper.database?.beginTransaction()
                                    try {
                                        val (first, second) = importCsvFile(filePath, "", helper)

                                        if (first) {
                                            helper.database?.setTransactionSuccessful()
                                            runOnUiThread(getImportSuccessTask())
                                        } else {
                                            reportError(second)
                                        }
                                    } catch (e: Exception) {
                                        if (AppSettings.isUnsupported()) {
                                            DebugLog.log(applicationContext, Log.getStackTraceString(e))
                                        }
                                    } finally {
                                        helper.database?.endTransaction()
                                        if (getProgressDialog() != null) {
                                            try {
                                                Thread.sleep(1000)
                                            } catch (e: InterruptedException) { }

                                            getProgressDialog()?.dismiss()
                                        }
                                    }
                                }
                            })
                            t.start()
                    }
                })
                val alert2 = a1.create()
                alert2.show()
            }
        }
    }

    /**
     * Creates and shows the dialog only when run. This lets the builder be prepared earlier and
     * shown later on whichever thread runs it.
     */
    private class ShowDialogRunnable constructor(private val builder: AlertDialog.Builder) : Runnable {
        override fun run() {
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * AlertDialog buttons dismiss their dialog on click, so this listener only closes it.
     */
    private class NoOpClickListener constructor() : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) { }
    }


}
