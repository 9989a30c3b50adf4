package unnamed

interface TypedIterable<out T> {
  /**
   * The operator modifier lets for-loops iterate any implementation directly. Because T is out,
   * TypedIterable<Sub> is usable as TypedIterable<Super>.
   */
  operator fun iterator(): Iterator<T>
}
