/*
 * Static helpers around the password database. They reopen the database, clear temporary files on
 * a background thread, add field groups to the catalog, and import one row of possibly encrypted
 * columns as a new PasswordEntry. resetEntries deletes categories that no entry uses and then
 * reloads a fresh category list. Import relies on decryptField, and a decryption failure stops the
 * import by throwing.
 */
package unnamed

import android.content.Context
import android.util.Log
import java.io.File

object EntryManager
{
    /**
     * Closes the open database and opens the database file again with the session key.
     */
    @JvmStatic
    fun reopenDatabase(context: Context) {
        // The current instance must be closed and cleared before getInstance, or the old instance
        // would be returned instead of the database being opened again.
        DatabaseHelper.getOrOpenInstance(context, false)?.close()
        DatabaseHelper.clearInstance()
        DatabaseHelper.getInstance(context)
    }

    @JvmStatic
    fun deleteTempFiles(context: Context?)
    {
        if (context == null) return
        // Runs on a new thread that is never joined, so the files may still exist when this method
        // returns.
        Thread(Runnable



        {
            var directory = File(AppSettings.Accessors.getExternalFilesDir(context))
            if (directory.exists() && directory.isDirectory)
                directory.list()?.forEach {
                    directory = File(AppSettings.Accessors.getExternalFilesDir(context) + "/" + it)
                    // Only plain files are deleted; subdirectories of the external files directory
                    // are left in place.
                    if (directory.exists() && directory.isFile)
                        directory.delete()
                }

            // Delete the old database file
            var obsoleteFile = File(AppSettings.Accessors.getDatabaseDir(context) + "PasswordSafe_old.db")
            if (obsoleteFile.exists() && obsoleteFile.isFile)
                obsoleteFile.delete()
        })
            .start()
    }

    fun addGroup(context: Context, databaseHelper: DatabaseHelper, name: String?)
    {
        val manager = App.getInstance().catalog
        // Nothing happens without a catalog, for a null or blank name, or when the name already
        // exists.
        if (manager == null || name == null || name.trim().length <= 0 || manager.findByName(name) != null)
            return
        val newElement = PasswordEntryElement(-1, databaseHelper)
        newElement.name = name
        // The new group is ordered after all existing ones, e.g. 4 when the catalog holds 3.
        newElement.order = manager.count() + 1
        newElement.saveElement(databaseHelper, context)
        manager.save(context, databaseHelper)
    }

    @Throws(Exception::class)
    fun importEntries(
        context: Context,
        databaseHelper: DatabaseHelper,
        columns: Array<String>?,
        elements: Array<String>?,
        password: String,
    )
    {
        if (columns == null || elements == null)
            return
        val passwordEntry = PasswordEntry(-1, null, null, null, null, context, false, databaseHelper)
        // columns[0] is the title and columns[1] holds comma-separated tags. From index 2 on,
        // columns holds the values and elements holds the matching element names.
        val title = decryptField(context, columns.getOrNull(0), password)
        passwordEntry.setTitle(title ?: "-")
        val categoryList = App.getInstance().categoryList
        val tags = decryptField(context, columns.getOrNull(1), password)
        if (tags != null)
        {
            for (part in tags.split(",".toRegex()))
            {
                val newPartStr = part.trim()
                // Tags are trimmed and empty parts skipped, so "a, ,b" yields a and b.
                if (newPartStr.isEmpty())
                    continue
                var category = categoryList?.findByName(newPartStr)
                if (category == null)
                {
                    val newCategory = StoredCategory(-1, null, false, databaseHelper, context)
                    newCategory.name = newPartStr
                    newCategory.save(databaseHelper, context)
                    // The list is reloaded after saving so that the findByName on the next line
                    // finds the new category.
                    categoryList?.load(context.applicationContext, databaseHelper)
                }
                category = categoryList?.findByName(newPartStr)
                passwordEntry.history.add(category)
            }
        }
        val manager = App.getInstance().catalog
        if (manager != null && columns.size > 2)
        {
            manager.save(context.applicationContext, databaseHelper)
            var i = 2
            val j = columns.size
            while (i < j)
            {
                var skipEntry = false
                // A value column is skipped when premium is off and i is above 5, when columns is
                // longer than elements, or when the column is null or empty. It is also skipped
                // when decryption returns null. With premium off and 8 columns, only indices 2 to
                // 5 are imported.
                skipEntry = if (!PremiumStatus.isPremiumEnabled() && i > 5)
                {
                    true
                } else if (columns.size <= i || columns.size > elements.size)
                {
                    true
                } else if (columns.getOrNull(i) == null)
                {
                    true
                } else
                {
                    if (columns[i] == "")
                    {
                        true
                    } else
                    {
                        decryptField(context, columns[i], password) == null
                    }
                }
                // The trimmed name in elements[i] must match a catalog element with an id above 0,
                // or the column is dropped.
                if (!skipEntry && manager.findByName(elements[i].trim()) != null)
                {
                    val category = manager.findByName(elements[i].trim())
                    val elementId = category?.id ?: -1
                    if (elementId > 0)
                    {
                        val value = Account(-1, context, null)
                        value.setElementId(elementId)
                        // The column is decrypted a second time here, with a null result stored as
                        // an empty string.
                        value.setValue(decryptField(context, columns[i], password) ?: "")
                        // Each imported value is placed after the current highest order: 1, then
                        // 2, and so on.
                        value.setOrder(passwordEntry.elements.maxOrderId() + 1)
                        passwordEntry.elements.addElement(value)
                    }
                }
                i++
            }
        }
        // The entry is written only when it has a title; otherwise everything built above is
        // discarded.
        if (passwordEntry.hasTitle())
            passwordEntry.saveToDatabase(databaseHelper, context)
    }

    @Throws(Exception::class)
    fun decryptField(context: Context, value: String?, password: String): String?
    {
        // An empty value returns empty, and an empty password returns the value unchanged. Any
        // other value is decrypted with the key size from settings. A failure is logged only when
        // isUnsupported() is true and is then rethrown as a generic exception without the original
        // cause.
        if (value == "")
            return ""
        return if (password == "")
        {
            value
        } else try
        {
            Crypt.decryptPbkdf2(value ?: "", password, AppSettings.Accessors.getCsvEncryptKeySize(context), true)
        } catch (e: Exception)
        {
            if (AppSettings.Accessors.isUnsupported())
                DebugLog.log(context.applicationContext, Log.getStackTraceString(e))
            throw Exception("Error while decrypting")
        }
    }

    fun resetEntries(databaseHelper: DatabaseHelper)
    {
        val entryList = App.getInstance().entryList
        if (entryList != null)
        {
            val categoryList = App.getInstance().categoryList
            if (categoryList != null)
            {
                val categories = categoryList.categoriesCopy
                if (categories != null)
                {
                    // Unused categories are collected first and deleted after the loop.
                    val deleteCategories: MutableList<StoredCategory> = ArrayList<StoredCategory>()
                    for (category in categories)
                    {
                        val count = entryList.countByFilter(category.id)
                        // A category is unused when countByFilter reports zero entries for its id.
                        if (count == 0) deleteCategories.add(category)
                    }
                    for (c in deleteCategories)
                        c.deleteCategory(databaseHelper)
                }
            }
        }
        // The app's category list is replaced by a new one and loaded without a context.
        App.getInstance().setCategoryList(CategoryList())
        val categoryList = App.getInstance().categoryList
        categoryList?.load(null, databaseHelper)
    }
}
