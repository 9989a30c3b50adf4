// Stand-in for SQLCipher's cursor type (net.sqlcipher.Cursor): SQLCipher's native libraries can't
// load on these machines, so the stand-in database hands storage on to android.database.sqlite
// and its query results are plain Android cursors under this type.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
