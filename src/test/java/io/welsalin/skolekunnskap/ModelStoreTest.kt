package io.welsalin.skolekunnskap

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * ModelStore's error paths against the registry stand-in, with the test playing DownloadManager;
 * MainActivityTest drives its jobs.
 */
@RunWith(RobolectricTestRunner::class)
class ModelStoreTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("models", Context.MODE_PRIVATE)
    private val events = mutableListOf<Pair<String, JSONObject>>()
    /**
     * The lock on events matches the one that names() and outcome() take on the test thread.
     */
    private val record: (String, JSONObject) -> Unit = { name, json -> synchronized(events) { events += name to json } }
    private val store = ModelStore(context, prefs, record)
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

    @Test fun otherBytesThanTheDigestGiveAnErrorAndInstallNothing() {
        store.startDownload(small)
        enqueued()
        // The delivered bytes start like a GGUF file but do not match the manifest digest, so only
        // the digest check can reject them.
        Host.deliver(context, "GGUF and other bytes".toByteArray())
        val error = outcome("downloadDone", "downloadError")
        assertTrue(error.getString("message").startsWith("Filen ble skadet under nedlastingen"))
        assertFalse(store.file(small).exists())
    }

    @Test fun aCancelBeforeTheQueuedBlobIsStoredStillRemovesIt() {
        // lateinit, because the wrapped prefs must call cancel on the store that is built from
        // them.
        lateinit var racing: ModelStore
        var first = true
        // Delegates every call to prefs. The first edit() made on the thread named "manifest"
        // cancels first, so the cancel falls between the manifest fetch and the storing of the
        // blob. The test expects exactly "download" then "downloadCancelled", no busy store and no
        // DownloadManager request.
        val keys = object : SharedPreferences by prefs {
            override fun edit(): SharedPreferences.Editor {
                if (first && Thread.currentThread().name == "manifest") { first = false; racing.cancel() }
                return prefs.edit()
            }
        }
        racing = ModelStore(context, keys, record)
        racing.startDownload(small)
        Host.idleUntil { names().drop(1).isNotEmpty() }
        assertEquals(listOf("download", "downloadCancelled"), names())
        assertFalse(racing.isBusy)
        assertEquals(0, shadowOf(context.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test fun anUnknownTagGivesTheRegistrysAnswer() {
        store.startDownload(large)
        assertEquals("Ollama-registeret svarte 404.", outcome("downloadError").getString("message"))
    }

    @Test fun importRefusesAFileThatIsNotGguf() {
        val text = File.createTempFile("notes", ".txt").apply { writeText("Ikke en modell") }
        // A text file imported for the larger model must leave it not installed.
        store.importFrom(Uri.fromFile(text), large)
        assertTrue(outcome("importDone", "downloadError").getString("message").startsWith("Filen er ikke en GGUF-modellfil."))
        assertFalse(store.isInstalled(large))
    }
}
