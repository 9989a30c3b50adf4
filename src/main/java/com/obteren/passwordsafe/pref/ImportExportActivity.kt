/*
 * Runs the import and export screen for the password list: it gets storage permission, shows the
 * preferences fragment and handles what the pickers return. Imports copy the picked CSV or XLS
 * into a local file and ask whether existing entries are deleted first. For an encrypted CSV they
 * also ask for a password. The rows are then read on a worker thread inside one database
 * transaction, which is committed only when the import reports success. Exports write a
 * time-stamped temp file, copy it into the chosen document and delete it afterwards. The
 * progressDialog and filePath fields are shared by the UI thread and the worker threads: each flow
 * stores its dialog before starting a thread, the companion tasks post their result text into it,
 * and the worker dismisses it after a pause.
 */
package com.obteren.passwordsafe.pref

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BasePreferenceActivity
import com.opencsv.CSVReader
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.poifs.filesystem.OfficeXmlFileException
import org.apache.poi.ss.usermodel.DataFormatter
import unnamed.App
import unnamed.AppSettings
import unnamed.BackupStorage
import unnamed.DatabaseHelper
import unnamed.DebugLog
import unnamed.EntryManager
import unnamed.PasswordEntryList
import unnamed.ImportExportPreferencesFragment
import unnamed.PermissionChecks
import unnamed.PremiumStatus
import unnamed.StorageHelper
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Hosts the import/export preferences and the dialogs, listeners and worker threads behind them;
 * each button has its own nested listener class, which keeps its own references to the activity,
 * context and path.
 */
class ImportExportActivity : BasePreferenceActivity() {

    /**
     * Set on the UI thread just before a worker starts, updated through runOnUiThread with the
     * result text, and dismissed by the worker after its pause.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Path of the latest export file. ExportRunnable and exportToDocument both write it, and
     * CleanupExportRunnable reads it later to delete the file.
     */
    var filePath: String = ""

