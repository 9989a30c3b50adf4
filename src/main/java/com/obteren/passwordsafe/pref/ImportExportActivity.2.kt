package com.obteren.passwordsafe.pref

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import com.obteren.passwordsafe.huawei.R
import androidx.appcompat.app.AlertDialog as AlertDialog2
import unnamed.AppSettings
import unnamed.BackupStorage
import unnamed.DatabaseHelper
import unnamed.PasswordEntryList as ElementList
import unnamed.EntryManager
import unnamed.DebugLog
import unnamed.StorageHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class ImportExportActivity {
    
    class ExportPasswordListener(
        private val activity: ImportExportActivity,
        private val passwordField: EditText,
        private val contextActivity: ImportExportActivity,
        private val uri: Uri?
    ) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            // The password must contain at least one non-whitespace character. A blank or
            // whitespace-only value only shows a toast, and no export thread starts.
            if (passwordField.text.toString() != "" && passwordField.text.toString().trim { it <= ' ' } != "") {
                activity.progressDialog = ProgressDialog.show(contextActivity, "", activity.resources.getString(R.string.Export_In_Progress))
                val exportRunnable = Thread(ExportRunnable(this))
                exportRunnable.start()
            } else {
                Toast.makeText(contextActivity, activity.resources.getString(R.string.ExportImport_CsvPassword_Error), Toast.LENGTH_LONG).show()
            }
        }

        class ExportRunnable(
            private val listener: ExportPasswordListener
        ) : Runnable {
            override fun run() {
                val activity = listener.activity
                val currentDate = Date()
                // Hour, minute and second are not zero-padded, so 9:05:07 gives "9-5-7". Dashes
                // separate the parts instead of colons.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd_H-m-s")
                val dateString = dateFormat.format(currentDate)
                // The path is stored on the activity so the cleanup thread can find and delete the
                // same file later.
                activity.filePath = AppSettings.Accessors.getExternalFilesDir(activity.applicationContext) + "/PasswordSafe_" + dateString + ".csv"
                var success = false

                try {
                    success = StorageHelper.Instance.exportEntries(listener.contextActivity, activity.filePath, listener.passwordField.text.toString())
                    if (success) {
                        // This runs on a worker thread, so the result messages are posted to the
                        // UI thread.
                        activity.runOnUiThread(getExportSuccessTask(activity))
                    } else {
                        activity.runOnUiThread(getExportErrorTask(activity))
                    }
                } catch (e: Exception) {
                    // An exception is only reported when isUnsupported is set. In that case
                    // neither result task is posted.
                    if (AppSettings.Accessors.isUnsupported()) {
                        DebugLog.log(activity.applicationContext, Log.getStackTraceString(e))
                    }
                    success = false
                } finally {
                    // Close progress dialog
                    if (activity.progressDialog != null) {
                        try {
                            // Dismissal waits one second after the export ends, whether it
                            // succeeded or not.
                            Thread.sleep(1000)
                        } catch (e: InterruptedException) {
                            // Not important
                        }
                        activity.progressDialog?.dismiss()
                    }
                }

                // Save backup, if successful
                if (success && activity.progressDialog != null) {
                    BackupStorage.copyToDocument(activity.filePath, listener.uri, activity.applicationContext)
                    val cleanupExportRunnable = Thread(CleanupExportRunnable(this))
                    cleanupExportRunnable.start()
                }
            }

            class CleanupExportRunnable(
                private val exportRunnable: ExportRunnable
            ) : Runnable {
                override fun run() {
                    val activity = exportRunnable.listener.activity
                    try {
                        // The plaintext CSV stays on disk for ten seconds after the backup is
                        // saved. If the sleep is interrupted, neither the file nor the temp files
                        // are deleted.
                        Thread.sleep(10000)

                        // Remove export file
                        if (activity.filePath != null && activity.filePath != "") {
                            val exportFile = File(activity.filePath)
                            if (exportFile.exists()) {
                                exportFile.delete()
                            }
                        }

                        // Delete temp files
                        val context: Context? = activity.applicationContext
                        if (context != null)
                            EntryManager.deleteTempFiles(context)
                    } catch (e: InterruptedException) {
                        if (AppSettings.Accessors.isUnsupported()) {
                            DebugLog.log(activity.applicationContext, Log.getStackTraceString(e))
                        }
                    }
                }
            }
        }
    }

    class ShowDialogRunnable(
        private val builder: AlertDialog2.Builder
    ) : Runnable {
        override fun run() {
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * These handlers are empty. The buttons that use them run no code of their own.
     */
    object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
        }
    }

    object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
        }
    }

    object NoOpClickListener2 : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, p1: Int) {
        }
    }

    /**
     * Asks whether existing entries are deleted before filePath is imported. The positive button
     * deletes them first, and the negative button keeps them.
     */
    class DeleteAllDialogListener(
        private val activity: ImportExportActivity,
        private val context: Context,
        private val filePath: String
    ) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, p1: Int) {
            val builder = AlertDialog2.Builder(context)
            builder.setTitle(activity.resources.getString(R.string.Import_DeleteAll_Header))
            builder.setMessage(activity.resources.getString(R.string.Import_DeleteAll_Message))
            builder.setCancelable(true)
            builder.setPositiveButton(activity.resources.getString(R.string.DELETE), DeleteConfirmListener(this))
            builder.setNegativeButton(activity.resources.getString(R.string.NO), KeepExistingListener(this))
            val dialog = builder.create()
            dialog.show()
        }

        class DeleteConfirmListener(
            private val parent: DeleteAllDialogListener
        ) : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, p1: Int) {
                parent.activity.progressDialog = ProgressDialog.show(parent.context, "", parent.activity.resources.getString(R.string.Import_In_Progress))
                val importRunnable = Thread(DeleteAndImportRunnable(this))
                importRunnable.start()
            }

            class DeleteAndImportRunnable(
                private val listener: DeleteConfirmListener
            ) : Runnable {
                override fun run() {
                    val activity = listener.parent.activity
                    val context = listener.parent.context
                    val filePath = listener.parent.filePath
                    val dbHelper = DatabaseHelper.getInstance(context)
                    // One transaction covers both the deletion and the import. If
                    // dbHelper.database is null, no transaction is opened.
                    dbHelper.database?.beginTransaction()

                    try {
                        val elementList = ElementList()
                        var deleteSuccess = false

                        try {
                            elementList.loadEntries(context, dbHelper)
                            // Each entry is deleted inside the open transaction, so the deletions
                            // are undone if the import fails.
                            for (element in elementList.entries)
                            {
                                element.deleteFromDatabase(dbHelper)
                            }
                            deleteSuccess = true
                        } catch (e: Exception) {
                            if (AppSettings.Accessors.isUnsupported()) {
                                DebugLog.log(context, Log.getStackTraceString(e))
                            }
                            deleteSuccess = false
                        }

                        if (deleteSuccess) {
                            val pair = importXlsFile(activity, filePath, dbHelper)

                            // pair.first is 1 on success and -1 on the xlsx error path. Any other
                            // value goes to reportError with pair.second. Only the success branch
                            // marks the transaction successful.
                            if (pair.first == 1) {
                                // Elements have been imported successfully
                                EntryManager.resetEntries(dbHelper)
                                dbHelper.database?.setTransactionSuccessful()

                                // Display a success message
                                activity.runOnUiThread(getImportSuccessTask(activity))
                            } else if (pair.first == -1) {
                                // Transaction will be rolled back in finally block
                                activity.runOnUiThread(getImportErrorXlsxTask(activity))
                            } else {
                                // Report error
                                reportError(activity, pair.second)
                            }
                        } else {
                            // Delete failed - not possible to continue
                            activity.runOnUiThread(getImportErrorTask(activity))
                        }
                    } catch (e: Exception) {
                        if (AppSettings.Accessors.isUnsupported()) {
                            DebugLog.log(context, Log.getStackTraceString(e))
                        }
                    } finally {
                        // This commits only if setTransactionSuccessful was called. Otherwise it
                        // rolls back, which restores the deleted entries and drops any partly
                        // imported ones.
                        dbHelper.database?.endTransaction()

                        // Close progress dialog
                        if (activity.progressDialog != null) {
                            try {
                                // Dismissal waits three seconds after the import ends.
                                Thread.sleep(3000)
                            } catch (e: InterruptedException) {
                                // Not important
                            }
                            activity.progressDialog?.dismiss()
                        }
                    }
                }
            }
        }

        class KeepExistingListener(
            private val parent: DeleteAllDialogListener
        ) : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, p1: Int) {
                parent.activity.progressDialog = ProgressDialog.show(parent.context, "", parent.activity.resources.getString(R.string.Import_In_Progress))
                val importRunnable = Thread(ImportWithoutDeleteRunnable(this))
                importRunnable.start()
            }

            /**
             * Same as DeleteAndImportRunnable, but without the delete step. Imported entries are
             * added alongside the existing ones, and the whole import commits or rolls back as one
             * transaction.
             */
            class ImportWithoutDeleteRunnable(
                private val listener: KeepExistingListener
            ) : Runnable {
                override fun run() {
                    val activity = listener.parent.activity
                    val context = listener.parent.context
                    val filePath = listener.parent.filePath
                    val dbHelper = DatabaseHelper.getInstance(context)
                    dbHelper.database?.beginTransaction()

                    try {
                        val pair = importXlsFile(activity, filePath, dbHelper)
                        if (pair.first == 1) {
                            dbHelper.database?.setTransactionSuccessful()
                            activity.runOnUiThread(getImportSuccessTask(activity))
                        }
                        else if (pair.first == -1) {
                            activity.runOnUiThread(getImportErrorXlsxTask(activity))
                        }
                        else {
                            //Report error
                            reportError(activity, pair.second)
                        }
                    } catch (e: Exception) {
                        if (AppSettings.Accessors.isUnsupported()) {
                            DebugLog.log(context, Log.getStackTraceString(e))
                        }
                    } finally {
                        dbHelper.database?.endTransaction()

                        //Close progress dialog
                        if (activity.progressDialog != null) {
                            try {
                                Thread.sleep(3000)
                            } catch (e: InterruptedException) {
                                //Not important
                            }
                            activity.progressDialog?.dismiss()
                        }
                    }
                }
            }
        }
    }
}
