/*
 * Callbacks for a changed password, a correctly entered password, and a failed change.
 */
package unnamed

interface PasswordChangeListener {
    fun onPasswordChanged()

    fun onCorrectPasswordEntered()

    fun onPasswordChangeError()
}
