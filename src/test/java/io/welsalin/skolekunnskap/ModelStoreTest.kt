package io.welsalin.skolekunnskap

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ModelStore's jobs against the registry stand-in, with the test playing DownloadManager. */
@RunWith(RobolectricTestRunner::class)
class ModelStoreTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("models", Context.MODE_PRIVATE)
    private val events = mutableListOf<Pair<String, JSONObject>>()
    private val store = ModelStore(context, prefs) { name, json -> synchronized(events) { events += name to json } }
    private val small = ModelCatalog.byId("llama3.2:1b")!!
    private val large = ModelCatalog.byId("llama3.2")!!

    @Before fun setUp() {
        Host.startRegistry()
        Host.registerFreeSpace(store.dir)
    }

    private fun names() = synchronized(events) { events.map { it.first } }
    private fun outcome(vararg names: String): JSONObject {
        Host.idleUntil { names().any { it in names } }
        return synchronized(events) { events.first { it.first in names }.second }
    }
    private fun enqueued() = Host.idleUntil { "download" in names().drop(1) }

    @Test fun downloadGoesThroughManifestQueueProgressAndVerifyToInstalled() {
        store.startDownload(small)
        enqueued()
        Host.deliver(context)
        assertEquals(small.id, outcome("downloadDone", "downloadError").getString("modelId"))
        assertEquals(listOf("download", "verify", "downloadDone"), names().distinct())
        val statuses = events.filter { it.first == "download" }.map { it.second.getString("status") }
        assertEquals(listOf("manifest", "running"), statuses.distinct())
        assertEquals(1000, events.last { it.first == "verify" }.second.getInt("permille"))
        assertTrue(store.isInstalled(small))
        assertNotNull(prefs.getString("digest_" + small.id, null))
        assertFalse(store.isBusy)
    }

    @Test fun otherBytesThanTheDigestGiveAnErrorAndInstallNothing() {
        store.startDownload(small)
        enqueued()
        Host.deliver(context, "GGUF and other bytes".toByteArray())
        val error = outcome("downloadDone", "downloadError")
        assertTrue(error.getString("message").startsWith("Filen ble skadet under nedlastingen"))
        assertFalse(store.file(small).exists())
    }

    @Test fun anUnknownTagGivesTheRegistrysAnswer() {
        store.startDownload(large)
        assertEquals("Ollama-registeret svarte 404.", outcome("downloadError").getString("message"))
    }

    @Test fun cancelWhileQueuedLeavesNothingPending() {
        store.startDownload(small)
        enqueued()
        store.cancel()
        assertEquals(small.id, outcome("downloadCancelled").getString("modelId"))
        assertNull(store.pendingModelId)
        assertEquals(0, shadowOf(context.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test fun importInstallsAGgufFileAndRefusesAnythingElse() {
        store.importFrom(Uri.fromFile(TestModel.file.absoluteFile), small)
        outcome("importDone", "downloadError").let { assertEquals(small.id, it.getString("modelId")) }
        assertTrue(store.isInstalled(small))

        val text = File.createTempFile("notes", ".txt").apply { writeText("Ikke en modell") }
        events.clear()
        store.importFrom(Uri.fromFile(text), large)
        assertTrue(outcome("importDone", "downloadError").getString("message").startsWith("Filen er ikke en GGUF-modellfil."))
        assertFalse(store.isInstalled(large))
    }

    @Test fun deleteRemovesAnInstalledModel() {
        store.importFrom(Uri.fromFile(TestModel.file.absoluteFile), small)
        outcome("importDone")
        store.delete(small)
        assertFalse(store.isInstalled(small))
    }
}
