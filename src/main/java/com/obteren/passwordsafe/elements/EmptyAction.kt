/*
 * Action whose run does nothing, passed where RxJava expects a completion callback.
 */
package com.obteren.passwordsafe.elements

import io.reactivex.functions.Action

object EmptyAction : Action {
    override fun run() {
        // Nothing
    }
}
