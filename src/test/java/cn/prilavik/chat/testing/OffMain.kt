package cn.prilavik.chat.testing

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/**
 * Runs [block] off the main thread while the main looper keeps turning: the app's calls may post to the main
 * thread, so a runBlocking on it could wait forever.
 */
fun <T> offMain(block: suspend () -> T): Result<T> {
    val future = CompletableFuture.supplyAsync { runCatching { runBlocking { block() } } }
    while (!future.isDone) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    return future.get()
}
