package com.obtevan.myandroidauto

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Threads for slow work (downloads) off the main thread. */
object Io {
    val executor: ExecutorService = Executors.newCachedThreadPool()
}

/** A posted step that calls [done] (kind 18: afterLayout's fallback). */
class AfterLayoutFallback(private val done: () -> Unit, view: Any?, kind: Int, flag: Boolean) : Runnable {
    override fun run() = done()
}
