/*
 * Runs entry, category, element and history changes against the DatabaseHelper on background
 * threads, and writes automatic copies of the database file. Every public method except
 * autoBackup, when its inputs allow it, shows an untitled please-wait ProgressDialog, starts a
 * private Runnable on a new Thread and returns the dialog to the caller. Every Runnable except the
 * copy task brackets its writes with beginTransaction, setTransactionSuccessful and
 * endTransaction, then dismisses the dialog and posts its result to the activity's UI thread. With
 * a null activity, nothing is posted. The workers read and change App's in-memory entryList,
 * categoryList and catalog from their own threads, while autoBackup runs synchronously on the
 * caller's thread and prunes older copies by file name.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.UriPermission
import android.util.Log
import android.view.View
import androidx.documentfile.provider.DocumentFile
import com.obteren.passwordsafe.adapter.data.ElementsItemData
import com.obteren.passwordsafe.huawei.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class DatabaseTasks {
    /**
     * The companion holds every operation, so callers use DatabaseTasks.x(...) and never create an
     * instance.
     */
    companion object Launcher {
        /**
         * Sets an entry's archived flag and saves it, but only for premium users. A non-premium
         * call returns null and starts no thread.
         */
        fun startProOnlyEntryTask(
            entry: PasswordEntry?,
            activity: Activity?,
            helper: DatabaseHelper,
            contextView: View?
        ): ProgressDialog? {
            // The premium status is read once, so both checks below see the same value even if the
            // status changes meanwhile.
            val isPro = PremiumStatus.isPremium()

            // The upgrade snackbar needs an activity. A null activity still blocks the task, but
            // without any message.
            if (!isPro) {
                activity?.let {
                    showUpgradeSnackbar(
                        it,
                        contextView,
                        R.string.Feature_Only_Available_In_Pro,
                        true
                    )
                }
            }

            if (!isPro) {
                return null
            }

            val dialog = ProgressDialog.show(
                activity,
                "", activity?.getString(R.string.Please_Wait)
            )

            // The returned dialog is already showing. The worker thread dismisses it, so the
            // caller must not treat its dismissal as the result.
            Thread(EntrySaveTask(entry, helper, activity, dialog)).start()

            return dialog
        }

        /**
         * Archives the entry inside one transaction, then posts notifyChange(3, 0, entryId) to the
         * UI thread.
         */
        private class EntrySaveTask(
            val entry: PasswordEntry?,
            val helper: DatabaseHelper,
            val activity: Activity?,
            val dialog: ProgressDialog

        ) : Runnable {
            override fun run() {
                // A null entry skips the transaction, the dismissal and the notification alike.
                entry?.let { entry ->
                    helper.database?.beginTransaction()

                    try {
                        // Setting the archived flag and saving happen in one transaction, so a
                        // failed save leaves the entry unarchived, stored and in memory.
                        entry.archived = true
                        entry.saveToDatabase(helper, activity)
                        helper.database?.setTransactionSuccessful()
                    } catch (ex: Exception) {
                        // Resetting the flag keeps the in-memory entry consistent with the
                        // rolled-back row, because setTransactionSuccessful was never reached.
                        entry.archived = false
                        // Failures are written to DebugLog only when isUnsupported() returns true.
                        // Otherwise they are swallowed and the notification below is still posted.
                        if (AppSettings.Accessors.isUnsupported()) {
                            DebugLog.log(
                                activity,
                                Log.getStackTraceString(ex)
                            )
                        }
                    } finally {
                        helper.database?.endTransaction()
                    }

                    dialog.dismiss()

                    // The notification is posted whether or not the save succeeded.
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            App.getInstance()
                                .notifyChange(
                                    3,
                                    0,
                                    entry.entryId
                                )
                        }
                    })
                }
            }
        }

        /**
         * Adds the category to, or removes it from, each entry listed in the adapter, according to
         * each item's selection state.
         */
        fun assignCategory(
            categoryId: Int,
            activity: Activity?,
            items: CategoryAssignmentAdapter?,
            helper: DatabaseHelper,
            listener: CategoryAssignedListener?
        ): ProgressDialog? {
            val dialog = ProgressDialog.show(
                activity,
                "", activity?.getString(R.string.Please_Wait)
            )

            Thread(
                CategoryAssignTask(
                    helper,
                    items,
                    categoryId,
                    activity,
                    dialog,
                    listener
                )
            ).start()

            return dialog
        }

        /**
         * The adapter is read on the worker thread, so its contents should not change until
         * onCategoryAssigned arrives.
         */
        private class CategoryAssignTask(
            val helper: DatabaseHelper,
            val items: CategoryAssignmentAdapter?,
            val categoryId: Int,
            val activity: Activity?,
            val dialog: ProgressDialog,
            val listener: CategoryAssignedListener?
        ) : Runnable {
            override fun run() {
                // The lists are captured once at the start. The loop works on these references
                // even if App replaces its lists during the run.
                var entries = App.getInstance().entryList
                var categories = App.getInstance().categoryList
                helper.database?.beginTransaction()

                try {
                    // If the adapter, the entry list or the category list is null, the transaction
                    // is ended without being marked successful. Nothing is written, but the
                    // listener still runs.
                    if (items != null) {
                        if (entries != null) {
                            if (categories != null) {

                                // Items whose id has no matching entry are skipped. An entry is
                                // changed only when its membership differs from the selection: a
                                // selected item missing the category gains it, and an unselected
                                // item holding it loses it.
                                for (i in 0 until items.count()) {
                                    val item = items.itemAt(i)
                                    item?.let {
                                        val entry = entries.findById(it.id)
                                        entry?.let {
                                            if (it.history.contains(categoryId) && !item.isSelected) {
                                                it.history.remove(categoryId)
                                            }
                                            else if (!it.history.contains(categoryId) && item.isSelected) {
                                                // The category object comes from categoryList. If
                                                // findById finds nothing, its result is what gets
                                                // added.
                                                it.history.add(categories.findById(categoryId))
                                            }

                                            // Every matched entry is saved, including those whose
                                            // history was not changed.
                                            it.saveToDatabase(helper, activity)
                                        }
                                    }
                                }

                                // The commit covers all entries together, so one failing save
                                // rolls back every entry in the batch.
                                helper.database?.setTransactionSuccessful()
                            }
                        }
                    }
                } catch (ex: Exception) {
                    if (AppSettings.Accessors.isUnsupported()) {
                        activity?.let { activity ->
                            DebugLog.log(
                                activity,
                                Log.getStackTraceString(ex)
                            )
                        }
                    }
                } finally {
                    helper.database?.endTransaction()
                }

                dialog.dismiss()

                // The notification and the listener run on the UI thread after the dialog is
                // dismissed, even when the transaction was rolled back.
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        App.getInstance().notifyChange(
                            5,
                            1,
                            categoryId
                        )
                        listener?.onCategoryAssigned()
                    }
                })
            }
        }


        /**
         * Deletes a catalog element and refreshes every loaded entry that referenced it.
         */
        fun deleteElement(
            activity: Activity?,
            elementData: ElementsItemData,
            helper: DatabaseHelper
        ): ProgressDialog? {
            val dialog = ProgressDialog.show(
                activity,
                "", activity?.getString(R.string.Please_Wait)
            )

            Thread(ElementDeleteTask(helper, elementData, activity, dialog)).start()

            return dialog
        }

        /**
         * The catalog is saved and reloaded before the entries are refreshed, so the entries see
         * the catalog without the deleted element.
         */
        private class ElementDeleteTask(
            val helper: DatabaseHelper,
            val elementData: ElementsItemData,
            val activity: Activity?,
            val dialog: ProgressDialog
        ) : Runnable {
            override fun run() {
                helper.database?.beginTransaction()

                try {
                    val elementId = elementData.id
                    val catalog = App.getInstance().catalog
                    // An id of -1 or lower, or a missing catalog, skips all work. The transaction
                    // then ends unmarked, but notifyChange is still posted.
                    if (elementId > -1 && catalog != null) {
                        val element = catalog.findById(elementId)
                        element?.let { element ->
                            element.delete(helper, activity)
                            catalog.save(activity, helper)
                            catalog.load(activity, helper)
                            // The transaction is marked successful before the entry reload. An
                            // exception during the reload is only logged, and the deletion still
                            // commits in endTransaction.
                            helper.database?.setTransactionSuccessful()

                            // The entry list is reloaded first. Then, for each entry whose
                            // elements still resolve elementId through findByElementId(elementId,
                            // true), that entry's element list is reloaded.
                            App.getInstance().entryList?.also { entryList ->
                                entryList.loadEntries(
                                    activity,
                                    helper
                                )
                                for (entry in entryList.entries) {
                                    if (entry.elements.findByElementId(elementId, true) != null) {
                                        entry.elements.loadFromDatabase(entry.entryId, activity, helper)
                                    }
                                }
                            }
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    if (AppSettings.Accessors.isUnsupported()) {
                        DebugLog.log(
                            activity,
                            Log.getStackTraceString(ex)
                        )
                    }
                } finally {
                    helper.database?.endTransaction()
                }
                dialog.dismiss()

                // The notification uses elementData.id, even when no element with that id was
                // found.
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        App.getInstance()
                            .notifyChange(
                                2,
                                2,
                                elementData.id
                            )
                    }
                })
            }
        }

        /**
         * Deletes the entry with this id from the database and from App's entry list.
         */
        fun deleteEntryById(
            entryId: Int,
            activity: Activity?,
            helper: DatabaseHelper
        ): ProgressDialog? {
            val dialog = ProgressDialog.show(
                activity,
                "", activity?.getString(R.string.Please_Wait)
            )

            Thread(EntryDeleteTask(entryId, helper, activity, dialog)).start()

            return dialog
        }

        /**
         * The entry is looked up before the transaction begins. An unknown id or a missing list
         * leaves the database untouched, yet the empty transaction is still marked successful.
         */
        private class EntryDeleteTask(
            val entryId: Int,
            val helper: DatabaseHelper,
            val activity: Activity?,
            val dialog: ProgressDialog
        ) : Runnable {
            override fun run() {
                val entries = App.getInstance().entryList
                val entry = entries?.findById(entryId)

                helper.database?.beginTransaction()

                var listChanged = false
                try {
                    if (entries != null && entry != null) {
                        entry.deleteFromDatabase(helper)
                        // The full list is reloaded from the database only when removeById returns
                        // false. When it returns true, the in-memory removal is kept as is.
                        listChanged = !entries.removeById(entryId)
                    }
                    // The success mark comes before the reload. A failing loadEntries is only
                    // logged and does not undo the deletion.
                    helper.database?.setTransactionSuccessful()
                    if (listChanged) {
                        entries?.loadEntries(activity, helper)
                    }
                } catch (ex: java.lang.Exception) {
                    if (AppSettings.Accessors.isUnsupported()) {
                        activity?.let {
                            DebugLog.log(
                                activity,
                                Log.getStackTraceString(ex)
                            )
                        }
                    }
                } finally {
                    helper.database?.endTransaction()
                }
                dialog.dismiss()

                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        App.getInstance()
                            .notifyChange(
                                2,
                                0,
                                entryId
                            )
                    }
                })
            }
        }

        // The copies the maximum count limits; the ones made before an upgrade carry a version count and are kept.
        private val keptCopy = Regex("PasswordSafe_AutoBackup_v\\d+_\\d{4}-.*\\.db")

        /**
         * Copies the database file to the user's chosen document folder, or else to the writable
         * backup folder. This runs on the caller's thread and shows no dialog.
         */
        @SuppressLint("SimpleDateFormat")
        fun autoBackup(
            globalVersion: Int,
            countOfPermanentBackups: Int?,
            autoTimeBackup: Boolean,
            activity: Context?
        ) {
            activity?.let {
                //check if auto backup is enabled at all
                if (AppSettings.Accessors.getAllowAutoBackupFromApp(activity) || autoTimeBackup) {
                    // The backup runs only when databaseFileExists(activity) returns true;
                    // otherwise nothing is written and no error is logged.
                    if (DatabaseHelper.databaseFileExists(activity)) {
                        try {
                            val today = Date()
                            // Timed backups have second resolution, so each run gets its own name.
                            // Daily backups share one name per day, and because existing names are
                            // skipped, only the first run of a day writes a file.
                            val timeFormat =
                                SimpleDateFormat(if (autoTimeBackup) "yyyy-MM-dd-HH-mm-ss" else "yyyy-MM-dd")
                            // With globalVersion 5 and countOfPermanentBackups 2, the name is
                            // PasswordSafe_AutoBackup_v5_2_ followed by the formatted time. With a
                            // null count, it is PasswordSafe_AutoBackup_v5_ followed by the
                            // formatted time.
                            val backupFileName = if (countOfPermanentBackups != null)
                                "PasswordSafe_AutoBackup_v" + globalVersion.toString() + "_" + countOfPermanentBackups.toString() + "_" + timeFormat.format(
                                    today
                                )
                            else
                                "PasswordSafe_AutoBackup_v" + globalVersion.toString() + "_" + timeFormat.format(
                                    today
                                )

                            var useAutoBackupToDocuments = true
                            var documentsFolder: DocumentFile? = null

                            // Only the first persisted URI permission is used. It must resolve to
                            // a writable directory, or the backup falls through to the file-system
                            // branch.
                            if (activity.contentResolver != null && activity.contentResolver.persistedUriPermissions.size > 0) {
                                val persistedFolder: UriPermission =
                                    activity.contentResolver.persistedUriPermissions[0]
                                documentsFolder = DocumentFile.fromTreeUri(
                                    activity.getApplicationContext(),
                                    persistedFolder.getUri()
                                )
                                if (documentsFolder == null || !documentsFolder.isDirectory || !documentsFolder.canWrite()) {
                                    useAutoBackupToDocuments = false
                                }
                            } else {
                                useAutoBackupToDocuments = false
                            }

                            if (useAutoBackupToDocuments) {
                                var exists = false
                                // The existence check compares full display names, including the
                                // .db suffix, against every child of the folder.
                                for (file in documentsFolder!!.listFiles()) {
                                    if (file != null) {
                                        if (file.getName() == backupFileName + ".db") {
                                            exists = true
                                        }
                                    }
                                }

                                if (!exists) {
                                    // The copy uses the URI of the created document. createFile
                                    // can return null, and that null is passed straight to
                                    // copyToDocument.
                                    val backupFile =
                                        documentsFolder.createFile("application/*", "$backupFileName.db")
                                    BackupStorage.copyToDocument(
                                        AppSettings.Accessors.getDatabaseFile(activity.getApplicationContext()),
                                        backupFile?.getUri(),
                                        activity
                                    )
                                }
                                // Pruning runs only for backups without a count, and keptCopy
                                // matches only those names. The sort key is the text after the
                                // version, so a name ending _v5_yyyy-MM-dd.db sorts by
                                // yyyy-MM-dd.db, newest first across all versions. For example,
                                // with a maximum of 3 and five matching files, the two with the
                                // smallest keys are deleted.
                                if (countOfPermanentBackups == null) documentsFolder.listFiles().filter { keptCopy.matches(it.name ?: "") }
                                    .sortedByDescending { it.name!!.substringAfter("_v").substringAfter("_") }
                                    .drop(AppSettings.Accessors.getAutoBackupMaxBackupCount(activity)).forEach { it.delete() }
                            }


                            // This branch also covers a document folder that exists but is not a
                            // writable directory.
                            if (!useAutoBackupToDocuments) {
                                val backupFolder =
                                    File(AppSettings.Accessors.getWritableAutoBackupDestinationFolder(activity.getApplicationContext()))
                                // mkdirs failing is not checked. A missing folder then surfaces as
                                // an exception from copyToFile, and the catch below handles it.
                                if (!backupFolder.exists() || !backupFolder.isDirectory()) {
                                    backupFolder.mkdirs()
                                }

                                // The same path is rebuilt from
                                // getWritableAutoBackupDestinationFolder for the existence check
                                // and for the copy, so both must stay in step.
                                var targetFile = File(
                                    AppSettings.Accessors.getWritableAutoBackupDestinationFolder(activity.getApplicationContext()) +
                                        "/" + backupFileName + ".db"
                                )

                                //Only store backup if it doesn't exist yet!
                                if (!targetFile.exists()) {
                                    BackupStorage.copyToFile(
                                        AppSettings.Accessors.getDatabaseFile(activity.getApplicationContext()),
                                        AppSettings.Accessors.getWritableAutoBackupDestinationFolder(activity.getApplicationContext()) +
                                            "/" + backupFileName + ".db"
                                    )
                                }
                                // listFiles returns null when the folder cannot be listed, and the
                                // safe calls then skip pruning. A negative maximum makes drop
                                // throw, which the catch below handles.
                                if (countOfPermanentBackups == null) backupFolder.listFiles()?.filter { keptCopy.matches(it.name) }
                                    ?.sortedByDescending { it.name.substringAfter("_v").substringAfter("_") }
                                    ?.drop(AppSettings.Accessors.getAutoBackupMaxBackupCount(activity))?.forEach { it.delete() }
                            }
                        } catch (ex: java.lang.Exception) {
                            // Logging depends on isUnsupported(). Otherwise, a failed backup
                            // leaves no trace.
                            if (AppSettings.Accessors.isUnsupported()) {
                                DebugLog.log(activity, Log.getStackTraceString(ex))
                            }
                        }
                    }
                }
            }
        }

        /**
         * Sets and persists only the favorite flag, then runs completion on the UI thread. A null
         * entry returns null and never runs completion.
         */
        fun saveEntryWithCompletion(
            entry: PasswordEntry?,
            favoriteState: Boolean,
            activity: Activity?,
            helper: DatabaseHelper,
            completion: () -> Unit
        ): ProgressDialog? {
            entry?.let { entry ->
                val dialog = ProgressDialog.show(
                    activity,
                    "", activity?.getString(R.string.Please_Wait)
                )

                Thread(
                    DelayedSaveTask(
                        helper,
                        entry,
                        favoriteState,
                        activity,
                        dialog,
                        completion
                    )
                ).start()

                return dialog
            }

            return null
        }

        /**
         * Unlike the other workers, this one saves through saveFavoriteState and then waits before
         * dismissing the dialog.
         */
        private class DelayedSaveTask(
            val helper: DatabaseHelper,
            val entry: PasswordEntry,
            val favoriteState: Boolean,
            val activity: Activity?,
            val dialog: ProgressDialog,
            val completion: () -> Unit
        ) : Runnable {
            override fun run() {
                helper.database?.beginTransaction()

                try {
                    // The in-memory flag is set before the save and is not restored when the save
                    // fails.
                    entry.favorite = favoriteState
                    entry.saveFavoriteState(helper, activity)
                    helper.database?.setTransactionSuccessful()
                } catch (ex: Exception) {
                    if (AppSettings.Accessors.isUnsupported()) {
                        DebugLog.log(activity, Log.getStackTraceString(ex))
                    }
                } finally {
                    helper.database?.endTransaction()
                }

                try {
                    // The dialog stays up at least 200 ms after the transaction ends. An interrupt
                    // cuts the wait short.
                    Thread.sleep(200)
                } catch (ex: InterruptedException) {
                    // Empty catch block
                }
                dialog.dismiss()

                // completion runs before notifyChange(1, 0, entryId), and it runs even after a
                // failed save. With a null activity, it never runs.
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        completion.invoke();
                        App.getInstance()
                            .notifyChange(
                                1,
                                0,
                                entry.entryId
                            )
                    }
                })
            }
        }

        /**
         * Duplicates an entry through App's entry list. No helper is passed, and this file opens
         * no transaction.
         */
        fun copyEntry(
            entryId: Int,
            activity: Activity?
        ): ProgressDialog? {
            val dialog = ProgressDialog.show(
                activity,
                "", activity?.getString(R.string.Please_Wait)
            )

            Thread(EntryCopyTask(entryId, activity, dialog)).start()

            return dialog
        }

        private class EntryCopyTask(
            val entryId: Int,
            val activity: Activity?,
            val dialog: ProgressDialog
        ) : Runnable {
            override fun run() {
                // newId is null when App has no entry list, and in that case no notification is
                // posted.
                val newId = App.getInstance()
                    .entryList?.duplicateEntry(
                        entryId,
                        activity
                    )

                dialog.dismiss()

                // The nested Runnable carries the id of the new copy to notifyChange(6, 0, id).
                activity?.runOnUiThread(EntryCopiedTask(newId))
            }

            private class EntryCopiedTask(val newId: Int?) : Runnable {
                override fun run() {
                    newId?.let {
                        App.getInstance()
                            .notifyChange(
                                6,
                                0,
                                it
                            )
                    }
                }
            }
        }

        /**
         * Deletes a single password-history row by its id. This method always shows a dialog and
         * never returns null.
         */
        fun deleteHistoryEntry(
            entryId: Int,
            activity: Activity?,
            helper: DatabaseHelper
        ): ProgressDialog {
            val dialog = ProgressDialog.show(
                activity,
                "", activity?.getString(R.string.Please_Wait)
            )

            Thread(HistoryEntryDeleteTask(entryId, helper, dialog, activity)).start()

            return dialog
        }

        private class HistoryEntryDeleteTask(
            val entryId: Int,
            val helper: DatabaseHelper,
            val dialog: ProgressDialog,
            val activity: Activity?
        ) : Runnable {
            override fun run() {
                // The history entry is built from the id alone. It is not looked up, so an unknown
                // id reaches delete unchanged.
                val entry = PasswordHistoryEntry(entryId)

                helper.database?.beginTransaction()

                try {
                    entry.delete(helper)
                    helper.database?.setTransactionSuccessful()
                } catch (ex: java.lang.Exception) {
                    if (AppSettings.Accessors.isUnsupported()) {
                        activity?.let {
                            DebugLog.log(
                                activity,
                                Log.getStackTraceString(ex)
                            )
                        }
                    }
                } finally {
                    helper.database?.endTransaction()
                }
                dialog.dismiss()
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        // notifyChange(2, 3, id) is posted regardless of whether the deletion
                        // succeeded.
                        App.getInstance().notifyChange(
                            2,
                            3,
                            entryId
                        )
                    }
                })
            }
        }

        /**
         * Saves the entry and reports the outcome through exactly one of the two callbacks. A null
         * entry or activity returns null and calls neither.
         */
        fun saveWithCallbacks(
            entry: PasswordEntry?,
            activity: Activity?,
            successCallback: () -> Unit,
            errorCallback: () -> Unit
        ): ProgressDialog? {

            entry?.let {
                activity?.let { activity ->

                    val dialog = ProgressDialog.show(
                        activity,
                        "", activity.getString(R.string.Please_Wait)
                    )

                    Thread(
                        SaveWithCallbacksTask(
                            activity,
                            entry,
                            dialog,
                            successCallback,
                            errorCallback
                        )
                    ).start()

                    return dialog
                }
            }

            return null
        }

        /**
         * Unlike the other tasks, this worker takes no DatabaseHelper parameter. It reports only
         * through the callbacks, and never calls notifyChange.
         */
        private class SaveWithCallbacksTask(
            val activity: Activity,
            val entry: PasswordEntry,
            val dialog: ProgressDialog,
            val successCallback: () -> Unit,
            val errorCallback: () -> Unit
        ) : Runnable {
            override fun run() {
                var success = false

                // The helper comes from DatabaseHelper.getInstance with the application context,
                // not from the caller.
                val helper = DatabaseHelper.getInstance(activity.applicationContext)
                helper.database?.beginTransaction()

                try {
                    // A save result of -1 counts as failure. The transaction is then left unmarked
                    // and rolled back, and errorCallback runs.
                    if (entry.saveToDatabase(helper, activity.applicationContext) != -1) {
                        helper.database?.setTransactionSuccessful()
                        success = true
                    }
                } catch (ex: java.lang.Exception) {
                    // Exceptions are not logged here. They only select errorCallback.
                    success = false
                } finally {
                    helper.database?.endTransaction()
                }
                dialog.dismiss()

                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (success) {
                            successCallback()
                        }
                        else {
                            errorCallback()
                        }
                    }
                })
            }
        }

        /**
         * Clears the archived flag and saves the entry. A null activity or helper returns null and
         * starts nothing.
         */
        fun unarchiveEntry(
            entry: PasswordEntry,
            activity: Activity?,
            helper: DatabaseHelper?
        ) : ProgressDialog? {
            activity?.let { activity ->
                helper?.let { helper ->
                    val dialog = ProgressDialog.show(
                        activity,
                        "", activity.getString(R.string.Please_Wait)
                    )

                    Thread(EntryUpdateTask(helper, entry, activity, dialog)).start()

                    return dialog
                }
            }

            return null
        }

        private class EntryUpdateTask(
            val helper: DatabaseHelper,
            val entry: PasswordEntry,
            val activity: Activity,
            val dialog: ProgressDialog
        ) : Runnable {
            override fun run() {
                helper.database?.beginTransaction()

                try {
                    // The in-memory flag stays false even if the save fails and the row is rolled
                    // back.
                    entry.archived = false
                    entry.saveToDatabase(helper, activity)
                    helper.database?.setTransactionSuccessful()
                } catch (ex: Exception) {
                    if (AppSettings.Accessors.isUnsupported()) {
                        DebugLog.log(activity, Log.getStackTraceString(ex))
                    }
                } finally {
                    helper.database?.endTransaction()
                }

                dialog.dismiss()

                // The activity is non-null here, so notifyChange(4, 0, entryId) is always posted,
                // after the dismissal.
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        App.getInstance()
                            .notifyChange(
                                4,
                                0,
                                entry.entryId
                            )
                    }
                })
            }
        }
    }

    /**
     * assignCategory's worker calls this on the UI thread after the dialog is dismissed, whether
     * the assignment committed or not.
     */
    interface CategoryAssignedListener {
        fun onCategoryAssigned()
    }
}
