/*
 * Small JVM helpers: a coroutine IO dispatcher, conversion from Kotlin to java.time durations,
 * buffering that avoids wrapping an already buffered stream, and classpath resource loading
 * relative to the receiver's class, either nullable or throwing when the resource is missing.
 */
package ixlavik.utils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.time.Duration
import java.util.MissingResourceException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

val IO_DISPATCHER: CoroutineDispatcher
    get() = Dispatchers.IO

/**
 * Splits into whole seconds plus nanosecond remainder, so 1.5 seconds becomes ofSeconds(1,
 * 500000000).
 */
fun kotlin.time.Duration.asJavaDuration(): Duration {
    return toComponents { seconds, nanoseconds -> Duration.ofSeconds(seconds, nanoseconds.toLong()) }
}

fun <T> Comparator<T>.asKotlin(): Comparator<T> = this

fun Exception.asJava(): Exception = this

/**
 * Returns the receiver unchanged when it is already buffered, avoiding a second buffering layer.
 */
fun InputStream.bufferedStream(): BufferedInputStream {
    return if (this is BufferedInputStream) this else buffered()
}

fun OutputStream.bufferedStream(): BufferedOutputStream {
    return if (this is BufferedOutputStream) this else buffered()
}

fun InputStream.readToEnd() = readBytes()

inline fun <T : AutoCloseable?, R> T.useAndClose(block: (T) -> R): R {
    return use(block)
}

fun Any.getResourceAsStream(path: String): InputStream? {
    return javaClass.getResourceAsStream(path)
}

inline fun Any.getResourceAsStream(
    path: String,
    resourceNotFoundErrorMessage: () -> String = { "Resource not found: $path" },
): InputStream {
    // The one-argument overload is chosen because it needs no defaults; the message lambda runs
    // only when the resource is absent.
    return getResourceAsStream(path)
        ?: throw MissingResourceException(resourceNotFoundErrorMessage(), javaClass.name, path)
}
