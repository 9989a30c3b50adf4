/*
 * Callback that receives a single integer position through onPosition.
 */
package unnamed

interface PositionCallback {
    fun onPosition(position: Int)
}
