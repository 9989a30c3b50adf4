// Stand-in for SQLCipher's open helper (net.sqlcipher.database.SQLiteOpenHelper); see
// SQLiteDatabase. The app's helper opens its database itself (SQLiteDatabase.openOrCreateDatabase)
// and never asks this base class for one, so the base holds no database and close has nothing of
// its own to close.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    }

    public synchronized void close() {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
