/*
 * Receives an enabled-state change and a separate completion signal.
 */
package unnamed

interface ResultCallback
{
    fun onEnabledChanged(value : Boolean)
    fun onDone()
}
