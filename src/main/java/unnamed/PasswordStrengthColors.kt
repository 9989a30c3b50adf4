/*
 * Maps a password-strength score to a colour resource, and judges whether a packed colour is dark.
 */
package unnamed

import androidx.core.content.ContextCompat
import android.content.Context
import android.graphics.Color

import com.obteren.passwordsafe.huawei.R

public class PasswordStrengthColors {

    public companion object {

        public fun getScoreColor(
            context: Context,
            score: Int
        ): Int {
            // Scores 1 to 4 give orange, yellow, light green and green. A score of 0, or any other
            // value, falls through to red.
            return when (score) {
                3 -> ContextCompat.getColor(context, R.color.score_light_green)
                1 -> ContextCompat.getColor(context, R.color.score_orange)
                2 -> ContextCompat.getColor(context, R.color.score_yellow)
                4 -> ContextCompat.getColor(context, R.color.score_green)
                else -> ContextCompat.getColor(context, R.color.score_red)
            }
        }

        public fun isDarkColor(
            color: Int
        ): Boolean {
            val blue = Color.blue(color)
            val red = Color.red(color)
            val green = Color.green(color)

            val redPart = red * 0.299
            val greenPart = green * 0.587
            val bluePart = blue * 0.114

            // The weighted channels are joined as a Euclidean length and alpha is ignored. White
            // gives about 170.5, so it is not dark; pure red gives about 76, so it is dark.
            return Math.sqrt(redPart * redPart + greenPart * greenPart + bluePart * bluePart) < 128.0
        }
    }
}
