/*
 * Stores the last backup time under one preference key. A read returns -1 when none was saved, and
 * writes go through apply().
 */
package unnamed

import unnamed.AppSettings.Accessors
import android.content.Context

class BackupTimeStore {
    companion object {
        fun getLastBackupTime(context: Context): Long {
            return Accessors.getPreferences(context).getLong("last_backup_time", -1)
        }

        fun setLastBackupTime(context: Context, newTime: Long) {
            Accessors.getPreferences(context).edit().putLong("last_backup_time", newTime).apply()
        }
    }
}
