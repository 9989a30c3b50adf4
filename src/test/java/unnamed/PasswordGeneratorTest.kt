/*
 * Tests of PasswordGenerator. With a, b and c excluded, lowercase and digits leave 23 + 10 = 33
 * characters, enough for 20 distinct ones. When no character set is chosen, isValid is false and
 * generate gives an empty string. Digits alone without repeats give only 10 characters, too few
 * for length 11, so that also gives an empty string.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasswordGeneratorTest {

    @Test
    fun generatesFromTheChosenSetsWithoutRepeatsAndHonoursExclusions() {
        val generator = PasswordGenerator().apply {
            useLowercase = true
            useDigits = true
            useExcludeChars = true
            excludeChars = "abc"
            length = 20
            allowRepeats = false
        }
        val password = generator.generate()
        assertEquals(20, password.length)
        assertEquals(20, password.toSet().size)
        assertTrue(password.all { it in 'd'..'z' || it.isDigit() })
    }

    @Test
    fun nothingSelectedIsInvalidAndGivesNoPassword() {
        val generator = PasswordGenerator().apply { length = 8 }
        assertFalse(generator.isValid())
        assertEquals("", generator.generate())
        generator.apply { useDigits = true; allowRepeats = false; length = 11 }
        assertEquals("", generator.generate())
    }
}
