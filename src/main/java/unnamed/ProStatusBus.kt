/*
 * Lazily created singleton bus that pushes true through a PublishSubject on each emitChange.
 * Subscribers receive only emissions made after they subscribe.
 */
package unnamed

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ProStatusBus {
    private val subject = PublishSubject.create<Boolean>()

    val changes: Observable<Boolean>
        get() = subject

    fun emitChange() {
        subject.onNext(true)
    }

    companion object {
        private var instance: ProStatusBus? = null

        fun getInstance(): ProStatusBus {
            return synchronized(this) {
                if (instance == null) {
                    instance = ProStatusBus()
                }
                instance!!
            }
        }

        /**
         * The next getInstance call creates a fresh bus; subscribers to the old bus miss all later
         * events.
         */
        fun clearInstance() {
            instance = null
        }
    }
}
