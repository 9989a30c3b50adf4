package unnamed

public open class n40 : m40() {
    companion object {
        @JvmStatic
        public inline fun <T> MutableCollection<in T>.m(elements: Iterable<T>): Boolean {
            var bRet: Boolean = false

            // A Collection is added in one call.
            if (elements is Collection<*>) {
                bRet = this.addAll(elements as Collection<T>)
            } else {
                // Otherwise add each element and note whether any was added.
                for (el in elements) {
                    var bCurrRet : Boolean = this.add(el)
                    // Once true, it stays true, but every element is still added.
                    bRet = bRet || bCurrRet
                }
            }

            return bRet;
        }

        //----------------------------------------------------------------------------------------------
        /**
         * Add all Elements in the passed Array<T>
         */
        @JvmStatic
        public inline fun <T> MutableCollection<in T>.n(elements: Array<out T>): Boolean {
            return this.addAll(elements.asList())
        }
    }
}
