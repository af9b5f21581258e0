package com.obtevan.kalaamscar.screen

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Keeps a short log of warnings and errors, and records a crash for the next log sent to the phone. */
object CrashGuard {
    /** Adds a line to files/crashlog.txt. */
    @Synchronized
    fun append(context: Context, level: String, text: String) {
        try {
            val f = File(context.filesDir, "crashlog.txt")
            f.appendText("${stamp()} $level $text\n")
        } catch (e: Exception) {}
    }

    /** Writes the report to files/crash.txt and its short form into the "crash" preference. */
    fun record(context: Context, where: String, t: Throwable) {
        try {
            File(context.filesDir, "crash.txt").writeText(describe(context, where, t))
        } catch (e: Exception) {}
        context.getSharedPreferences("link", Context.MODE_PRIVATE).edit().putString("crash", "$where: $t").commit()
        append(context, "CRASH", "$where: $t")
    }

    /** The report: app, version, device, where and the stack. */
    fun describe(context: Context, where: String, t: Throwable): String {
        val stack = StringWriter().also { t.printStackTrace(PrintWriter(it)) }
        return "${context.packageName} 0.156 (156)\n" +
            "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
            "${stamp()} in $where\n\n$stack"
    }

    private fun stamp() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
}

/** Records an uncaught exception, then hands it to the handler that was there before. */
class CrashGuardHandler(
    private val context: Context,
    private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, e: Throwable) {
        try { CrashGuard.record(context, "thread ${thread.name}", e) } catch (_: Throwable) {}
        previous?.uncaughtException(thread, e)
    }
}
