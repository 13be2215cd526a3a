/*
 * Makes a thread crash and a failed Wi-Fi connect, checks that CrashGuard keeps both, then saves
 * its report from the Settings screen. FakeMediaStore is registered with Robolectric under
 * MediaStore.AUTHORITY, so the app's Downloads writes land in cache files the test can read back.
 * The provider must be set up before the first tap on "Save problem log", and the second save is
 * checked against the same single entry the first one made.
 */
package com.obtevan.mycarobd

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** The problem log: crashes and connection errors kept in app storage, saved to Downloads from Settings. */
@RunWith(AndroidJUnit4::class)
class ProblemLogTest {
    @get:Rule val compose = startApp()

    /** Stands in for MediaStore: each insert gets a file of its own, numbered where the name is taken, without a database. */
    class FakeMediaStore : ContentProvider() {
        // Keyed by the Uri that insert returns, so openFile and query can find the file behind
        // each entry.
        val files = mutableMapOf<Uri, File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Ids are the map size plus one: the first insert gets 1, the second 2. They stay
            // unique, since delete removes nothing and the map only grows.
            val item = ContentUris.withAppendedId(uri, files.size + 1L)
            val name = values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME)
            val taken = files.values.any { it.name == name }
            // A taken name gets the map size before the extension: a second "x.txt", inserted
            // while one file exists, becomes "x (1).txt".
            files[item] = File(context!!.cacheDir, if (taken) name.replace(".txt", " (${files.size}).txt") else name)
            return item
        }
        // MODE_CREATE is ORed in because insert only names the cache file; the first open for
        // writing creates it.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files.getValue(uri), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
        /** The entries named by the first argument of the selection. */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Downloads._ID)).apply {
                // Reads a!![0], so a query with no selection arguments throws; each match is
                // returned as its id.
                files.filterValues { it.name == a!![0] }.keys.forEach { addRow(arrayOf(ContentUris.parseId(it))) }
            }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun crashesAndConnectionErrorsAreKeptAndSaved() {
        val app = compose.activity.application
        // join waits for the worker to die, so its uncaught exception has been handled before
        // pending is read.
        Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }
        assertTrue(CrashGuard.pending(app)!!.contains("crash in worker:\njava.lang.IllegalStateException: boom"))

        // use closes the socket at once, leaving a free port with nothing listening, so the
        // connect below ends in Failed.
        val port = ServerSocket(0).use { it.localPort }
        compose.vm.connectWifi("127.0.0.1:$port")
        compose.waitUntil(10_000) { compose.vm.connection.value is Connection.Failed }
        assertTrue(CrashGuard.errors(app).contains("  ERROR  Error: No OBD adapter answering at 127.0.0.1:$port"))
        val report = CrashGuard.report(app)
        assertTrue(report.contains("LAST CRASH\n") && report.contains("ERROR LOG (oldest first)\n") && report.contains("boom"))

        // setupContentProvider returns the provider instance, so media.files is the same map the
        // app writes into.
        val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Save problem log").performScrollTo().performClick()
        assertEquals("Saved Download/${CrashGuard.SAVED_NAME} to Downloads", ShadowToast.getTextOfLatestToast())
        // single() also asserts that the save made exactly one entry.
        assertEquals(report, media.files.values.single().readText())

        CrashGuard.clearCrash(app)
        assertNull(CrashGuard.pending(app))
        // clearCrash drops only the pending crash; the error log still has it.
        assertTrue(CrashGuard.report(app).contains("boom")) // still in the error log
        // Saved again: the file the toast names holds the new report.
        compose.onNodeWithText("Save problem log").performClick()
        // single() passes only if this save wrote into the existing entry, since the fake's delete
        // removes nothing and another insert would add a numbered file.
        assertEquals(CrashGuard.report(app), media.files.values.single().readText())
        CrashGuard.clearAll(app)
        // clearAll empties the error log as well, down to an empty string.
        assertEquals("", CrashGuard.errors(app))
    }
}
