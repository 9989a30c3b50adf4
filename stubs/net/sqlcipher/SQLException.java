// Stand-in for SQLCipher's SQL error (net.sqlcipher.SQLException); see
// net.sqlcipher.database.SQLiteDatabase for why SQLCipher is stood in for.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
    public SQLException(String message) {
        super(message);
    }
}
