// Stand-in for SQLCipher's database (net.sqlcipher.database.SQLiteDatabase). SQLCipher's native
// libraries can't load on these machines, so this stand-in hands the storage on to
// android.database.sqlite (real SQLite under Robolectric) and keeps what the key means:
// - the key is checked by the database itself: a table (KEY_TABLE) holds a salted SHA-256 hash of
//   the key. Opening a new, empty database with a key writes it; each later open checks it. A
//   database opened with another key, or a keyed one opened without a key, or a plain one (data
//   but no key record) opened with a key, fails with SQLiteException, as SQLCipher fails. An empty
//   key means no encryption, as in SQLCipher. The data itself is not encrypted.
// - PRAGMA key = '...' checks (or, on an empty database, sets) the key; PRAGMA rekey = '...'
//   replaces it on a keyed database. Other cipher settings (PRAGMA cipher*, kdf_*, hmac_*) are
//   accepted and have no effect.
// - ATTACH DATABASE 'file' AS name KEY '...' attaches the file and checks or sets its key (without
//   KEY, the main database's key); SELECT sqlcipher_export('name') copies every table (schema and
//   rows) and index of the main database into the attached one.
// Only the members the app calls are here.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseErrorHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    /** Only ever passed as null by the app; cursors are plain Android cursors. */
    public interface CursorFactory {
    }

    private static final String KEY_TABLE = "sqlcipher_standin_key";
    private static final String NOT_A_DATABASE = "file is not a database";

    private static final Pattern PRAGMA = Pattern.compile(
            "^\\s*PRAGMA\\s+(?:(\\w+)\\.)?(\\w+)\\s*(?:=\\s*(.*?))?\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ATTACH = Pattern.compile(
            "^\\s*ATTACH\\s+(?:DATABASE\\s+)?'((?:[^']|'')*)'\\s+AS\\s+(\\w+)(?:\\s+KEY\\s+'((?:[^']|'')*)')?\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern EXPORT = Pattern.compile(
            "^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CREATE = Pattern.compile(
            "^(\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)",
            Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase db;
    private final boolean opening;
    private String key = "";

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, boolean opening) {
        this.db = db;
        this.opening = opening;
    }

    /** SQLCipher loads its native libraries here; the stand-in has none to load. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory,
                                                      SQLiteDatabaseHook hook, final DatabaseErrorHandler errorHandler) {
        android.database.sqlite.SQLiteDatabase db;
        try {
            db = android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), null,
                    android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY,
                    errorHandler == null ? null : corrupt -> errorHandler.onCorruption(new SQLiteDatabase(corrupt, true)));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
        SQLiteDatabase database = new SQLiteDatabase(db, false);
        try {
            if (hook != null)
                hook.preKey(database);
            database.checkKey("main", password == null ? "" : password);
            database.key = password == null ? "" : password;
            if (hook != null)
                hook.postKey(database);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return database;
    }

    public void rawExecSQL(String sql) {
        if (handleCipherStatement(sql))
            return;
        String head = sql.trim().toUpperCase(Locale.ROOT);
        if (head.startsWith("SELECT") || head.startsWith("PRAGMA")) {
            // Statements that give rows are stepped through and their rows dropped.
            android.database.Cursor cursor = db.rawQuery(sql, null);
            try {
                cursor.getCount();
            } finally {
                cursor.close();
            }
        } else {
            db.execSQL(sql);
        }
    }

    public void execSQL(String sql) {
        if (!handleCipherStatement(sql))
            db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new QueryCursor(db.rawQuery(sql, selectionArgs));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        return db.replace(table, nullColumnHack, initialValues);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        // The corruption handler runs while Android is still opening the file; Android opens it
        // once more after the handler (and closes it if that fails), so a close from the handler
        // is left to Android.
        if (!opening)
            db.close();
    }

    /** Runs the statements that SQLCipher itself answers; false for every other statement. */
    private boolean handleCipherStatement(String sql) {
        Matcher pragma = PRAGMA.matcher(sql);
        if (pragma.matches()) {
            String schema = pragma.group(1) == null ? "main" : pragma.group(1);
            String name = pragma.group(2).toLowerCase(Locale.ROOT);
            String value = unquote(pragma.group(3));
            if (name.equals("key")) {
                checkKey(schema, value);
                if (schema.equalsIgnoreCase("main"))
                    key = value;
                return true;
            }
            if (name.equals("rekey")) {
                rekey(schema, value);
                return true;
            }
            return name.startsWith("cipher") || name.startsWith("kdf_") || name.startsWith("hmac_");
        }
        Matcher attach = ATTACH.matcher(sql);
        if (attach.matches()) {
            String schema = attach.group(2);
            db.execSQL("ATTACH DATABASE ? AS " + schema, new Object[]{attach.group(1).replace("''", "'")});
            try {
                checkKey(schema, attach.group(3) == null ? key : attach.group(3).replace("''", "'"));
            } catch (RuntimeException e) {
                db.execSQL("DETACH DATABASE " + schema);
                throw e;
            }
            return true;
        }
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            export(export.group(1));
            return true;
        }
        return false;
    }

    private static String unquote(String value) {
        if (value == null)
            return "";
        value = value.trim();
        if (value.length() >= 2 && (value.startsWith("'") && value.endsWith("'")
                || value.startsWith("\"") && value.endsWith("\""))) {
            char quote = value.charAt(0);
            return value.substring(1, value.length() - 1).replace("" + quote + quote, "" + quote);
        }
        return value;
    }

    private boolean hasTable(String schema, String table) {
        android.database.Cursor cursor = db.rawQuery(
                "SELECT count(*) FROM " + schema + ".sqlite_master WHERE type='table' AND name=?", new String[]{table});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private boolean isEmpty(String schema) {
        // Android's own locale table (android_metadata) is not data.
        android.database.Cursor cursor = db.rawQuery(
                "SELECT count(*) FROM " + schema + ".sqlite_master WHERE name != 'android_metadata'", null);
        try {
            return !cursor.moveToFirst() || cursor.getInt(0) == 0;
        } finally {
            cursor.close();
        }
    }

    /** Checks the key of a database; on an empty database a non-empty key is recorded. */
    private void checkKey(String schema, String newKey) {
        if (hasTable(schema, KEY_TABLE)) {
            android.database.Cursor cursor = db.rawQuery("SELECT salt, hash FROM " + schema + "." + KEY_TABLE, null);
            try {
                if (newKey.isEmpty() || !cursor.moveToFirst()
                        || !hash(cursor.getString(0), newKey).equals(cursor.getString(1)))
                    throw new SQLiteException(NOT_A_DATABASE);
            } finally {
                cursor.close();
            }
        } else if (!newKey.isEmpty()) {
            if (!isEmpty(schema))
                throw new SQLiteException(NOT_A_DATABASE);
            writeKey(schema, newKey);
        }
    }

    private void rekey(String schema, String newKey) {
        if (!hasTable(schema, KEY_TABLE))
            throw new SQLiteException("database is not encrypted");
        db.execSQL("DROP TABLE " + schema + "." + KEY_TABLE);
        if (!newKey.isEmpty())
            writeKey(schema, newKey);
        if (schema.equalsIgnoreCase("main"))
            key = newKey;
    }

    private void writeKey(String schema, String newKey) {
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = hex(saltBytes);
        db.execSQL("CREATE TABLE " + schema + "." + KEY_TABLE + " (salt TEXT, hash TEXT)");
        db.execSQL("INSERT INTO " + schema + "." + KEY_TABLE + " (salt, hash) VALUES (?, ?)",
                new Object[]{salt, hash(salt, newKey)});
    }

    private static String hash(String salt, String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return hex(digest.digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b));
        return text.toString();
    }

    private static String quoteName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** Copies the main database's tables (schema and rows), indexes, views and triggers. */
    private void export(String target) {
        List<String> tables = new ArrayList<>();
        List<String> tableSql = new ArrayList<>();
        List<String> otherSql = new ArrayList<>();
        android.database.Cursor cursor = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' AND name != ?", new String[]{KEY_TABLE});
        try {
            while (cursor.moveToNext()) {
                if (cursor.getString(0).equals("table")) {
                    tables.add(cursor.getString(1));
                    tableSql.add(cursor.getString(2));
                } else {
                    otherSql.add(cursor.getString(2));
                }
            }
        } finally {
            cursor.close();
        }
        for (int i = 0; i < tables.size(); i++) {
            db.execSQL(CREATE.matcher(tableSql.get(i)).replaceFirst("$1" + target + "."));
            db.execSQL("INSERT INTO " + target + "." + quoteName(tables.get(i))
                    + " SELECT * FROM main." + quoteName(tables.get(i)));
        }
        if (hasTable("main", "sqlite_sequence") && hasTable(target, "sqlite_sequence")) {
            db.execSQL("DELETE FROM " + target + ".sqlite_sequence");
            db.execSQL("INSERT INTO " + target + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
        }
        for (String sql : otherSql)
            db.execSQL(CREATE.matcher(sql).replaceFirst("$1" + target + "."));
    }

    private static final class QueryCursor extends CursorWrapper implements Cursor {
        QueryCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
