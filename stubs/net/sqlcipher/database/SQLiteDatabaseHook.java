// Stand-in for SQLCipher's open hook (net.sqlcipher.database.SQLiteDatabaseHook); see
// SQLiteDatabase. preKey runs before the key is applied, postKey after.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
