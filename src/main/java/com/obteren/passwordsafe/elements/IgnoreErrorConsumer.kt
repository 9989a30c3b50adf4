package com.obteren.passwordsafe.elements

import unnamed.Consumer

/**
 * Used for stream errors: the failure ends the subscription with no report.
 */
object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // Nothing
    }
}
