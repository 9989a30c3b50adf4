/*
 * Single-method contract that maps any nullable value to another nullable value.
 */
package unnamed

interface Transformer {

    fun transform(input: Any?): Any?
}
