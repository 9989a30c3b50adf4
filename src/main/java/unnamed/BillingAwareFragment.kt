package unnamed

/**
 * A fragment that refreshes itself when the billing state of its activity changes.
 */
interface BillingAwareFragment {
    fun onBillingChanged()
}
