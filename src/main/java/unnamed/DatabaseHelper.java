/*
 * Holds one SQLCipher connection in a static field and manages it: it opens the encrypted file,
 * sets the key and cipher, creates the schema and moves the stored schema version forward. The
 * getInstance variants build the helper, whose constructor opens the file through
 * openDatabaseFile. Later calls reopen the shared connection only when it is null or closed. The
 * key comes from getDatabaseKey, which reads the lock state, and the AES size comes from
 * getCipherKeyBits, read inside the open hook. upgradeDatabase falls through a switch from the
 * stored version up to 59 and may call migrateToEncrypted, which closes, copies and reopens files.
 * Callers must open the connection before createTables or upgradeDatabase, or those calls do
 * nothing.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.obteren.passwordsafe.huawei.R;
import com.obteren.passwordsafe.login.AbsLoginActivity;

import java.io.File;
import java.util.Arrays;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The inherited onCreate and onUpgrade are empty, so the framework's open and version handling
 * plays no part. Every instance method works on the static database field instead of a handle of
 * its own.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The shared helper. getInstance, getInstanceWithKey, getInstanceWithKeyAndName and
     * getOrOpenInstance set it. clearInstance and the corruption handler reset it to null. close()
     * leaves it set.
     */
    public static DatabaseHelper instance = null;
    /**
     * The one live connection, shared by every helper. Each successful openDatabaseFile replaces
     * it, and closeDatabase or the corruption handler sets it back to null.
     */
    public static SQLiteDatabase database = null;

    /**
     * Used by the postKey hook to choose the AES variant when a file is opened.
     */
    public static int getCipherBits() {
        return getCipherKeyBits();
    }

    /**
     * Any IllegalStateException from close is printed and swallowed. The field is nulled either
     * way, so the next getter call reopens. The helper instance is left in place.
     */
    public static void closeDatabase() {
        if (database != null) {
            try {
                database.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            database = null;
        }
    }

    /**
     * Only drops the helper. An open connection stays open, and the next getOrOpenInstance builds
     * a new helper, whose constructor opens the file again.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Returns false for a null context. If a directory sits at the database path it is deleted
     * first. A non-empty directory cannot be removed by File.delete, so exists() then still
     * reports true.
     */
    public static boolean databaseFileExists(Context context) {
        if (context == null)
            return false;
        final File database = new File(AppSettings.Accessors.getDatabaseFile(context));
        if (database.isDirectory())
            database.delete();
        return database.exists();
    }

    /**
     * Only 128, 192 and 256 are taken from App. Any other value falls back to the login screen's
     * key size. For example, App reporting 0 returns the login value, while App reporting 192
     * returns 192.
     */
    public static int getCipherKeyBits() {
        if (App.getInstance().getKeySize() != 128 && App.getInstance().getKeySize() != 192 && App.getInstance().getKeySize() != 256) {
            return AbsLoginActivity.Companion.getKeySize();
        }
        return App.getInstance().getKeySize();
    }

    /**
     * Opens the default file PasswordSafe.db in the constructor, which replaces the static
     * connection. The 59 given to the superclass has no effect because onCreate and onUpgrade are
     * empty; upgradeDatabase moves the version instead.
     */
    public DatabaseHelper(Context context, String password) throws UnsatisfiedLinkError {
        super(context, "PasswordSafe.db", null, 59);
        openDatabase(password, context);
    }

    /**
     * dbname is resolved inside the database directory by openDatabaseFile, not by the superclass.
     */
    public DatabaseHelper(Context context, String password, String dbname) throws UnsatisfiedLinkError {
        super(context, dbname, null, 59);
        openDatabaseFile(password, dbname, context);
    }

    /**
     * Always opens on demand with the key from getDatabaseKey.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        return getOrOpenInstance(context, true);
    }

    /**
     * When the helper is new, its constructor has already opened the file, and the check below
     * finds the connection open. When a helper already exists and the connection is open, the
     * password is ignored and the existing connection is returned.
     */
    public static synchronized DatabaseHelper getInstanceWithKey(Context context, String password) throws UnsatisfiedLinkError {
        if (instance == null)
            instance = new DatabaseHelper(context.getApplicationContext(), password);

        if (database == null || !database.isOpen()) {
            openDatabase(password, context);
        }
        return instance;
    }

    /**
     * This can only switch to another file when the connection is closed first. migrateToEncrypted
     * calls close() for that reason; otherwise an open connection to the default file would be
     * returned unchanged.
     */
    public static synchronized DatabaseHelper getInstanceWithKeyAndName(Context context, String password, String dbName) throws UnsatisfiedLinkError {
        if (instance == null)
            instance = new DatabaseHelper(context.getApplicationContext(), password, dbName);

        if (database == null || !database.isOpen()) {
            openDatabaseFile(password, dbName, context);
        }
        return instance;
    }

    /**
     * With automaticOpen false, nothing is created or opened, and the result may be null or a
     * helper whose connection is closed. With a null context and automaticOpen true, no helper is
     * made, and openDatabase with a null context closes the current connection.
     */
    public static synchronized DatabaseHelper getOrOpenInstance(Context context, boolean automaticOpen) {
        if (context != null) {
            if ((instance == null && automaticOpen)) {
                instance = new DatabaseHelper(context.getApplicationContext(), getDatabaseKey());
            }
        }

        if (database == null || !database.isOpen()) {
            if (automaticOpen)
                openDatabase(getDatabaseKey(), context);
        }
        return instance;
    }

    public static String getDatabaseKey() {
        // While the session is locked, the key is the password that the login screen encoded
        // last; once it is unlocked, the session's password.
        if (!App.getInstance().isUnlocked()) {
            return AbsLoginActivity.Companion.getEncodedPassword();
        } else {
            return App.getInstance().getPassword();
        }
    }

    /**
     * A null file name selects the default database file.
     */
    public static synchronized void openDatabase(String password, Context context) throws SQLException, UnsatisfiedLinkError {
        openDatabaseFile(password, null, context);
    }

    /**
     * A null context closes the shared connection and returns without opening anything.
     */
    public static synchronized void openDatabaseFile(String password, String dbName, Context context) throws SQLException, UnsatisfiedLinkError {
        if(context == null) {
            closeDatabase();
            return;
        }

        final Context finalContext = context.getApplicationContext();

        // The native SQLCipher libraries must be loaded before any database call. If they are
        // missing, an UnsatisfiedLinkError is thrown out to the caller.
        SQLiteDatabase.loadLibs(finalContext);
        File dirs = new File(AppSettings.Accessors.getDatabaseDir(finalContext));
        if (!dirs.exists() || !dirs.isDirectory())
            dirs.mkdirs();

        try {
            // Runs when the opened file is reported corrupt. The lambda parameter shadows the
            // static field, so close() here acts on the handle that was passed in, and
            // closeDatabase() clears the shared one. The helper is reset so that the next getter
            // builds everything again.
            DatabaseErrorHandler errorHandler = database -> {
                if (AppSettings.Accessors.isUnsupported()) {
                    DebugLog.log(finalContext, "onCorruption");
                }
                try {
                    database.close();
                    closeDatabase();
                    instance = null;
                } catch (SQLiteException sqliteExc) {
                    if (AppSettings.Accessors.isUnsupported()) {
                        DebugLog.log(finalContext, Log.getStackTraceString(sqliteExc));
                    }
                }

                // Restore the automatic backup, if there is one
                final File backupFile = new File(AppSettings.Accessors.getExternalDatabaseDir(finalContext) + "/PasswordSafe_AutoBackup.db");
                // Only when an automatic backup exists in the external database directory is it
                // copied over the main database file. Without one, the corrupt file stays in
                // place.
                if (backupFile.exists()) {
                    ImageShareHelper.INSTANCE.copyDatabase(AppSettings.Accessors.getExternalDatabaseDir(finalContext) + "/PasswordSafe_AutoBackup.db", AppSettings.Accessors.getDatabaseFile(finalContext));

                }
            };
            // A custom name is appended straight to the directory string, with no separator added.
            final File path;
            if (dbName == null)
                path = new File(AppSettings.Accessors.getDatabaseFile(finalContext));
            else
                path = new File(AppSettings.Accessors.getDatabaseDir(finalContext) + dbName);

            // Diagnostics are written only when isUnsupported() is true.
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(finalContext, "---");
                DebugLog.log(finalContext, "Database path: " + AppSettings.Accessors.getDatabaseFile(finalContext));
                DebugLog.log(finalContext, "Database exists: " + path.exists());
                DebugLog.log(finalContext, "Database read: " + path.canRead());
                DebugLog.log(finalContext, "Database write: " + path.canWrite());
                DebugLog.log(finalContext, "getDatabasePath: " + finalContext.getDatabasePath("PasswordSafe.db"));
                DebugLog.log(finalContext, "hasStoragePermission: " + PermissionChecks.Companion.hasWriteStoragePermission(finalContext));
                DebugLog.log(finalContext, "---");
            }

            // Needed when a custom name contains subdirectories, which the mkdirs call on the base
            // directory above would not create.
            if (path.getParentFile() != null) {
                path.getParentFile().mkdirs();
            }
            // A null password is opened with an empty key. If an SQLiteException is thrown, the
            // assignment never happens, so database keeps whatever value it had before, and the
            // error is only logged.
            database = SQLiteDatabase.openOrCreateDatabase(path, (password == null ? "" : password), null, new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase database) {
                    database.rawExecSQL("PRAGMA cipher_default_kdf_algorithm = 'PBKDF2_HMAC_SHA1'");
                    database.rawExecSQL("PRAGMA cipher_default_hmac_algorithm = 'HMAC_SHA1'");
                    database.rawExecSQL("PRAGMA cipher_default_page_size = 1024");
                    database.rawExecSQL("PRAGMA cipher_default_kdf_iter = 64000");
                }

                @Override
                public void postKey(SQLiteDatabase database) {
                    switch (getCipherBits()) {
                        case 128: {
                            database.rawExecSQL("PRAGMA cipher = 'aes-128-cbc'");
                            break;
                        }
                        case 192: {
                            database.rawExecSQL("PRAGMA cipher = 'aes-192-cbc'");
                            break;
                        }
                        case 256:
                        default: {
                            database.rawExecSQL("PRAGMA cipher = 'aes-256-cbc'");
                            break;
                        }
                    }
                }
            }, errorHandler);
        } catch (SQLiteException sqliteExc) {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(finalContext, Log.getStackTraceString(sqliteExc));
            }
        }
    }

    /**
     * Does nothing when no connection is open.
     */
    public void enableMemorySecurity() {
        if (database != null)
            database.execSQL("PRAGMA cipher_memory_security = ON;");
    }

    /**
     * After the superclass close, the shared static connection is also closed. The helper stays
     * set, so the getters reuse it and only reopen the file.
     */
    @Override
    public synchronized void close() {
        super.close();
        closeDatabase();
    }

    /**
     * Inserts the four built-in fields with IDs 1 to 4: username and password, both listed in the
     * notification, the password one masked; website, flagged as a link; and notes. They use the
     * current locale's names. The version is written inside the same transaction, so it commits
     * only together with the fields. After an exception everything rolls back and the error is
     * logged.
     */
    public final void createDefaultElements(final Context context, final int newVersion) {
        if (database == null || context == null)
            return;
        database.beginTransaction();
        try {
            //Create base fields
            PasswordEntryElement element = new PasswordEntryElement(1, null);
            element.setName(context.getResources().getString(R.string.PasswordEntry_Username_DB));
            element.setShowOnNewEntry(true);
            element.setHandleAsPasswordField(false);
            element.setHandleAsWebsite(false);
            element.setListInNotification(true);
            element.saveElement(this, context, true);

            element = new PasswordEntryElement(2, null);
            element.setName(context.getResources().getString(R.string.PasswordEntry_Password_DB));
            element.setShowOnNewEntry(true);
            element.setHandleAsPasswordField(true);
            element.setHandleAsWebsite(false);
            element.setListInNotification(true);
            element.saveElement(this, context, true);

            element = new PasswordEntryElement(3, null);
            element.setName(context.getResources().getString(R.string.PasswordEntry_Website_DB));
            element.setShowOnNewEntry(true);
            element.setHandleAsPasswordField(false);
            element.setHandleAsWebsite(true);
            element.setListInNotification(false);
            element.saveElement(this, context, true);

            element = new PasswordEntryElement(4, null);
            element.setName(context.getResources().getString(R.string.PasswordEntry_Notices_DB));
            element.setShowOnNewEntry(true);
            element.setHandleAsPasswordField(false);
            element.setHandleAsWebsite(false);
            element.setListInNotification(false);
            element.saveElement(this, context, true);

            database.setVersion(newVersion);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(e));
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so repeat calls are harmless. Nothing happens with no
     * open connection, and the version is not touched. The UNIQUE EntryID in Updates and the
     * UNIQUE Category in CategoriesColors allow at most one row per entry or category.
     */
    public void createTables() {
        if (database != null) {
            database.execSQL("CREATE TABLE IF NOT EXISTS Passwords (" +
                    "ID INTEGER PRIMARY KEY, " +
                    "Name TEXT" +
                    ")");

            database.execSQL("CREATE TABLE IF NOT EXISTS Updates (" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "EntryID INTEGER UNIQUE, " +
                    "Updated DATETIME" +
                    ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_updates_on_entryid ON Updates (EntryID)");
            database.execSQL("CREATE TABLE IF NOT EXISTS Categories (" +
                    "ID INTEGER PRIMARY KEY, " +
                    "Name TEXT" +
                    ")");

            //Combine all passwords with the categories with this table
            database.execSQL("CREATE TABLE IF NOT EXISTS PwCatRelations (" +
                    "ID INTEGER PRIMARY KEY, " +
                    "EntryID INTEGER, " +
                    "CategoryID INTEGER" +
                    ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_pwcatrelations_on_categoryid ON PwCatRelations (CategoryID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_pwcatrelations_on_entryid ON PwCatRelations (EntryID)");

            database.execSQL("CREATE TABLE IF NOT EXISTS PwEntryElementContent (" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "EntryID INTEGER, " +
                    "ElementID INTEGER, " +
                    "OrderID INTEGER, " +
                    "Value TEXT" +
                    ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_pwentryelementcontent_on_elementid ON PwEntryElementContent (ElementID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_pwentryelementcontent_on_entryid ON PwEntryElementContent (EntryID)");

            //Define the PasswordEntry fields (or other element types)
            database.execSQL("CREATE TABLE IF NOT EXISTS PasswordEntryElement (" +
                    "ID INTEGER PRIMARY KEY, " +
                    "Name TEXT, " +
                    "ShowOnNewEntry INTEGER, " +
                    "HandleAsPasswordField INTEGER, " +
                    "HandleAsWebsite INTEGER, " +
                    "ListInNotification INTEGER" +
                    ")");

            database.execSQL("CREATE TABLE IF NOT EXISTS PwEntryElementOrder (" +
                    "ID INTEGER PRIMARY KEY, " +
                    "EntryID INTEGER, " +
                    "OrderID INTEGER" +
                    ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_pwentryelementorder_on_entryid ON PwEntryElementOrder (EntryID)");
            //Categories Colors
            database.execSQL("CREATE TABLE IF NOT EXISTS CategoriesColors (" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "Category INTEGER UNIQUE, " +
                    "Color INTEGER" +
                    ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_categoriescolors_on_category ON CategoriesColors (Category)");

            //Save linked images (directly as bitmap)
            database.execSQL("CREATE TABLE IF NOT EXISTS Images (" +
                    "ID INTEGER PRIMARY KEY, " +
                    "EntryID INTEGER, " +
                    "Image BLOB, " +
                    "Thumbnail BLOB" +
                    ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_images_on_entryid ON Images (EntryID)");

            //Save password changes here
            database.execSQL("CREATE TABLE IF NOT EXISTS PasswordHistory (" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "EntryID INTEGER, " +
                    "ElementID INTEGER, " +
                    "ElementValueID INTEGER, " +
                    "Value TEXT, " +
                    "Timestamp DATETIME" +
                    ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_passwordhistory_on_entryid ON PasswordHistory (EntryID)");

            database.execSQL("CREATE TABLE IF NOT EXISTS Archive (" +
                    "ID INTEGER PRIMARY KEY, " +
                    "EntryID INTEGER" +
                    ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_archive_on_entryid ON Archive (EntryID)");

            database.execSQL("CREATE TABLE IF NOT EXISTS Favorites (" +
                    "ID INTEGER PRIMARY KEY, " +
                    "EntryID INTEGER" +
                    ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_favorites_on_entryid ON Favorites (EntryID)");

            //Save file attachments
            database.execSQL("CREATE TABLE IF NOT EXISTS Attachments (" +
                    "ID INTEGER PRIMARY KEY, " +
                    "EntryID INTEGER, " +
                    "Attachment BLOB, " +
                    "Mime TEXT, " +
                    "Filename TEXT" +
                    ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_attachments_on_entryid ON Attachments (EntryID)");
        }
    }

    /**
     * Does nothing when no connection is open.
     */
    public void disableMemorySecurity() {
        if (database != null)
            database.execSQL("PRAGMA cipher_memory_security = OFF;");
    }

    /**
     * Returns the shared static connection, so every helper instance gets the same object. It may
     * be null.
     */
    public synchronized SQLiteDatabase getDatabase() {
        return database;
    }

    public synchronized SQLiteDatabase getDb() {
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Not used; the database is opened and upgraded manually
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Not used; see upgradeDatabase()
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeSqlString(String value) {
        // For example, O'Brien becomes O''Brien. A null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns false when no connection is open. Returns true at once when the key size is already
     * 256. Otherwise, after remembering the version, it copies the file to PasswordSafe_old.db,
     * opens that copy with the old cipher and deletes the main file. sqlcipher_export then writes
     * all data into a new main file using aes-256-cbc, and 256 is recorded as the key size.
     */
    public final boolean migrateToEncrypted(String password, Context context) {
        if (database == null)
            return false;
        if (getCipherKeyBits() == 256)
            return true;
        int oldVersion = database.getVersion();
        close();
        // The connection was closed on the line above, so this copies a file that is no longer
        // being written to.
        ImageShareHelper.INSTANCE.copyDatabase(AppSettings.Accessors.getDatabaseFile(context), AppSettings.Accessors.getDatabaseDir(context) + "PasswordSafe_old.db");

        // Opens the copy with the current key size, so postKey applies the old cipher. When this
        // succeeds, the call inside the try sees an open connection and returns at once.
        getInstanceWithKeyAndName(context, password, "PasswordSafe_old.db");
        try {
            File dbfile = new File(AppSettings.Accessors.getDatabaseFile(context));
            if (dbfile.exists() && dbfile.isFile())
                dbfile.delete();
            getInstanceWithKeyAndName(context, password, "PasswordSafe_old.db");
            // The path and password are escaped because they are put inside SQL string literals.
            // ATTACH creates a new encrypted file at the main path, which was just deleted.
            database.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", escapeSqlString(AppSettings.Accessors.getDatabaseFile(context)), escapeSqlString(password)));
            database.rawExecSQL("PRAGMA encrypted.cipher = 'aes-256-cbc'");
            database.rawExecSQL("select sqlcipher_export('encrypted')");
            database.rawExecSQL("DETACH DATABASE encrypted");
            close();
            // The key size must be 256 before the reopen below, because postKey reads it to choose
            // aes-256-cbc for the exported file.
            AbsLoginActivity.Companion.setKeySize(256);
            App.getInstance().setKeySize(256);
            // Reopens the main file with getDatabaseKey rather than the password argument.
            // upgradeDatabase passes getDatabaseKey, so the two match on that path.
            getInstance(context);
            // The version is written back explicitly from the value recorded before the export.
            database.setVersion(oldVersion);
            dbfile = new File(AppSettings.Accessors.getDatabaseDir(context) + "PasswordSafe_old.db");
            if (dbfile.exists() && dbfile.isFile())
                dbfile.delete();
        } catch (Exception exc) {
            // The saved copy is restored to PasswordSafe.db and reopened. Errors from this
            // recovery are only logged, and the method still returns false.
            try {
                ImageShareHelper.INSTANCE.copyDatabase(AppSettings.Accessors.getDatabaseDir(context) + "PasswordSafe_old.db", AppSettings.Accessors.getDatabaseDir(context) + "PasswordSafe.db");
                getInstance(context);
            } catch (Exception exc2) {
                if (AppSettings.Accessors.isUnsupported()) {
                    DebugLog.log(context, Log.getStackTraceString(exc2));
                }
            }
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(exc));
            }
            return false;
        }
        return true;
    }

    /**
     * Renames built-in fields that still carry the English names Username, Password, Website or
     * Comments to the current locale's names. This happens only when the app's Localization string
     * is among languages. For example, step 30 to 31 with "iw" renames on a device set to "iw",
     * while any other device only gets version 31. Fields that are already renamed are not found
     * and are skipped.
     */
    public final void updateLocalizedElements(final Context context, final int newVersion, final String... languages) {
        if (database == null || context == null || languages == null)
            return;

        // The transaction begins before the language check. The early-return path therefore ends
        // the transaction itself, because the finally block below covers only the try.
        database.beginTransaction();
        if (!Arrays.asList(languages).contains(context.getResources().getString(R.string.Localization))) {
            //Current localization not affected, only the version is updated
            database.setVersion(newVersion);
            database.setTransactionSuccessful();
            database.endTransaction();
            return;
        }
        try {
            Catalog catalog = new Catalog();
            catalog.load(context, this);

            PasswordEntryElement element = catalog.findByName("Username");
            if (element != null) {
                element.setName(context.getResources().getString(R.string.PasswordEntry_Username_DB));
                element.save(this, context);
            }
            element = catalog.findByName("Password");
            if (element != null) {
                element.setName(context.getResources().getString(R.string.PasswordEntry_Password_DB));
                element.save(this, context);
            }
            element = catalog.findByName("Website");
            if (element != null) {
                element.setName(context.getResources().getString(R.string.PasswordEntry_Website_DB));
                element.save(this, context);
            }
            element = catalog.findByName("Comments");
            if (element != null) {
                element.setName(context.getResources().getString(R.string.PasswordEntry_Notices_DB));
                element.save(this, context);
            }
            // On an exception the transaction rolls back, so the version is not advanced here.
            database.setVersion(newVersion);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(e));
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * There is no break before case 58, so every step from the stored version up to 59 runs in
     * order. For example, starting at 36 runs the lt/el rename, then the Brazil step, then 38, the
     * encryption at 39, the history import, and on to 59. Each step writes its own version. If a
     * step fails, its version is not written, but the steps after it still run and set higher
     * versions. Versions with no matching case, such as 1 to 29 or anything above 59, do nothing.
     */
    public synchronized void upgradeDatabase(final Context context) {
        if (database == null)
            return;
        switch (database.getVersion()) {
            case 0: //New db
                // A fresh database first gets its built-in fields and version 30.
                createDefaultElements(context, 30);
            case 30:
                updateLocalizedElements(context, 31, "iw");
            case 31:
                updateLocalizedElements(context, 32, "uk");
            case 32:
                updateLocalizedElements(context, 33, "bn");
            case 33:
                updateLocalizedElements(context, 34, "in");
            case 34:
                updateLocalizedElements(context, 35, "sl");
            case 35:
                updateLocalizedElements(context, 36, "ko");
            case 36:
                updateLocalizedElements(context, 37, "lt", "el");

            case 37:
                database.beginTransaction();
                // Only for the pt-rbr localization: each built-in field is found by its English
                // name, or otherwise by its Portuguese name, and renamed to the current locale's
                // name. A failed Portuguese lookup is swallowed, and that field is skipped.
                if (context.getResources().getString(R.string.Localization).equals("pt-rbr")) {
                    //Update to Brazil
                    try {
                        Catalog catalog = new Catalog();
                        catalog.load(context, this);

                        PasswordEntryElement username = null;
                        PasswordEntryElement password = null;
                        PasswordEntryElement website = null;
                        PasswordEntryElement comment = null;

                        if (catalog.findByName("Username") != null) {
                            username = catalog.findByName("Username");
                        } else {
                            try {
                                if (catalog.findByName(LocalizedStrings.Companion.getString(context, R.string.PasswordEntry_Username_DB, "pt")) != null)
                                    username = catalog.findByName(LocalizedStrings.Companion.getString(context, R.string.PasswordEntry_Username_DB, "pt"));
                            } catch (Exception exc) {
                            }

                        }
                        if (username != null) {
                            username.setName(context.getResources().getString(R.string.PasswordEntry_Username_DB));
                            username.save(this, context);
                        }
                        if (catalog.findByName("Password") != null) {
                            password = catalog.findByName("Password");
                        } else {
                            try {
                                if (catalog.findByName(LocalizedStrings.Companion.getString(context, R.string.PasswordEntry_Password_DB, "pt")) != null)
                                    password = catalog.findByName(LocalizedStrings.Companion.getString(context, R.string.PasswordEntry_Password_DB, "pt"));
                            } catch (Exception exc) {
                            }
                        }
                        if (password != null) {
                            password.setName(context.getResources().getString(R.string.PasswordEntry_Password_DB));
                            password.save(this, context);
                        }
                        if (catalog.findByName("Website") != null) {
                            website = catalog.findByName("Website");
                        } else {
                            try {
                                if (catalog.findByName(LocalizedStrings.Companion.getString(context, R.string.PasswordEntry_Website_DB, "pt")) != null)
                                    website = catalog.findByName(LocalizedStrings.Companion.getString(context, R.string.PasswordEntry_Website_DB, "pt"));
                            } catch (Exception exc) {
                            }
                        }
                        if (website != null) {
                            website.setName(context.getResources().getString(R.string.PasswordEntry_Website_DB));
                            website.save(this, context);
                        }
                        if (catalog.findByName("Comments") != null) {
                            comment = catalog.findByName("Comments");
                        } else {
                            try {
                                if (catalog.findByName(LocalizedStrings.Companion.getString(context, R.string.PasswordEntry_Notices_DB, "pt")) != null)
                                    comment = catalog.findByName(LocalizedStrings.Companion.getString(context, R.string.PasswordEntry_Notices_DB, "pt"));
                            } catch (Exception exc) {
                            }
                        }
                        if (comment != null) {
                            comment.setName(context.getResources().getString(R.string.PasswordEntry_Notices_DB));
                            comment.save(this, context);
                        }
                        database.setVersion(38);
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        if (AppSettings.Accessors.isUnsupported()) {
                            DebugLog.log(context, Log.getStackTraceString(e));
                        }
                    } finally {
                        database.endTransaction();
                    }
                } else {
                    // Any other localization only moves to 38. The transaction is committed and
                    // ended here, because the try/finally above does not cover this branch.
                    database.setVersion(38);
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
            case 38:
                database.beginTransaction();
                database.setVersion(39);
                database.setTransactionSuccessful();
                database.endTransaction();
            case 39:
                //Update to encrypted database
                if (migrateToEncrypted(getDatabaseKey(), context)) {
                    database.setVersion(40);
                }
            case 40:
                //Import password values into the history
                database.beginTransaction();
                try {
                    Catalog catalog = new Catalog();
                    catalog.load(context, this);

                    PasswordEntryList passwordEntryList = new PasswordEntryList();
                    passwordEntryList.loadEntries(context, this);

                    for (PasswordEntry entry : passwordEntryList.getEntries()) {
                        // Entries with an ID of -1 or lower are skipped. Only values that are not
                        // blank, not hidden, and belong to a field marked as a password field are
                        // recorded.
                        if (entry.getEntryId() > -1) {
                            for (Account account : entry.getElements().getElements()) {
                                if (account.getValue().trim().length() > 0 && !account.isHidden()) {
                                    PasswordEntryElement element = catalog.findById(account.getElementId());
                                    if (element != null && element.isHandleAsPasswordField()) {
                                        PasswordHistoryEntry passwordHistoryEntry = new PasswordHistoryEntry();
                                        passwordHistoryEntry.setEntryId(account.getEntryId());
                                        passwordHistoryEntry.setElementId(account.getElementId());
                                        passwordHistoryEntry.setValue(account.getValue());
                                        passwordHistoryEntry.setElementValueId(account.getId());

                                        // Comparing against the latest stored value means a run
                                        // over unchanged data adds no duplicate rows.
                                        if (!passwordHistoryEntry.isLatestValue(this)) {
                                            //Only add when the last entry isn't the same as the current one
                                            passwordHistoryEntry.save(this, context);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    database.setVersion(41);
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    if (AppSettings.Accessors.isUnsupported()) {
                        DebugLog.log(context, Log.getStackTraceString(e));
                    }
                } finally {
                    database.endTransaction();
                }
            // This step only moves the version to 42 and does not change any data.
            case 41:
                database.beginTransaction();
                try {
                    database.setVersion(42);
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    if (AppSettings.Accessors.isUnsupported()) {
                        DebugLog.log(context, Log.getStackTraceString(e));
                    }
                } finally {
                    database.endTransaction();
                }
            case 42:
                database.beginTransaction();
                database.setVersion(43);
                database.setTransactionSuccessful();
                database.endTransaction();
            case 43:
                updateLocalizedElements(context, 44, "nb");
            case 44:
                updateLocalizedElements(context, 45, "da", "fi");
            case 45:
                updateLocalizedElements(context, 46, "fa");
            case 46:
                updateLocalizedElements(context, 47, "hr");
            case 47:
                updateLocalizedElements(context, 48, "in");
            // Version 48 runs the same Japanese step as version 49, so both end at 50.
            case 48:
            case 49:
                //Setup Japanese
                updateLocalizedElements(context, 50, "ja");
            case 50:
            case 51:
                //Setup Malay & Thai
                updateLocalizedElements(context, 52, "ms", "th");
            case 52:
                //Setup Bulgarian
                updateLocalizedElements(context, 53, "bg");
            case 53:
            case 54:
                //Setup Hindi
                updateLocalizedElements(context, 55, "hi");
            case 55:
                //Setup Belarusian
                updateLocalizedElements(context, 56, "be");
            case 56:
                //Setup Vietnamese & Chinese
                updateLocalizedElements(context, 57, "vi", "zh-tw");
            case 57:
                //Setup Catalan & Ukrainian
                updateLocalizedElements(context, 58, "ca", "uk");
            // The last step reaches 59, the same number given to the superclass constructor. The
            // break ends the fall-through.
            case 58:
                database.beginTransaction();
                database.setVersion(59);
                database.setTransactionSuccessful();
                database.endTransaction();
                break;
        }
    }

    /**
     * Memory security is turned off for the VACUUM and turned on afterwards, so it ends ON even if
     * it was OFF before. With no open connection all three steps do nothing.
     */
    public void vacuumDatabase() {
        disableMemorySecurity();
        if (database != null) {
            database.execSQL("VACUUM");
        }
        enableMemorySecurity();
    }
}
