package unnamed

/**
 * Open, empty subclass of FallbackBase that adds no behaviour.
 */
open class FallbackDerived : FallbackBase()
{
}
