// Stand-in for SQLCipher's corruption handler (net.sqlcipher.DatabaseErrorHandler); see
// net.sqlcipher.database.SQLiteDatabase. It is told when the database file turns out corrupt.
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
