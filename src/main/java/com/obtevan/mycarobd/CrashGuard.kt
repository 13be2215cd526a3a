package com.obtevan.mycarobd

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Makes crashes visible to the user.
 *
 * Two plain-text logs, both in app-private storage:
 *
 *  * [ERRORS] — every recorded error, with a timestamp and level.
 *  * [CRASH]  — the most recent *uncaught* exception: a crash. Kept until cleared.
 */
object CrashGuard {

    private const val CRASH = "crash.txt"
    private const val ERRORS = "errors.txt"

    /** The name a saved log gets in the public Downloads folder. */
    const val SAVED_NAME = "myCarOBD-errors.txt"

    /** Cap the error log so it can never grow without bound. */
    private const val MAX_ERRORS_BYTES = 200_000L

    /** Catch anything thrown on any thread. */
    fun install(app: Application) {
        // Captured before replacing it, so every crash is still passed on to the handler that was
        // installed before.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            record(app, thread.name, e)
            // Hand it on to the previously installed handler.
            previous?.uncaughtException(thread, e)
        }
    }

    /** The most recent crash message, if a crash has been recorded and not yet cleared. */
    fun pending(context: Context): String? =
        try {
            // Returns null both when no crash is pending and when the file cannot be read.
            File(context.filesDir, CRASH).takeIf { it.exists() }?.readText()
        } catch (_: Exception) {
            null
        }

    /** The whole error log, oldest first. */
    fun errors(context: Context): String =
        try {
            // A missing log reads as "", which report prints as "(none)".
            File(context.filesDir, ERRORS).takeIf { it.exists() }?.readText().orEmpty()
        } catch (_: Exception) {
            ""
        }

    /** Delete the pending crash record. The error log is kept. */
    fun clearCrash(context: Context) {
        try {
            File(context.filesDir, CRASH).delete()
        } catch (_: Exception) {}
    }

    /** Erase the error log and the pending crash. */
    fun clearAll(context: Context) {
        // The crash file is deleted inside its own try, so a failure there still lets the error
        // log be deleted.
        clearCrash(context)
        try {
            File(context.filesDir, ERRORS).delete()
        } catch (_: Exception) {}
    }

    /**
     * A self-contained report: the app's version, the Android version and device, then the
     * pending crash (if any) and the error log.
     */
    fun report(context: Context): String =
        buildString {
            append("myCarOBD 1.2 (com.obtevan.mycarobd)\n")
            append(deviceInfo()).append("\n\n")
            pending(context)?.let { append("LAST CRASH\n").append(it).append("\n\n") }
            append("ERROR LOG (oldest first)\n")
            val log = errors(context)
            append(if (log.isEmpty()) "(none)\n" else log)
        }

    /**
     * Save [report] to the device's Downloads folder and return the location for display.
     *
     * @return a human-readable location ("Download/myCarOBD-errors.txt" or a file path), or null
     *   if saving failed.
     */
    fun saveToDownloads(context: Context): String? {
        val text = report(context)
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                val file = File(dir, SAVED_NAME)
                file.writeText(text)
                return file.absolutePath
            }
            // Android 10+: write through MediaStore — no storage permission required.
            val values =
                ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, SAVED_NAME)
                    put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
            // The entry saved before is written over: a second insert would get a numbered name.
            val uri = context.contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID),
                "${MediaStore.Downloads.DISPLAY_NAME} = ? AND ${MediaStore.Downloads.RELATIVE_PATH} = ?",
                arrayOf(SAVED_NAME, "${Environment.DIRECTORY_DOWNLOADS}/"), null,
            )?.use { if (it.moveToFirst()) ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0)) else null }
                ?: context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return null
            // "wt" truncates, so any existing content is replaced rather than extended.
            context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()) }
                ?: return null
            return "Download/$SAVED_NAME"
        } catch (_: Exception) {
            // Fall back to app-private external storage.
        }
        return try {
            val dir = context.getExternalFilesDir(null) ?: return null
            val file = File(dir, SAVED_NAME)
            file.writeText(text)
            file.absolutePath
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Record a crash: store it as the pending crash and add it to the error log.
     */
    fun record(
        context: Context,
        where: String,
        e: Throwable,
    ) {
        val text = describe(where, e)
        try {
            // Overwritten on every crash, so only the latest crash stays pending. The error log
            // keeps all of them.
            File(context.filesDir, CRASH).writeText(text)
        } catch (_: Exception) {}
        append(context, "CRASH", text)
    }

    /** Append an entry to the error log. Safe to call from any thread; never throws. */
    @Synchronized
    fun append(
        context: Context,
        level: String,
        text: String,
    ) {
        try {
            val file = File(context.filesDir, ERRORS)
            // Keep only the newest half once past the cap.
            if (file.length() > MAX_ERRORS_BYTES) {
                val all = file.readText()
                // Keeps the second half of the text and drops the partial line at the cut. If that
                // half has no newline, substringAfter keeps it whole.
                file.writeText(all.substring(all.length / 2).substringAfter('\n'))
            }
            file.appendText("${stamp()}  $level  $text\n")
        } catch (_: Exception) {
            // The logger must never be the thing that breaks the app.
        }
    }

    /** Timestamp, app build, Android version and device, then where it happened and the stack trace. */
    fun describe(
        where: String,
        e: Throwable,
    ): String =
        buildString {
            append(stamp()).append("  com.obtevan.mycarobd 1.2\n")
            append(deviceInfo()).append('\n')
            append("\ncrash in ").append(where).append(":\n")
            append(Log.getStackTraceString(e))
        }

    fun deviceInfo(): String {
        val heapMb = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        return "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), " +
            "${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}/${Build.BOARD}), " +
            "ABIs ${Build.SUPPORTED_ABIS.joinToString(",")}, heap max ${heapMb} MB, " +
            "display ${Build.DISPLAY}"
    }

    /**
     * A new formatter on each call, because SimpleDateFormat is not safe to share across threads.
     */
    private fun stamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .format(Date())
}
