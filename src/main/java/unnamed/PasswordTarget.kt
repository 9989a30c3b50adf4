package unnamed

/**
 * Implemented by the fragment that hosts the password generator to take a generated password
 * into the entry element it was opened for.
 */
interface PasswordTarget {
    fun onPasswordGenerated(entryElementId: Int?, password: String)
}
