/*
 * Runs LlamaEngine against the real native library, first with a file that is not a model and then
 * with a chat before any load, and checks the exact Norwegian message of each failure. Each test
 * owns a CompletableFuture that the first listener callback completes. A wrong success path
 * therefore completes it with "loaded" or "done", and the assertion shows that word instead of
 * hanging. get waits at most 60 seconds.
 */
package io.welsalin.skolekunnskap

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * LlamaEngine's error paths through the real libskolekunnskap; MainActivityTest loads the test
 * model and chats with it.
 */
@RunWith(RobolectricTestRunner::class)
class LlamaEngineTest {
    /**
     * The engine gets the native libraries from java.library.path and two threads.
     */
    private val engine = LlamaEngine(System.getProperty("java.library.path"), 2)
    private val failure = CompletableFuture<String>()

    @Test fun aFileThatIsNotAModelFailsWithTheLibrarysReason() {
        // Four text bytes with a .gguf name, so only the contents can tell the engine this is not
        // a model.
        val notModel = File.createTempFile("not-a-model", ".gguf").apply { writeText("hei") }
        engine.load(notModel.path, 512, object : LlamaEngine.LoadListener {
            override fun onLoaded(infoJson: String) { failure.complete("loaded") }
            override fun onLoadFailed(message: String) { failure.complete(message) }
        })
        assertEquals("Klarte ikke å lese språkmodellen. Filen er skadet eller ikke en GGUF-modell.", failure.get(60, TimeUnit.SECONDS))
    }

    @Test fun chatBeforeLoadSaysTheModelIsNotLoaded() {
        engine.chat(listOf(ChatMessage("user", "Hva er 2+2?")), 5, 0.7f, object : LlamaEngine.ChatListener {
            override fun onToken(text: String) {}
            override fun onDone(statsJson: String) { failure.complete("done") }
            override fun onError(message: String) { failure.complete(message) }
        })
        assertEquals("Språkmodellen er ikke lastet.", failure.get(60, TimeUnit.SECONDS))
    }
}
