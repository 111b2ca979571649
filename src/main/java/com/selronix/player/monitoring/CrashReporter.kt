package com.selronix.player.monitoring

import android.content.Context
import android.os.Build
import android.util.Log
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.ReportErrorRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Captures uncaught exceptions, saves them locally as files,
 * and sends them to the backend when the reporter is installed.
 */
object CrashReporter {
    private const val TAG = "CrashReporter"
    /**
     * Sets how many files one startup pass tries to send, and also how many files are kept once
     * the pass has finished.
     */
    private const val MAX_STORED_CRASHES = 20
    private const val CRASH_DIR = "crash_reports"

    /**
     * Uploads run on the IO dispatcher, and SupervisorJob stops one failed launch from cancelling
     * the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Must be set before any crash is written or sent; install assigns it before it registers the
     * handler and starts the upload, so both later steps can read it.
     */
    private lateinit var appContext: Context

    fun install(context: Context) {
        appContext = context.applicationContext

        // Captured before it is replaced, so the previous handler still receives every crash after
        // the report is written.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Any Exception thrown while writing is swallowed, so the crash still reaches the
                // previous handler.
                persistCrash(thread, throwable)
            } catch (_: Exception) {}

            // Call original handler
            defaultHandler?.uncaughtException(thread, throwable)
        }

        // On startup, send any pending crash reports
        scope.launch {
            // Reports left by earlier runs are uploaded on each install, in the background
            // alongside startup.
            sendPendingCrashes()
        }
    }

    private fun persistCrash(thread: Thread, throwable: Throwable) {
        val crashDir = File(appContext.filesDir, CRASH_DIR)
        if (!crashDir.exists()) crashDir.mkdirs()

        // The name has one-second resolution, so two crashes in the same second map to one file,
        // and the later write replaces the earlier one.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(crashDir, "crash_$timestamp.txt")

        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        val stackTrace = sw.toString()

        val memory = Runtime.getRuntime()
        // Converts bytes to mebibytes by integer division; for example, 52,428,800 used bytes
        // gives 50.
        val memUsed = (memory.totalMemory() - memory.freeMemory()) / 1_048_576
        val memMax = memory.maxMemory() / 1_048_576

        // Writes key=value header lines, then the marker, then the full trace, and the whole text
        // later becomes the upload body.
        file.writeText(buildString {
            appendLine("thread=${thread.name}")
            appendLine("timestamp=$timestamp")
            appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("android=${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("memory=${memUsed}MB/${memMax}MB")
            appendLine("exception=${throwable.javaClass.name}: ${throwable.message}")
            appendLine("---STACK---")
            append(stackTrace)
        })
    }

    private suspend fun sendPendingCrashes() {
        val crashDir = File(appContext.filesDir, CRASH_DIR)
        if (!crashDir.exists()) return

        // Newest first, so when more files exist than the limit, the most recent ones are sent; a
        // null listing ends the pass.
        val files = crashDir.listFiles()?.sortedByDescending { it.lastModified() } ?: return
        if (files.isEmpty()) return

        Log.i(TAG, "Found ${files.size} pending crash reports")

        val api = ApiClient.api

        for (file in files.take(MAX_STORED_CRASHES)) {
            try {
                val content = file.readText()
                // The message is cut to its first 4000 characters, and the file name goes in
                // extra.
                val request = ReportErrorRequest(
                    errorType = "crash",
                    errorMessage = content.take(4000),
                    extra = mapOf("filename" to file.name)
                )
                val response = api.reportError(request)
                // A file is deleted only after a successful response, and otherwise it stays for
                // the next startup.
                if (response.isSuccessful) {
                    file.delete()
                    Log.d(TAG, "Crash report sent and deleted: ${file.name}")
                }
            } catch (e: Exception) {
                // A failure is logged and skipped so the remaining files are still tried;
                // afterwards everything past the newest MAX_STORED_CRASHES is deleted.
                Log.w(TAG, "Failed to send crash report: ${file.name}", e)
            }
        }

        // Clean old crash files beyond limit
        crashDir.listFiles()
            ?.sortedByDescending { it.lastModified() }
            ?.drop(MAX_STORED_CRASHES)
            ?.forEach { it.delete() }
    }
}
