/*
 * Closes a nullable Closeable; when an earlier throwable is given, a failure from close is added
 * to it as suppressed instead of being thrown.
 */
package unnamed

import java.io.Closeable

object CloseUtils {
    @JvmStatic
    fun closeAndSuppress(closeable: Closeable?, t: Throwable?) {
        if (closeable == null) return
        if (t == null) {
            closeable.close()
            return
        }
        try {
            closeable.close()
        } catch (tt: Throwable) {
            t.addSuppressed(tt)
        }
    }
}
