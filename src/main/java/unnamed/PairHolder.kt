package unnamed

class PairHolder {
    var callback: CallbackOwner.Callback? = null

    var dataHolder: DataHolder? = null

    /**
     * Always throws NullPointerException, since null!! never yields a value.
     */
    fun fail(): Unit = null!!
}
