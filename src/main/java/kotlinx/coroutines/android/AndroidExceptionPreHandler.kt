package kotlinx.coroutines.android

import android.os.Build

import androidx.annotation.Keep

import java.lang.reflect.Method
import java.lang.reflect.Modifier

import kotlinx.coroutines.CoroutineExceptionHandler

import unnamed.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Android exception handler for pre-installed handler
 * that should be called by default.
 */
@Keep
internal class AndroidExceptionPreHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler, () -> Method? {

    /**
     * The class is its own initializer, so the reflective lookup runs once, on first use.
     */
    private val preHandler by lazy(this)

    fun handleException(context: CoroutineContext, exception: Throwable) {
        val currentThread = Thread.currentThread()
        // From API 28 the current thread's own handler is called directly. Below that, the static
        // pre-handler found by reflection is used.
        if (Build.VERSION.SDK_INT >= 28) {
            currentThread.uncaughtExceptionHandler.uncaughtException(currentThread, exception)
        } else {
            (preHandler?.invoke(null) as? Thread.UncaughtExceptionHandler)?.uncaughtException(currentThread, exception)
        }
    }

    /**
     * Returns null when the method is missing or is not public static.
     */
    override fun invoke(): Method? = try {
        Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
                .takeIf { Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers) }
    } catch (t: Throwable) {
        null
    }
}
