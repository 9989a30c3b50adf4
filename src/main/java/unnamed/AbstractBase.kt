/*
 * An abstract class with no members, so it can be subclassed but not instantiated.
 */
package unnamed

abstract class AbstractBase
