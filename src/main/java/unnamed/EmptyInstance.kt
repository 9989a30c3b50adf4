/*
 * Stateless singleton with no members and no behaviour.
 */
package unnamed

object EmptyInstance
