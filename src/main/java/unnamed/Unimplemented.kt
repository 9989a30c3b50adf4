/*
 * Both methods throw NullPointerException whenever they are called.
 */
package unnamed

class Unimplemented {
    fun fail() {
        throw NullPointerException()
    }

    fun abort() {
        throw NullPointerException()
    }
}
