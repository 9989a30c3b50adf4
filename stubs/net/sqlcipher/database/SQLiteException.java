// Stand-in for SQLCipher's SQLite error (net.sqlcipher.database.SQLiteException); see
// SQLiteDatabase. Opening a database with the wrong key throws it, as SQLCipher does.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