    /**
     * Inner class, so its dialogs and threads can reach the activity's resources, progressDialog,
     * runOnUiThread and importCsvFile. A click opens a chain of dialogs: an optional password
     * prompt, then the delete-all question. Each of that question's two buttons starts a worker
     * thread that imports the CSV at filePath. The four worker bodies differ only in the password
     * passed on and in whether existing entries are removed and EntryManager.resetEntries runs.
     */
    private inner class ImportConfirmListener(private val context: Context, private val filePath: String) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            // The password prompt appears only for premium users with CSV encryption on; otherwise
            // the import uses an empty password.
            if (PremiumStatus.isPremium() && AppSettings.getCsvEncrypt(context)) {
                val text = EditText(context)
                // A masked text password field, with keyboard suggestions off.
                text.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                val builder = AlertDialog.Builder(context)
                builder.setTitle(resources.getString(R.string.ExportImport_CsvPassword_Header))
                builder.setMessage(resources.getString(R.string.ExportImport_CsvPassword_Decrypt_Message))
                builder.setCancelable(true)
                builder.setView(text)
                builder.setPositiveButton(resources.getString(R.string.OK), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // The password is taken only when something is left after trimming spaces
                        // and control characters: "   " fails the second test, so it gets the
                        // error toast and no import starts.
                        if (text.text.toString() != "" && text.text.toString().trim { it <= ' ' } != "") {
                            val deleteAllBuilder = AlertDialog.Builder(context)
                            deleteAllBuilder.setTitle(resources.getString(R.string.Import_DeleteAll_Header))
                            deleteAllBuilder.setMessage(resources.getString(R.string.Import_DeleteAll_Message))
                            deleteAllBuilder.setCancelable(true)
                            deleteAllBuilder.setPositiveButton(resources.getString(R.string.DELETE),
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(di: DialogInterface, i: Int) {
                                            // The dialog is created here on the UI thread and
                                            // stored in the shared field, so the worker can post
                                            // its result message into it and dismiss it.
                                            val progress = ProgressDialog.show(context, "", resources.getString(R.string.Import_In_Progress))
                                            progressDialog = progress
                                            val t = Thread(object: Runnable {
                                                override fun run() {
                                                    val helper = DatabaseHelper.getInstance(context)
                                                    // Deletion and import run in one transaction. It is
                                                    // committed only if setTransactionSuccessful is
                                                    // reached, so after a failed import, endTransaction
                                                    // in finally does not keep the deletes or the
                                                    // partial rows.
                                                    helper.database?.beginTransaction()
                                                    try {
                                                        // Cleared when loading or deleting any entry throws;
                                                        // the import is then skipped and only the generic
                                                        // error text is shown.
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
                                                            // first is the success flag and second the exception
                                                            // text, which may be null.
                                                            val (first, second) = importCsvFile(filePath, text.text.toString(), helper)
                                                            if (first) {
                                                                // Only the delete-first flows call resetEntries, and
                                                                // they do it before the commit.
                                                                EntryManager.resetEntries((helper))
                                                                helper.database?.setTransactionSuccessful()
                                                                runOnUiThread(getImportSuccessTask())
                                                            } else {
                                                                // reportError posts to the UI thread itself, so it
                                                                // is called here straight from the worker.
                                                                reportError(second)
                                                            }
                                                        } else {
                                                            // Deletion failed, so nothing is imported and the
                                                            // transaction ends without being marked successful.
                                                            runOnUiThread(getImportErrorTask())
                                                        }
                                                    } catch (e: Exception) {
                                                        if (AppSettings.isUnsupported()) {
                                                            DebugLog.log(applicationContext, Log.getStackTraceString(e))
                                                        }
                                                    } finally {
                                                        // Runs on success, failure and exception alike, so
                                                        // the transaction is closed before the worker ends.
                                                        helper.database?.endTransaction()
                                                        if (progressDialog != null) {
                                                            try {
                                                                // The pause lets the posted success or error text be
                                                                // read in the dialog before it is dismissed; an
                                                                // interrupt only shortens it.
                                                                Thread.sleep(1000)
                                                            } catch (e: InterruptedException) { }

                                                            progressDialog?.dismiss()
                                                        }
                                                    }
                                                }
                                            })
                                            t.start()
                                        }
                                    })
                            deleteAllBuilder.setNegativeButton(resources.getString(R.string.NO),
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(di: DialogInterface, i: Int) {
                                            // Keep-existing branch: the rows are added to what the
                                            // database already holds, and resetEntries is not
                                            // called.
                                            val progress = ProgressDialog.show(context, "", resources.getString(R.string.Import_In_Progress))
                                            progressDialog = progress
                                            val t = Thread(object: Runnable {
                                                override fun run() {
                                                    val helper = DatabaseHelper.getInstance(context)
                                                    helper.database?.beginTransaction()
                                                    try {
                                                        val (first, second) = importCsvFile(filePath, text.text.toString(), helper)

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
                                                        if (progressDialog != null) {
                                                            try {
                                                                Thread.sleep(1000)
                                                            } catch (e: InterruptedException) { }

                                                            progressDialog?.dismiss()
                                                        }
                                                    }
                                                }
                                            })
                                            t.start()
                                        }
                                    })
                            val alert = deleteAllBuilder.create()
                            alert.show()
                        } else {
                            // A blank password starts nothing; the toast is the only feedback.
                            Toast.makeText(context, resources.getString(R.string.ExportImport_CsvPassword_Error),
                                    Toast.LENGTH_LONG).show()
                        }
                    }
                })
                // NoOpClickListener does nothing; the dialog closes on the button press by itself.
                builder.setNegativeButton(resources.getString(R.string.CANCEL), NoOpClickListener())
                val dialog = builder.create()
                dialog.show()
            } else {
                // Unencrypted path: the same delete-all question is asked directly, and every
                // import below passes an empty password to importCsvFile.
                val builder = AlertDialog.Builder(context)
                builder.setTitle(resources.getString(R.string.Import_DeleteAll_Header))
                builder.setMessage(resources.getString(R.string.Import_DeleteAll_Message))
                builder.setCancelable(true)
                builder.setPositiveButton(resources.getString(R.string.DELETE), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val progress = ProgressDialog.show(context, "", resources.getString(R.string.Import_In_Progress))
                        progressDialog = progress
                        val t = Thread(object: Runnable {
                            override fun run() {
                                val helper = DatabaseHelper.getInstance(context)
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
                                    if (progressDialog != null) {
                                        try {
                                            Thread.sleep(1000)
                                        } catch (e: InterruptedException) { }

                                        progressDialog?.dismiss()
                                    }
                                }

                            }
                        })
                        t.start()
                    }
                })
                builder.setNegativeButton(resources.getString(R.string.NO), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                            val progress = ProgressDialog.show(context, "", resources.getString(R.string.Import_In_Progress))
                            progressDialog = progress
                            val t = Thread(object: Runnable {
                                override fun run() {
                                    val helper = DatabaseHelper.getInstance(context)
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
                                        if (progressDialog != null) {
                                            try {
                                                Thread.sleep(1000)
                                            } catch (e: InterruptedException) { }

                                            progressDialog?.dismiss()
                                        }
                                    }
                                }
                            })
                            t.start()
                    }
                })
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    /**
     * Creates and shows the dialog from builder; callers invoke run directly on the UI thread
     * rather than posting it.
     */
    private class ShowDialogRunnable constructor(private val builder: AlertDialog.Builder) : Runnable {
        override fun run() {
            val alert = builder.create()
            alert.show()
        }
    }

    private class NoOpClickListener constructor() : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) { }
    }

    
    /**
     * Positive button of the export password prompt. activity supplies the shared progressDialog
     * and filePath fields, contextActivity is the context for the dialog, toast and export, and
     * uri is the document the finished file is copied into. A non-blank password starts
     * ExportRunnable on a new thread.
     */
    class ExportPasswordListener(
        private val activity: ImportExportActivity,
        private val passwordField: EditText,
        private val contextActivity: ImportExportActivity,
        private val uri: Uri?
    ) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            // Same blank test as the import prompt: a password made only of spaces or control
            // characters gets the toast.
            if (passwordField.text.toString() != "" && passwordField.text.toString().trim { it <= ' ' } != "") {
                activity.progressDialog = ProgressDialog.show(contextActivity, "", activity.resources.getString(R.string.Export_In_Progress))
                val exportRunnable = Thread(ExportRunnable(this))
                exportRunnable.start()
            } else {
                Toast.makeText(contextActivity, activity.resources.getString(R.string.ExportImport_CsvPassword_Error), Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Worker of the encrypted CSV export. It writes the file under the external files dir with
         * the typed password, posts the result text and dismisses the dialog after a second. It
         * then copies the file to uri and schedules the file's removal.
         */
        class ExportRunnable(
            private val listener: ExportPasswordListener
        ) : Runnable {
            override fun run() {
                val activity = listener.activity
                val currentDate = Date()
                // H, m and s are not zero-padded, so 09:05:07 becomes 9-5-7 in the name.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd_H-m-s")
                val dateString = dateFormat.format(currentDate)
                // Stored in the shared field so CleanupExportRunnable can find the file later.
                activity.filePath = AppSettings.Accessors.getExternalFilesDir(activity.applicationContext) + "/PasswordSafe_" + dateString + ".csv"
                var success = false

                try {
                    // The password is read from the EditText on this worker thread.
                    success = StorageHelper.exportCsv(listener.contextActivity, activity.filePath, listener.passwordField.text.toString())
                    if (success) {
                        activity.runOnUiThread(getExportSuccessTask(activity))
                    } else {
                        activity.runOnUiThread(getExportErrorTask(activity))
                    }
                } catch (e: Exception) {
                    // An exception is logged only when isUnsupported is set; the error message is
                    // shown either way.
                    if (AppSettings.Accessors.isUnsupported()) {
                        DebugLog.log(activity.applicationContext, Log.getStackTraceString(e))
                    }
                    // The exception path sets the same error text as a false return.
                    activity.runOnUiThread(getExportErrorTask(activity))
                    success = false
                } finally {
                    // Close progress dialog
                    if (activity.progressDialog != null) {
                        try {
                            Thread.sleep(1000)
                        } catch (e: InterruptedException) {
                            // Not important
                        }
                        activity.progressDialog?.dismiss()
                    }
                }

                // Save backup, if successful
                if (success && activity.progressDialog != null) {
                    // Copies the written file into the document at uri, after the progress dialog
                    // has been dismissed.
                    BackupStorage.copyToDocument(activity.filePath, listener.uri, activity.applicationContext)
                    // The plain file stays on disk until the cleanup thread removes it.
                    val cleanupExportRunnable = Thread(CleanupExportRunnable(this))
                    cleanupExportRunnable.start()
                }
            }

            /**
             * Waits, then deletes the file named by the activity's filePath and the temp files
             * that EntryManager keeps.
             */
            class CleanupExportRunnable(
                private val exportRunnable: ExportRunnable
            ) : Runnable {
                override fun run() {
                    val activity = exportRunnable.listener.activity
                    try {
                        // Ten seconds pass before anything is removed; an interrupt during the
                        // wait skips the whole cleanup and is only logged.
                        Thread.sleep(10000)

                        // Remove export file
                        if (activity.filePath != null && activity.filePath != "") {
                            // filePath is read only now, after the wait, from the field the export
                            // wrote.
                            val exportFile = File(activity.filePath)
                            if (exportFile.exists()) {
                                exportFile.delete()
                            }
                        }

                        // Delete temp files
                        val context: Context? = activity.applicationContext
                        if (context != null)
                            // The context is checked first because its declared type allows null.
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

    /**
     * Empty listeners: AlertDialog dismisses itself on any button press, so these buttons only
     * close the dialog.
     */
    object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
        }
    }

    object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
        }
    }

    object NoActionClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, p1: Int) {
        }
    }

    /**
     * Positive button of the XLS import confirmation. It asks whether to delete all entries first:
     * DELETE starts DeleteAndImportRunnable and NO starts ImportWithoutDeleteRunnable, and both
     * read the XLS at filePath on a new thread. The nested listeners reach activity, context and
     * filePath through their parent.
     */
    class DeleteAllDialogListener(
        private val activity: ImportExportActivity,
        private val context: Context,
        private val filePath: String
    ) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, p1: Int) {
            val builder = AlertDialog.Builder(context)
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
                // Shown on the UI thread before the worker starts; the worker dismisses it when
                // done.
                parent.activity.progressDialog = ProgressDialog.show(parent.context, "", parent.activity.resources.getString(R.string.Import_In_Progress))
                val importRunnable = Thread(DeleteAndImportRunnable(this))
                importRunnable.start()
            }

            /**
             * Deletes every loaded entry, then imports the sheet, all in one transaction that is
             * committed only when importXlsFile returns 1.
             */
            class DeleteAndImportRunnable(
                private val listener: DeleteConfirmListener
            ) : Runnable {
                override fun run() {
                    val activity = listener.parent.activity
                    val context = listener.parent.context
                    val filePath = listener.parent.filePath
                    val dbHelper = DatabaseHelper.getInstance(context)
                    // The deletes and inserts below share this transaction.
                    dbHelper.database?.beginTransaction()

                    try {
                        val elementList = PasswordEntryList()
                        // Set to true only after the whole delete loop finishes; an exception from
                        // any single delete leaves it false and skips the import.
                        var deleteSuccess = false

                        try {
                            elementList.loadEntries(context, dbHelper)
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
                            // pair.first is 1, -1 or 0, as described at importXlsFile.
                            val pair = importXlsFile(activity, filePath, dbHelper)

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
                        // Only the 1 case reaches setTransactionSuccessful; on every other path
                        // the deletes are not kept when the transaction ends here.
                        dbHelper.database?.endTransaction()

                        // Close progress dialog
                        if (activity.progressDialog != null) {
                            try {
                                // Three seconds here, against one second in the CSV and export
                                // flows, before the result text goes away with the dialog.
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

        /**
         * Like DeleteConfirmListener but without the delete step: the sheet's rows are added to
         * the existing entries.
         */
        class KeepExistingListener(
            private val parent: DeleteAllDialogListener
        ) : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, p1: Int) {
                parent.activity.progressDialog = ProgressDialog.show(parent.context, "", parent.activity.resources.getString(R.string.Import_In_Progress))
                val importRunnable = Thread(ImportWithoutDeleteRunnable(this))
                importRunnable.start()
            }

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
                        // resetEntries is not called on this path, unlike the delete-first one.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Below M, storage permission is granted at install time, so the hub is shown directly.
        if (DebugLog.isApiAtLeast(Build.VERSION_CODES.M) && !PermissionChecks.hasWriteStoragePermission(this)) {
            // Request code 1 is checked in onRequestPermissionsResult; the fragment is shown only
            // once the permission is granted.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else {
            showFragment(ImportExportPreferencesFragment(), R.string.layout_menu_importexport)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1 is this activity's own permission request.
        if (requestCode == 1) {
            // An empty grantResults, as for a cancelled request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showFragment(ImportExportPreferencesFragment(), R.string.layout_menu_importexport)
            } else {
                // MainActivity shows its storage hint for this result of request 30.
                setResult(RESULT_CANCELED, Intent().putExtra("permission_denied_storage", true))
                // The activity closes without showing the fragment.
                finish()
            }
        }
    }

    /**
     * Results of the pickers and share sheets the fragments start on this activity: 6 backup
     * folder, 7 and 21 shared exports, 8 CSV and 22 XLS to import, 10 CSV, 24 XLS and 25 PDF
     * documents to export to.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Null when the picker returned no data, which the RESULT_OK check below treats like a
        // cancel.
        val uri = data?.data
        // Placed before the result check, so the delayed cleanup also runs when the share sheet
        // was cancelled.
        if (requestCode == 7 || requestCode == 21) {
            // The share target may still read the export, so the temp files go after a delay.
            Thread {
                try {
                    Thread.sleep(10000)
                    EntryManager.deleteTempFiles(applicationContext)
                } catch (e: InterruptedException) {
                }
            }.start()
        }
        if (resultCode != RESULT_OK || uri == null) return
        when (requestCode) {
            6 -> {
                // Keeps read and write access to the folder across restarts, so backups can be
                // written to it later.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Stored as the tree URI's path, which getAutoBackupDestinationFolder compares with
                // the persisted permission.
                AppSettings.setAutoBackupDestinationFolder(this, uri.path)
            }
            8, 22 -> {
                // A fixed name: request 8 copies to .../PasswordSafe_Import.csv and 22 to
                // .../PasswordSafe_Import.xls, and each pick overwrites the previous copy.
                val localPath = AppSettings.getExternalFilesDir(this) + "/PasswordSafe_Import" + (if (requestCode == 8) ".csv" else ".xls")
                try {
                    // use closes both streams. If openInputStream returns null, nothing is copied
                    // and no error is raised, so the dialog still appears.
                    contentResolver.openInputStream(uri)?.use { input -> File(localPath).outputStream().use { input.copyTo(it) } }
                } catch (e: Exception) {
                    Toast.makeText(this, R.string.Import_Error, Toast.LENGTH_LONG).show()
                    return
                }
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.Import_Header)
                builder.setMessage(R.string.Import_Message)
                // CSV imports go through ImportConfirmListener, which may ask for a password; XLS
                // imports go straight to the delete-all question.
                builder.setPositiveButton(R.string.OK, if (requestCode == 8) ImportConfirmListener(this, localPath) else DeleteAllDialogListener(this, this, localPath))
                builder.setNegativeButton(R.string.CANCEL, CancelClickListener)
                // Called directly, as onActivityResult already runs on the UI thread.
                ShowDialogRunnable(builder).run()
            }
            10 -> {
                // Same premium and setting test as ImportConfirmListener. When it holds, the CSV
                // password comes from a dialog and ExportPasswordListener runs the export;
                // otherwise the file is written with an empty password.
                if (PremiumStatus.isPremium() && AppSettings.getCsvEncrypt(this)) {
                    val passwordField = EditText(this)
                    passwordField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.ExportImport_CsvPassword_Header)
                    builder.setMessage(R.string.ExportImport_CsvPassword_Encrypt_Message)
                    builder.setView(passwordField)
                    builder.setPositiveButton(R.string.OK, ExportPasswordListener(this, passwordField, this, uri))
                    builder.setNegativeButton(R.string.CANCEL, DismissClickListener)
                    ShowDialogRunnable(builder).run()
                } else {
                    // The lambda receives the temp path that exportToDocument chooses.
                    exportToDocument(uri, ".csv") { StorageHelper.exportCsv(this, it, "") }
                }
            }
            // XLS and PDF exports take no password.
            24 -> exportToDocument(uri, ".xls") { StorageHelper.exportToFile(this, it) }
            25 -> exportToDocument(uri, ".pdf") { StorageHelper.exportPdf(this, it) }
        }
    }

    /**
     * Writes the export to a temp file, copies it into the chosen document and deletes it.
     */
    @SuppressLint("SimpleDateFormat")
    private fun exportToDocument(uri: Uri, extension: String, export: (String) -> Boolean) {
        // Shown on the UI thread and kept in the shared field; the worker posts the result into
        // it.
        progressDialog = ProgressDialog.show(this, "", resources.getString(R.string.Export_In_Progress))
        Thread {
            // Written on the worker into the shared filePath field. The time-stamped name keeps
            // apart exports started in different seconds.
            filePath = AppSettings.getExternalFilesDir(applicationContext) + "/PasswordSafe_" + SimpleDateFormat("yyyy-MM-dd_H-m-s").format(Date()) + extension
            val success = try {
                // && short-circuits: the copy is tried only if export returned true, and a false
                // result or an exception counts as failure.
                export(filePath) && BackupStorage.copyToDocument(filePath, uri, applicationContext)
            } catch (e: Exception) {
                if (AppSettings.isUnsupported()) {
                    DebugLog.log(applicationContext, Log.getStackTraceString(e))
                }
                false
            }
            // The result text is posted before the pause, so it stays visible for about a second.
            runOnUiThread(if (success) getExportSuccessTask(this) else getExportErrorTask(this))
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
            }
            // The temp file is deleted whether or not the export succeeded; File.delete just
            // returns false if the file was never created.
            progressDialog?.dismiss()
            File(filePath).delete()
        }.start()
    }

    /**
     * Instance shortcuts for the inner listener's worker threads, which call these without an
     * explicit activity.
     */
    fun getImportSuccessTask() = getImportSuccessTask(this)

    fun getImportErrorTask() = getImportErrorTask(this)

    fun reportError(message: String?) = reportError(this, message)

    /**
     * Imports the CSV at path: the first row names the columns, every further row is one entry.
     * The first value tells success, the second is the error text.
     */
    fun importCsvFile(path: String, password: String, helper: DatabaseHelper): Pair<Boolean, String?> {
        return try {
            // The delimiter comes from the settings. readAll loads every row into memory, and use
            // closes the reader, and with it the file, even when parsing throws.
            val rows = CSVReader(InputStreamReader(FileInputStream(path), Charsets.UTF_8), AppSettings.getCsvDelimiter(this)).use { it.readAll() }
            importRows(this, helper, rows, password)
            Pair(true, null)
        } catch (e: Exception) {
            // Any exception, including the header check in importRows, lands here. e.message can
            // be null, and reportError then shows only the generic error text.
            Pair(false, e.message)
        }
    }

    companion object {
        /**
         * Each task only changes the text of the progress dialog; the worker that posted it
         * dismisses the dialog after its pause. The tasks touch a view, so workers post them with
         * runOnUiThread.
         */
        fun getImportSuccessTask(activity: ImportExportActivity) = Runnable {
            activity.progressDialog?.setMessage(activity.resources.getString(R.string.Import_Success))
            // The main screen reloads its categories and entries on this change.
            App.getInstance().notifyChange(1, 1, null)
        }

        fun getImportErrorTask(activity: ImportExportActivity) = Runnable {
            activity.progressDialog?.setMessage(activity.resources.getString(R.string.Import_Error))
        }

        fun getImportErrorXlsxTask(activity: ImportExportActivity) = Runnable {
            activity.progressDialog?.setMessage(activity.resources.getString(R.string.Import_Error_Xlsx))
        }

        fun getExportSuccessTask(activity: ImportExportActivity) = Runnable {
            activity.progressDialog?.setMessage(activity.resources.getString(R.string.Export_Success))
        }

        fun getExportErrorTask(activity: ImportExportActivity) = Runnable {
            activity.progressDialog?.setMessage(activity.resources.getString(R.string.Export_Error))
        }

        /**
         * Unlike the tasks, this posts itself. Example: message "bad row" gives the Import_Error
         * text, a newline and "bad row"; null gives the Import_Error text alone.
         */
        fun reportError(activity: ImportExportActivity, message: String?) {
            activity.runOnUiThread {
                activity.progressDialog?.setMessage(activity.resources.getString(R.string.Import_Error) + if (message != null) "\n" + message else "")
            }
        }

        /**
         * Imports the first sheet of the XLS at path, laid out as the CSV. 1 is success, -1 an
         * .xlsx file, 0 any other error with its text.
         */
        fun importXlsFile(activity: ImportExportActivity, path: String, helper: DatabaseHelper): Pair<Int, String?> {
            return try {
                // use closes the stream once HSSFWorkbook has read it. An .xlsx file makes the
                // constructor throw OfficeXmlFileException, which maps to -1.
                val workbook = FileInputStream(path).use { HSSFWorkbook(it) }
                val sheet = workbook.getSheetAt(0)
                val formatter = DataFormatter()
                // Every row index from first to last is visited, so gaps in the sheet become empty
                // arrays instead of being skipped.
                val rows = (sheet.firstRowNum..sheet.lastRowNum).map { i ->
                    val row = sheet.getRow(i)
                    // lastCellNum is one past the last cell index and -1 for a row without cells.
                    // A row with cells in A to C gives three strings, and maxOf turns -1 into an
                    // empty array. DataFormatter gives each cell's displayed text and an empty
                    // string for a missing cell.
                    if (row == null) arrayOf() else Array(maxOf(row.lastCellNum.toInt(), 0)) { formatter.formatCellValue(row.getCell(it)) }
                }
                // An empty password is passed for every XLS import.
                importRows(activity, helper, rows, "")
                Pair(1, null)
            } catch (e: OfficeXmlFileException) {
                Pair(-1, e.message)
            } catch (e: Exception) {
                Pair(0, e.message)
            }
        }

        /**
         * Shared by the CSV and XLS imports: rows[0] is the header, which is handed with each
         * later row and the password to EntryManager.importEntries. An empty file or a header with
         * one column throws, and the callers turn that into an error result.
         */
        private fun importRows(context: Context, helper: DatabaseHelper, rows: List<Array<String>>, password: String) {
            val header = rows.firstOrNull()
            // The header needs at least the title and category columns.
            if (header == null || header.size < 2) throw Exception("No column names in the first row")
            // The header row itself is not imported. An exception from any row stops the loop, and
            // the caller's transaction then ends without being committed.
            for (row in rows.drop(1)) {
                EntryManager.importEntries(context, helper, row, header, password)
            }
            // Reloads the app-wide entry list, if one exists, from the database after all rows are
            // written.
            App.getInstance().entryList?.loadEntries(context, helper)
        }
    }
}
