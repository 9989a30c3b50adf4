/*
 * Wraps the app's default SharedPreferences in static accessors, so that callers read and write
 * settings by method instead of by raw key and default. Each getter pairs one key with a default
 * value, and many accept a nullable Context and return a fixed fallback when it is null. Numeric
 * settings are stored as strings and parsed with toInt(), and every setter writes the same string
 * form back. For themes, migrateTheme() first moves the legacy "theme" value into
 * "theme_darklight". The four style getters then combine that colour index with isLightTheme() to
 * pick a resource style. Path helpers build backup and database folders under external storage,
 * check the stored backup folder against persisted URI permissions and create directories on
 * demand.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Environment
import android.view.inputmethod.EditorInfo
import androidx.preference.PreferenceManager
import com.obteren.passwordsafe.huawei.R
import java.io.File

/**
 * This class is used to obtain setting values in the entire app easily
 * It hides the internal SharedPreferences
 */
public class AppSettings {

    /**
     * Every accessor lives in this named companion, so callers reach it as AppSettings.name(...)
     * and no instance is ever needed.
     */
    companion object Accessors {

        /**
         * Always false
         *
         * @return false
         */
        fun isUnsupported(): Boolean {
            return false
        }

        /**
         * Goes through applicationContext, so the returned preferences are not tied to the
         * lifetime of the passed Activity; all other methods here read and write this one shared
         * store.
         */
        fun getPreferences(context: Context): SharedPreferences {
            return PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        }

        /**
         * Returns if the app has to be locked on next entering
         *
         * @param context Context for read of preferences
         * @return true if the app has to be locked on entering
         */
        fun getForceLogout(context: Context): Boolean {
            return getPreferences(context).getBoolean("ForceLogout", false)
        }

        /**
         * Sets if the app has to be locked on next entering
         *
         * @param context Context for write to preferences
         * @param bool true if the app has to be locked on entering
         */
        fun setForceLogout(context: Context?, bool: Boolean) {
            // A null context makes the call a silent no-op. apply() updates the in-memory map at
            // once and writes to disk in the background, so a getter called right after already
            // sees the new value.
            if(context!=null) getPreferences(context).edit().putBoolean("ForceLogout", bool).apply()
        }

        fun getPasswordColorize(context: Context?): Boolean {
            // Returning the key's own default keeps the null-context answer the same as a fresh
            // install.
            if (context == null) return true //Save default
            return getPreferences(context).getBoolean("passwordColorize", true)
        }

        fun getPasswordColorizePrint(context: Context?): Boolean {
            if (context == null) return true //Save default
            return getPreferences(context).getBoolean("passwordColorizePrint", true)
        }

        fun getSelfDestruction(context: Context): Boolean {
            return getPreferences(context).getBoolean(
                "selfdestruction",
                false
            )
        }

        fun getShowNotificationIcon(context: Context?): Boolean {
            if (context == null) return true //save default
            return getPreferences(context).getBoolean("shownotificationicon", true)
        }

        fun getAllowScreenshots(context: Context?): Boolean {
            // The system-feature check only seeds the first value; once "allowscreenshots" exists,
            // the stored choice wins whatever the device reports.
            var tabletMode = false
            if (context != null) {
                tabletMode =
                    context.packageManager?.hasSystemFeature("org.chromium.arc.device_management") == true
            }
            if (context != null) {
                val prefs = getPreferences(context)
                //Create prefs if needed using tablet mode
                if (!prefs.contains("allowscreenshots")) {
                    // Writing the seed back makes the first detected value permanent. Later reads
                    // and any settings screen bound to this key then see a concrete value instead
                    // of relying on the default argument.
                    prefs.edit().putBoolean("allowscreenshots", tabletMode).apply()
                }
                return prefs.getBoolean("allowscreenshots", tabletMode)
            }
            // With no context there is nothing to read or seed, so screenshots are reported as
            // allowed.
            return true //save default
        }

        fun getShowCopyButtons(context: Context?): Boolean {
            if (context == null) return true //save default
            return getPreferences(context).getBoolean("showcopybuttons", true)
        }

        fun getHidePassword(context: Context?): Boolean {
            if (context == null) return true //Save default
            return getPreferences(context).getBoolean("hidepassword", true)
        }

        fun getOnlyTitleInPwList(context: Context?): Boolean {
            if (context == null) return false //Save default
            return getPreferences(context).getBoolean("onlytitleinpwlist", false)
        }

        fun getShowCategories(context: Context?): Boolean {
            if (context == null) return true //Save default
            return getPreferences(context).getBoolean("showcategories", true)
        }

        fun getShowCategoryOverview(context: Context?): Boolean {
            if (context == null) return true //Save default
            // The overview depends on categories being shown. If "showcategories" is false, this
            // returns false even when "showcategoryoverview" is stored as true.
            return if (getShowCategories(context)) {
                getPreferences(context).getBoolean("showcategoryoverview", true)
            } else {
                false
            }
        }

        fun getShowListTitles(context: Context?): Boolean {
            if (context == null) return true //Save default
            return getPreferences(context).getBoolean("showlisttitles", true)
        }

        fun getSortAlgorithm(context: Context?): Int {
            if (context == null) return 0
            // Stored as a string and parsed; a missing key gives "0", and a stored non-numeric
            // string makes toInt() throw NumberFormatException.
            return (getPreferences(context).getString("sort_alg", "0") ?: "0").toInt()
        }

        fun setSortAlgorithm(context: Context?, value: Int) {
            // Writes value.toString() so the stored format matches what getSortAlgorithm parses.
            if (context != null) getPreferences(context).edit()
                .putString("sort_alg", value.toString()).apply()
        }

        fun getTheme(context: Context?): String? {
            if (context == null) return null
            return getPreferences(context).getString("theme", null)
        }

        // Converts the old "theme" setting into "theme_darklight" and removes it
        fun migrateTheme(context: Context?) {
            // getTheme returns null for a null context or an absent key, in which case no colour
            // is written and only the removal below runs.
            val theme = getTheme(context)
            if (theme != null) {
                // Legacy values pair up onto one new index, for example "7" falls in 6, 7 and
                // becomes 3, and "16" becomes 8. Values 0, 1 and anything above 17 go to 0. A
                // non-numeric legacy value makes toInt() throw before the key is removed.
                when (theme.toInt()) {
                    2, 3 -> setThemeDarkLight(context, 1)
                    4, 5 -> setThemeDarkLight(context, 2)
                    6, 7 -> setThemeDarkLight(context, 3)
                    8, 9 -> setThemeDarkLight(context, 4)
                    10, 11 -> setThemeDarkLight(context, 5)
                    12, 13 -> setThemeDarkLight(context, 6)
                    14, 15 -> setThemeDarkLight(context, 7)
                    16, 17 -> setThemeDarkLight(context, 8)
                    else -> setThemeDarkLight(context, 0)
                }
            }
            // Removing "theme" means a second call finds nothing and does no work, so calling this
            // on every start is harmless.
            if (context != null) getPreferences(context).edit().remove("theme").apply()
        }

        fun getAppearanceType(context: Context?): ThemeAppearanceType {
            if (context == null) return ThemeAppearanceType.AUTO
            val string = getPreferences(context).getString(
                "theme_appearance_type",
                ThemeAppearanceType.AUTO.prefValue()
            )
            // Only an exact match to LIGHT's or DARK's prefValue() selects them; a missing key, a
            // null context or any unknown string resolves to AUTO.
            return if (string == ThemeAppearanceType.LIGHT.prefValue()) ThemeAppearanceType.LIGHT else if (string == ThemeAppearanceType.DARK.prefValue()) ThemeAppearanceType.DARK else ThemeAppearanceType.AUTO
        }

        // true selects the light variant of a style
        fun isLightTheme(context: Context?): Boolean {
            // A null context reaches here as AUTO, then fails the context check below and ends as
            // false, the dark variant.
            if (getAppearanceType(context) == ThemeAppearanceType.LIGHT) {
                return true
            }
            // getAppearanceType is read a second time here instead of being kept in a local; both
            // reads come from the same preferences.
            if (getAppearanceType(context) == ThemeAppearanceType.AUTO && context != null) {
                val config = context.resources?.configuration
                // In AUTO mode only an explicit "night no" counts as light. UI_MODE_NIGHT_YES and
                // UI_MODE_NIGHT_UNDEFINED both fall through to false.
                if (config != null && config.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                    return true
                }
            }
            return false
        }

        fun getThemeDarkLight(context: Context?): String {
            if (context == null) return "0"
            // The colour index is kept as a string, for example "3"; the style getters parse it
            // with toInt().
            return getPreferences(context).getString("theme_darklight", "0") ?: "0"
        }

        fun setThemeDarkLight(context: Context?, v: Int) {
            // Called by migrateTheme with 0 to 8; the value is stored as its string form so
            // getThemeDarkLight can return it unchanged.
            if (context != null) getPreferences(context).edit().putString("theme_darklight", v.toString()).apply()
        }

        fun setOverlayX(context: Context, value: Int) {
            getPreferences(context).edit().putString("overlay_x", value.toString()).apply()
        }

        fun getOverlayX(context: Context): Int {
            return (getPreferences(context).getString("overlay_x", "-1") ?: "-1").toInt()
        }

        fun setOverlayY(context: Context, value: Int) {
            getPreferences(context).edit().putString("overlay_y", value.toString()).apply()
        }

        fun getOverlayY(context: Context): Int {
            return (getPreferences(context).getString("overlay_y", "-1") ?: "-1").toInt()
        }

        fun getThemeStyle(context: Context): Int {
            // Values 1 to 8 each pick a colour, and "0" or any other number falls to Teal.
            // isLightTheme() true picks the _light style. A non-numeric stored value makes toInt()
            // throw.
            when (getThemeDarkLight(context).toInt()) {
                1 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Green_light else R.style.Theme_Passwordsafe_Green_dark
                2 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_LightGreen_light else R.style.Theme_Passwordsafe_LightGreen_dark
                3 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Cyan_light else R.style.Theme_Passwordsafe_Cyan_dark
                4 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Indigo_light else R.style.Theme_Passwordsafe_Indigo_dark
                5 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Red_light else R.style.Theme_Passwordsafe_Red_dark
                6 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Orange_light else R.style.Theme_Passwordsafe_Orange_dark
                7 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_BlueGrey_light else R.style.Theme_Passwordsafe_BlueGrey_dark
                8 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Black_light else R.style.Theme_Passwordsafe_Black_dark
                else -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Teal_light else R.style.Theme_Passwordsafe_Teal_dark
            }
        }

        fun getDialogThemeStyle(context: Context): Int {
            // Same index-to-colour mapping as getThemeStyle, with 0 or out-of-range values giving
            // Teal, but it picks the dialog family of styles; keep the case lists of all four
            // style getters in step when adding a colour.
            when (getThemeDarkLight(context).toInt()) {
                1 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Dialog_Green_light else R.style.Theme_Passwordsafe_Dialog_Green_dark
                2 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Dialog_LightGreen_light else R.style.Theme_Passwordsafe_Dialog_LightGreen_dark
                3 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Dialog_Cyan_light else R.style.Theme_Passwordsafe_Dialog_Cyan_dark
                4 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Dialog_Indigo_light else R.style.Theme_Passwordsafe_Dialog_Indigo_dark
                5 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Dialog_Red_light else R.style.Theme_Passwordsafe_Dialog_Red_dark
                6 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Dialog_Orange_light else R.style.Theme_Passwordsafe_Dialog_Orange_dark
                7 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Dialog_BlueGrey_light else R.style.Theme_Passwordsafe_Dialog_BlueGrey_dark
                8 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Dialog_Black_light else R.style.Theme_Passwordsafe_Dialog_Black_dark
                else -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_Dialog_Teal_light else R.style.Theme_Passwordsafe_Dialog_Teal_dark
            }
        }

        fun getDialogFragmentThemeStyle(context: Context): Int {
            // Same mapping again, here for the DialogFragment family of styles; the light or dark
            // choice is re-evaluated through isLightTheme() on every call.
            when (getThemeDarkLight(context).toInt()) {
                1 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_DialogFragment_Green_light else R.style.Theme_Passwordsafe_DialogFragment_Green_dark
                2 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_DialogFragment_LightGreen_light else R.style.Theme_Passwordsafe_DialogFragment_LightGreen_dark
                3 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_DialogFragment_Cyan_light else R.style.Theme_Passwordsafe_DialogFragment_Cyan_dark
                4 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_DialogFragment_Indigo_light else R.style.Theme_Passwordsafe_DialogFragment_Indigo_dark
                5 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_DialogFragment_Red_light else R.style.Theme_Passwordsafe_DialogFragment_Red_dark
                6 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_DialogFragment_Orange_light else R.style.Theme_Passwordsafe_DialogFragment_Orange_dark
                7 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_DialogFragment_BlueGrey_light else R.style.Theme_Passwordsafe_DialogFragment_BlueGrey_dark
                8 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_DialogFragment_Black_light else R.style.Theme_Passwordsafe_DialogFragment_Black_dark
                else -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_DialogFragment_Teal_light else R.style.Theme_Passwordsafe_DialogFragment_Teal_dark
            }
        }

        fun getActionBarThemeStyle(context: Context): Int {
            // Same mapping for the ActionBar family; a stored value such as "5" gives Red, light
            // or dark depending on isLightTheme().
            when (getThemeDarkLight(context).toInt()) {
                1 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_ActionBar_Green_light else R.style.Theme_Passwordsafe_ActionBar_Green_dark
                2 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_ActionBar_LightGreen_light else R.style.Theme_Passwordsafe_ActionBar_LightGreen_dark
                3 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_ActionBar_Cyan_light else R.style.Theme_Passwordsafe_ActionBar_Cyan_dark
                4 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_ActionBar_Indigo_light else R.style.Theme_Passwordsafe_ActionBar_Indigo_dark
                5 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_ActionBar_Red_light else R.style.Theme_Passwordsafe_ActionBar_Red_dark
                6 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_ActionBar_Orange_light else R.style.Theme_Passwordsafe_ActionBar_Orange_dark
                7 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_ActionBar_BlueGrey_light else R.style.Theme_Passwordsafe_ActionBar_BlueGrey_dark
                8 -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_ActionBar_Black_light else R.style.Theme_Passwordsafe_ActionBar_Black_dark
                else -> return if (isLightTheme(context)) R.style.Theme_Passwordsafe_ActionBar_Teal_light else R.style.Theme_Passwordsafe_ActionBar_Teal_dark
            }
        }

        // AutoLock
        fun getAutoLock(context: Context): Boolean {
            return getPreferences(context).getBoolean("autolock", true)
        }

        fun getAutoLockInterval(context: Context): Int {
            // Default string "120000" is parsed to the Int 120000; a value stored by a settings
            // screen must stay a numeric string or toInt() throws.
            return (getPreferences(context).getString("autolockinterval", "120000") ?: "120000").toInt()
        }

        fun getAutoLockScreenOff(context: Context?): Boolean {
            if (context == null) return true //Save default
            return getPreferences(context).getBoolean("autolock_screenoff", true)
        }

        // SelfDestruction
        fun getSelfDestructionInterval(context: Context): Int {
            // Parsed from a string with default "10"; this method does no range check, so the
            // stored text is returned as parsed.
            return (getPreferences(context).getString("selfdestructioninterval", "10") ?: "10").toInt()
        }

        fun getSelfDestructionShowTriesLeft(context: Context): Boolean {
            return getPreferences(context).getBoolean("selfdestruction_showtriesleft", true)
        }

        // Passwords
        fun getPasswordFont(context: Context): FontType {
            // Only a stored value equal to NORMAL's prefValue() selects NORMAL; an absent key or
            // any other string yields PASSWORD.
            return if (getPreferences(context).getString("password_font", FontType.PASSWORD.prefValue()) == FontType.NORMAL.prefValue()) FontType.NORMAL
            else FontType.PASSWORD
        }

        fun getPasswordMasquerade(context: Context): String {
            val string = getPreferences(context).getString("password_masquerade", "0")
            // Normalises the setting to exactly "1" or "0"; any other stored string, or null, is
            // reported as "0".
            return if (string == "1") "1" else "0"
        }

        // Clipboard
        fun getClearClipboard(context: Context): Boolean {
            return getPreferences(context).getBoolean("clearclipboard", true)
        }

        fun getClearClipboardInterval(context: Context): Int {
            return (getPreferences(context).getString("clearclipboardinterval", "120000") ?: "120000").toInt()
        }

        // Auto backup
        fun getAskAutoBackupShown(context: Context): Boolean {
            return getPreferences(context).getBoolean("askautobackup_shown", false)
        }

        fun setAskAutoBackupShown(context: Context, value: Boolean) {
            getPreferences(context).edit().putBoolean("askautobackup_shown", value).apply()
        }

        fun getAutoBackupToSdCard(context: Context?): Boolean {
            if (context == null) return false
            return getPreferences(context).getBoolean("autobackuptosdcard", false)
        }

        fun getAutoBackupMaxBackupCount(context: Context?): Int {
            if (context == null) return 10
            return (getPreferences(context).getString("autobackuptosdcard_maximumbackupcount", "10") ?: "10").toInt()
        }

        fun getAutoBackupOnceADay(context: Context): Boolean {
            return getPreferences(context).getBoolean("autobackuptosdcard_onceaday", true)
        }

        fun getAllowAutoBackupFromApp(context: Context?): Boolean {
            if (context == null) return true
            return getPreferences(context).getBoolean("allow_autobackup_fromapp", true)
        }

        @SuppressLint("NewApi")
        fun getAutoBackupDestinationFolder(context: Context): String {
            val sharedPreferences = getPreferences(context)
            // Starting fallback is a fixed subfolder of the external storage root; the Q check
            // below can replace it with the app-specific external files folder.
            var defaultDest = Environment.getExternalStorageDirectory().absolutePath + "/PasswordSafe/"
            // The app-specific folder is used only when getExternalFilesDir returns non-null;
            // otherwise the storage-root path from the line above stays in place.
            if (DebugLog.isApiAtLeast(Build.VERSION_CODES.Q)) {
                val externalFilesDir = context.getExternalFilesDir(null)
                if (externalFilesDir != null) {
                    defaultDest = externalFilesDir.absolutePath + "/PasswordSafe/"
                }
            }
            // The stored folder is kept only while it matches the path of a persisted URI grant;
            // with no grants at all, the stored value is overwritten by the default below.
            if (context.contentResolver.persistedUriPermissions.size > 0) {
                // only the first persisted permission is compared
                val iterator = context.contentResolver.persistedUriPermissions.iterator()
                if (iterator.hasNext()) {
                    val uriPermission = iterator.next()
                    // The stored folder is compared with uri.path, not with the full URI string.
                    // When nothing is stored, defaultDest is the value compared.
                    if (uriPermission.uri.path == sharedPreferences.getString("autoBackupDestinationFolder", defaultDest)) {
                        return sharedPreferences.getString("autoBackupDestinationFolder", defaultDest) ?: defaultDest
                    }
                    // A mismatch resets the stored folder to defaultDest. Because apply() updates
                    // memory at once, the read on the next line already returns defaultDest.
                    setAutoBackupDestinationFolder(context, defaultDest)
                    return sharedPreferences.getString("autoBackupDestinationFolder", defaultDest) ?: defaultDest
                }
            }
            // Reached when no URI grants are persisted; the read after it returns defaultDest for
            // the same reason as above.
            setAutoBackupDestinationFolder(context, defaultDest)
            return sharedPreferences.getString("autoBackupDestinationFolder", defaultDest) ?: defaultDest
        }

        fun setAutoBackupDestinationFolder(context: Context?, value: String?) {
            // Null or empty values are ignored, so this can never clear the stored folder; the
            // previous value stays.
            if (context != null && !value.isNullOrEmpty()) {
                getPreferences(context).edit().putString("autoBackupDestinationFolder", value).apply()
            }
        }

        @SuppressLint("NewApi")
        fun getWritableAutoBackupDestinationFolder(context: Context): String {
            val folder = getAutoBackupDestinationFolder(context)
            // canWrite() is checked on a plain File built from the returned path, so a folder
            // reachable only through a URI grant can fail this test.
            if (File(folder).canWrite()) {
                return folder
            }
            // The fallback is computed but not stored, so the saved destination setting stays
            // unchanged when this path is taken.
            if (DebugLog.isApiAtLeast(Build.VERSION_CODES.Q)) {
                val externalFilesDir = context.getExternalFilesDir(null)
                if (externalFilesDir != null) {
                    return externalFilesDir.absolutePath + "/PasswordSafe/"
                }
            }
            // Last fallback, used below Q or when the app-specific folder is unavailable.
            return Environment.getExternalStorageDirectory().absolutePath + "/PasswordSafe/"
        }

        fun hasAutoBackupDestinationFolderPermission(context: Context?): Boolean {
            if (context == null) return false
            val sharedPreferences = getPreferences(context)
            // Unlike getAutoBackupDestinationFolder, the default here is always the storage-root
            // path with no Q branch, and it only matters when no folder is stored.
            val defaultDest = Environment.getExternalStorageDirectory().absolutePath + "/PasswordSafe/"
            if (context.contentResolver.persistedUriPermissions.size > 0) {
                // Every persisted grant is scanned here, whereas the getter compares only the
                // first; true as soon as any grant's path equals the stored folder.
                for (uriPermission in context.contentResolver.persistedUriPermissions) {
                    if (uriPermission.uri.path == sharedPreferences.getString("autoBackupDestinationFolder", defaultDest)) {
                        return true
                    }
                }
            }
            return false
        }

        // Export
        fun getCsvIncludeArchived(context: Context?): Boolean {
            if (context == null) return false
            return getPreferences(context).getBoolean("csv_includearchived", false)
        }

        fun getPdfIncludeArchived(context: Context?): Boolean {
            if (context == null) return false
            return getPreferences(context).getBoolean("pdf_includearchived", false)
        }

        fun getXlsIncludeArchived(context: Context?): Boolean {
            if (context == null) return false
            return getPreferences(context).getBoolean("xls_includearchived", false)
        }

        fun getCsvDelimiter(context: Context?): Char {
            if (context == null) return ';'
            // Maps stored names to characters, for example "tab" becomes '\t' and "space" becomes
            // ' '. A null context gives ';', while an unrecognised stored string gives ','.
            return when (getPreferences(context).getString("csvdelimiter", ";")) {
                ";" -> ';'
                "#" -> '#'
                "tab" -> '\t'
                "space" -> ' '
                else -> ','
            }
        }

        fun getCsvEncrypt(context: Context): Boolean {
            return getPreferences(context).getBoolean("csvencrypt", false)
        }

        fun getCsvEncryptKeySize(context: Context): Int {
            // Parsed from a string with default "256"; no check is made that the value is a valid
            // key size.
            return (getPreferences(context).getString("csvencrypt_keysize", "256") ?: "256").toInt()
        }

        // Biometrics
        fun getAllowImplicitBiometricRecognition(context: Context?): Boolean {
            if (context == null) return true
            return getPreferences(context).getBoolean("allowImplicitBiometricRecognition", true)
        }

        // Send Log
        fun getLogDestinationFolder(context: Context): String {
            val sharedPreferences = getPreferences(context)
            val defaultDest = Environment.getExternalStorageDirectory().absolutePath + "/PasswordSafe/Log/"
            // getString returns defaultDest when the key is absent, so the empty-string fallback
            // only applies when the call itself yields null.
            return sharedPreferences.getString("LogDestinationFolder", defaultDest) ?: ""
        }

        // Disable restore database
        fun getRestoreDatabaseAllowed(context: Context?): Boolean {
            if (context == null) return true
            // The stored flag means "hide", so it is inverted. With the default false, restore is
            // allowed; a null context also allows it.
            return !getPreferences(context).getBoolean("hiderestoredatabase", false)
        }

        // Payload
        fun getPayload(context: Context): String {
            // An absent key gives the empty string, never null, so callers can test with
            // isEmpty().
            return getPreferences(context).getString("payload", "") ?: ""
        }

        fun setPayload(context: Context?, value: String) {
            if (context != null) {
                getPreferences(context).edit().putString("payload", value).apply()
            }
        }

        // hash
        fun getHash(context: Context?): String {
            // Same contract as getPayload: an empty string for a null context or an absent key,
            // and setHash below ignores a null context.
            if (context == null) return ""
            return getPreferences(context).getString("hash", "") ?: ""
        }

        fun setHash(context: Context?, value: String) {
            if (context != null) {
                getPreferences(context).edit().putString("hash", value).apply()
            }
        }

        // Tablet
        fun getTabletMode(context: Context): Boolean {
            return getPreferences(context).getBoolean("settabletmode", false)
        }

        fun setTabletMode(context: Context, value: Boolean) {
            getPreferences(context).edit().putBoolean("settabletmode", value).apply()
        }

        // Split screen
        fun getSplitScreen(context: Context?): Boolean {
            if (context == null) return false
            return getPreferences(context).getBoolean("splitscreen", false)
        }

        fun setSplitScreen(context: Context, value: Boolean) {
            getPreferences(context).edit().putBoolean("splitscreen", value).apply()
        }

        // Security Level
        fun getSecurityLevel(context: Context): Int {
            // Stored as a string with default "10" and written back with toString() by
            // setSecurityLevel, so both sides keep the numeric-string format.
            return (getPreferences(context).getString("sec_lvl", "10") ?: "10").toInt()
        }

        fun setSecurityLevel(context: Context, value: Int) {
            getPreferences(context).edit().putString("sec_lvl", value.toString()).apply()
        }

        //Input settings
        fun getInputNumeric(context: Context): Boolean {
            return getPreferences(context).getBoolean("input_numeric", false)
        }

        fun setInputNumeric(context: Context, value: Boolean) {
            getPreferences(context).edit().putBoolean("input_numeric", value).apply()
        }

        //Password generation settings
        fun getPwGenAzLowercase(context: Context?): Boolean {
            // The PWGen getters all follow this pattern: read with a default when a context
            // exists, otherwise return that same default. The defaults differ, with lowercase,
            // uppercase, numbers and duplicates true, and the rest false or empty.
            if (context != null) return getPreferences(context).getBoolean("PWGenAZLowercase", true)
            return true
        }

        fun setPwGenAzLowercase(context: Context?, value: Boolean) {
            if (context != null) getPreferences(context).edit()
                .putBoolean("PWGenAZLowercase", value).apply()
        }

        fun getPwGenAzUppercase(context: Context?): Boolean {
            if (context != null) return getPreferences(context).getBoolean("PWGenAZUppercase", true)
            return true
        }

        fun setPwGenAzUppercase(context: Context?, value: Boolean) {
            if (context != null) getPreferences(context).edit()
                .putBoolean("PWGenAZUppercase", value).apply()
        }

        fun getPwGenNumbers(context: Context?): Boolean {
            if (context != null) return getPreferences(context).getBoolean("PWGenNumbers", true)
            return true
        }

        fun setPwGenNumbers(context: Context?, value: Boolean) {
            if (context != null) getPreferences(context).edit().putBoolean("PWGenNumbers", value).apply()
        }

        fun getPwGenSymbols(context: Context?): Boolean {
            if (context != null) return getPreferences(context).getBoolean("PWGenSymbols", false)
            return false
        }

        fun setPwGenSymbols(context: Context?, value: Boolean) {
            if (context != null) getPreferences(context).edit().putBoolean("PWGenSymbols", value).apply()
        }

        fun getPwGenCustomChars(context: Context?): Boolean {
            if (context != null) return getPreferences(context).getBoolean("PWGenCustomChars", false)
            return false
        }

        fun setPwGenCustomChars(context: Context?, value: Boolean) {
            if (context != null) getPreferences(context).edit()
                .putBoolean("PWGenCustomChars", value).apply()
        }

        fun getPwGenCustomCharsSet(context: Context?): String {
            if (context != null) return getPreferences(context).getString("PWGenCustomCharsSet", "") ?: ""
            return ""
        }

        fun setPwGenCustomCharsSet(context: Context?, value: String) {
            if (context != null) getPreferences(context).edit()
                .putString("PWGenCustomCharsSet", value).apply()
        }

        fun getPwGenExcludeChars(context: Context?): Boolean {
            if (context != null) return getPreferences(context).getBoolean("PWGenExcludeChars", false)
            return false
        }

        fun setPwGenExcludeChars(context: Context?, value: Boolean) {
            if (context != null) getPreferences(context).edit().putBoolean("PWGenExcludeChars", value).apply()
        }

        fun getPwGenExcludeCharsSet(context: Context?): String {
            if (context != null) return getPreferences(context).getString("PWGenExcludeCharsSet", "") ?: ""
            return ""
        }

        fun setPwGenExcludeCharsSet(context: Context?, value: String) {
            if (context != null) getPreferences(context).edit()
                .putString("PWGenExcludeCharsSet", value).apply()
        }

        fun getPwGenExcludeSimilarChars(context: Context?): Boolean {
            if (context != null) return getPreferences(context).getBoolean("PWGenExcludeSimilarChars", false)
            return false
        }

        fun setPwGenExcludeSimilarChars(context: Context?, value: Boolean) {
            if (context != null) getPreferences(context).edit()
                .putBoolean("PWGenExcludeSimilarChars", value).apply()
        }

        fun getPwGenAllowDuplicates(context: Context?): Boolean {
            if (context != null) return getPreferences(context).getBoolean("PWGenAllowDuplicates", true)
            return true
        }

        fun setPwGenAllowDuplicates(context: Context?, value: Boolean) {
            if (context != null) getPreferences(context).edit()
                .putBoolean("PWGenAllowDuplicates", value).apply()
        }

        fun getPwGenLength(context: Context?): Int {
            // Length is parsed from a string, default "10". The null-context branch returns the
            // same 10, and setPwGenLength stores value.toString().
            if (context != null) return (getPreferences(context).getString("PWGenLength", "10") ?: "10").toInt()
            return 10
        }

        fun setPwGenLength(context: Context?, value: Int) {
            if (context != null) getPreferences(context).edit().putString("PWGenLength", value.toString())
                .apply()
        }

        fun getIncognitoKeyboardFlag(context: Context?): Int {
            // Yields EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING when "keyboard_incognito" is
            // true, which is the default, otherwise 0. Being a bit flag, it can be OR-ed into an
            // input field's imeOptions. A null context yields 0.
            return if (context == null) 0 else if (getPreferences(context).getBoolean("keyboard_incognito", true)) EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING else 0
        }

        fun getDatabaseDir(context: Context): String {
            // Built from applicationInfo.dataDir with a trailing slash, so getDatabaseFile can
            // append the file name directly.
            return context.applicationInfo.dataDir + "/databases/"
        }

        fun getDatabaseFile(context: Context): String {
            return getDatabaseDir(context) + "PasswordSafe.db"
        }

        fun getExternalDatabaseDir(context: Context): String {
            // The !! turns a null from getExternalFilesDir into a NullPointerException, and the
            // catch uses that to pick a path assembled by hand under the storage root.
            val path = try {
                context.getExternalFilesDir(null)!!.absolutePath + "/database"
            } catch (ex: NullPointerException) {
                Environment.getExternalStorageDirectory().absolutePath + "/Android/data/" + context.packageName + "/files/database"
            }

            val file = File(path)

            // The result of mkdirs() is ignored, so the path is returned even when the folder
            // could not be created.
            if (!file.exists() || !file.isDirectory) {
                @Suppress("ResultOfMethodCallIgnored")
                file.mkdirs()
            }

            return path
        }

        fun getExternalFilesDir(context: Context): String {
            var file: File? = null

            // getExternalFilesDir is called twice here: once for the returned path and once for
            // the File whose folder is created below.
            val path = try {
                val absolutePath = context.getExternalFilesDir(null)!!.absolutePath
                file = context.getExternalFilesDir(null)
                absolutePath
            } catch (ex: NullPointerException) {
                val fallbackPath = Environment.getExternalStorageDirectory().absolutePath +
                        "/Android/data/" + context.packageName + "/files"
                file = File(fallbackPath)
                fallbackPath
            }

            // The null check covers the second getExternalFilesDir call returning null; in that
            // case no folder is created, but the path is still returned.
            if (file != null && (!file.exists() || !file.isDirectory)) {
                @Suppress("ResultOfMethodCallIgnored")
                file.mkdirs()
            }

            return path
        }
    }
}
