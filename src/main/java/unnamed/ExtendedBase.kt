/*
 * An open class that extends BaseStub and adds no members of its own.
 */
package unnamed

open class ExtendedBase : BaseStub()
