/*
 * Error consumer that accepts every Throwable and does nothing with it.
 */
package com.obteren.passwordsafe.elements

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // Nothing
    }
}
