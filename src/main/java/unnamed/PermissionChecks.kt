/*
 * Static permission checks that each wrap a platform query and return a Boolean; the two checks
 * taking a nullable context return false for null.
 */
package unnamed

import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

class PermissionChecks {
    companion object {
        /**
         * TargetApi only silences lint, and checkSelfPermission exists from API 23, so callers
         * must not reach these on older releases.
         */
        @TargetApi(Build.VERSION_CODES.M)
        fun hasBiometricPermission(context: Context?): Boolean {
            if (context == null) {
                return false
            }

            // API 28 and later check USE_BIOMETRIC; earlier releases check USE_FINGERPRINT
            // instead.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) context.checkSelfPermission(android.Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED else context.checkSelfPermission(android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
        }

        @TargetApi(Build.VERSION_CODES.M)
        fun hasWriteStoragePermission(ctx: Context): Boolean {
            return (ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED
        }

        @TargetApi(Build.VERSION_CODES.M)
        fun hasOverlayPermission(context: Context?): Boolean {
            return if (context == null) {
                false
            } else Settings.canDrawOverlays(context)
        }
    }
}
