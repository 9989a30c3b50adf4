/*
 * Turns stored settings into display text for the settings screens and formats password and URL
 * strings. Most label getters map a stored value to an index into a string-array resource. They do
 * this directly, by matching against a parallel values array, or by a fixed two-way choice. Every
 * label getter returns an empty string for a null context. Most also return one when lookup or
 * parsing throws, so a bad stored value gives a blank label rather than a crash.
 */
package unnamed

import unnamed.AppSettings.Accessors
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import com.obteren.passwordsafe.huawei.R
import java.util.Locale

class PasswordFormatter {
    companion object {
        fun getMasqueradedPassword(ctx: Context, password: String?): String {
            // When the masquerade setting is "1", a fixed twelve-digit string is returned whatever
            // the input. Otherwise the password is returned, or an empty string for null.
            return if (Accessors.getPasswordMasquerade(ctx) == "1") "123456789012" else password ?: ""
        }

        fun getThemeAppearanceName(context: Context?): String {
            if (context == null) {
                return ""
            }

            try {
                val prefs = Accessors.getPreferences(context)
                val values = ThemeAppearanceType.values();
                var index = 0;
                var selectedIndex = 0

                // The index of the enum constant whose value matches the stored key is used, with
                // "auto" as the default key. If none matches, index 0 is kept; if several matched,
                // the last would win.
                for (v in values) {
                    if (v.value == (prefs.getString("theme_appearance_type", "auto") ?: "auto")) {
                        selectedIndex = index
                    }
                    index++;
                }
                val names = context.resources.getStringArray(R.array.Settings_Spinner_Theme_Appearance_Type).toList()
                return names.getOrNull(selectedIndex) ?: ""
            } catch (ex: Exception) {
                ex.printStackTrace()
                return ""
            }
        }

        fun getMasqueradeTitle(context: Context?): String {
            if (context == null) {
                return ""
            }

            try {
                val values = context.resources.getStringArray(R.array.Settings_Masquerade_Titles).toList()
                // The stored value is parsed as an integer index. A non-numeric or out-of-range
                // value throws, and the method returns an empty string.
                return values[Accessors.getPasswordMasquerade(context).toInt()]
            } catch (ex: Exception) {
                return ""
            }
        }

        fun getDarkLightThemeName(context: Context?): String {
            if (context == null) {
                return ""
            }

            try {
                val value = (Accessors.getPreferences(context)
                    .getString("theme_darklight", "0") ?: "0").toInt()
                val values = context.resources.getStringArray(R.array.Settings_Spinner_DarkLight_Themes).toList()
                // getOrNull turns an index past the end of the array into an empty label. A
                // non-numeric stored value is caught below.
                return values.getOrNull(value) ?: ""
            } catch (ex: Exception) {
                ex.printStackTrace()
                return ""
            }
        }

        fun getSelfDestructionIntervalName(context: Context?): String {
            if (context == null) {
                return ""
            }

            try {
                val values = context.resources.getStringArray(R.array.Settings_Spinner_SelfDestructionInterval).toList()
                val valueInts = context.resources.getStringArray(R.array.Settings_Spinner_SelfDestructionInterval_Values).toList()
                // Counts the values before the first one equal to the stored interval, so with
                // values "0", "60", "300" and a stored 60 the index is 1. If nothing matches, the
                // count equals the list size. The lookup below then throws, and the catch returns
                // an empty string.
                val selectedIndex = valueInts.takeWhile { x: String ->
                    x != Accessors.getSelfDestructionInterval(context).toString()
                }.count()
                return values[selectedIndex]
            } catch (ex: Exception) {
                ex.printStackTrace()
                return ""
            }
        }

        fun getAutoLockIntervalName(context: Context?): String {
            if (context == null) {
                return ""
            }

            try {
                val values = context.resources.getStringArray(R.array.Settings_Spinner_AutoLockInterval).toList()
                val valueInts = context.resources.getStringArray(R.array.Settings_Spinner_AutoLockInterval_Values).toList()
                // Same lookup as for the self-destruction interval, here against the auto-lock
                // value array.
                val selectedIndex = valueInts.takeWhile { x: String ->
                    x != Accessors.getAutoLockInterval(context).toString()
                }.count()
                return values[selectedIndex]
            } catch (ex: Exception) {
                ex.printStackTrace()
                return ""
            }
        }

        fun getClearClipboardIntervalName(context: Context?): String {
            if (context == null) {
                return ""
            }

            try {
                val values = context.resources.getStringArray(R.array.Settings_Spinner_ClearClipboardInterval).toList()
                val valueInts = context.resources.getStringArray(R.array.Settings_Spinner_ClearClipboardInterval_Values).toList()
                // Same lookup again, against the clipboard-clearing value array.
                val selectedIndex = valueInts.takeWhile { x: String ->
                    x != Accessors.getClearClipboardInterval(context).toString()
                }.count()
                return values[selectedIndex]
            } catch (ex: Exception) {
                ex.printStackTrace()
                return ""
            }
        }

        /**
         * Colors each digit with its own one-character span, so for "ab12" the spans cover 2..3
         * and 3..4. With a null context no color is chosen, and the text comes back without
         * styling.
         */
        fun colorizeDigits(value: String?, context: Context?): SpannableString {
            val spannable = SpannableString(value ?: "")

            if (Accessors.getPasswordColorize(context)) {
                var color: Int? = null
                if (Accessors.isLightTheme(context) && context != null)
                    color = ContextCompat.getColor(context, R.color.password_numbers_light)
                else if (context != null)
                    color = ContextCompat.getColor(context, R.color.password_numbers_dark)

                if (color != null) {
                    value.orEmpty().forEachIndexed { index, char ->
                        if (char.isDigit()) {
                            spannable.setSpan(ForegroundColorSpan(color), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            }

            return spannable
        }

        fun getFontName(context: Context?): String {
            if (context == null) {
                return ""
            }

            try {
                val values = context.resources.getStringArray(R.array.Settings_Fonts_Names).toList()

                // Only two labels are used: index 0 for the password font and index 1 for any
                // other font.
                if (FontType.PASSWORD.value == Accessors.getPasswordFont(context).value) {
                    return values[0]
                }
                return values[1]
            } catch (ex: Exception) {
                return ""
            }
        }

        fun normalizeUrl(value: String): String {
            var newUrl = value

            // Prefix http:// unless the URL already starts with http:// or https://
            if (!(value.trim().length>7 && value.lowercase(Locale.getDefault()).substring(0,7)=="http://"))
                if (!(value.trim().length>8 && value.lowercase(Locale.getDefault()).substring(0,8)=="https://"))
                    newUrl = "http://" + value

            // Lowercase the scheme, keep the rest as is.
            newUrl = newUrl.substring(0,newUrl.indexOf("://")).lowercase(Locale.getDefault()) + newUrl.substring(newUrl.indexOf("://"))

            return newUrl;
        }
    }
}
