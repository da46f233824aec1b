package io.welsalin.skolekunnskap

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LlamaEngine through the real libskolekunnskap and the small test model. */
@RunWith(RobolectricTestRunner::class)
class LlamaEngineTest {
    private val engine = LlamaEngine(System.getProperty("java.library.path"), 2)

    private class Load : LlamaEngine.LoadListener {
        val done = CountDownLatch(1)
        var info: String? = null
        var failure: String? = null
        override fun onLoaded(infoJson: String) { info = infoJson; done.countDown() }
        override fun onLoadFailed(message: String) { failure = message; done.countDown() }
        fun await() = apply { assertTrue(done.await(60, TimeUnit.SECONDS)) }
    }

    private class Chat(val onFirst: () -> Unit = {}) : LlamaEngine.ChatListener {
        val done = CountDownLatch(1)
        val text = StringBuilder()
        var tokens = 0
        var stats: JSONObject? = null
        var error: String? = null
        override fun onToken(text: String) { if (tokens++ == 0) onFirst(); this.text.append(text) }
        override fun onDone(statsJson: String) { stats = JSONObject(statsJson); done.countDown() }
        override fun onError(message: String) { error = message; done.countDown() }
        fun await() = apply { assertTrue(done.await(120, TimeUnit.SECONDS)) }
    }

    private fun ask(maxTokens: Int, listener: Chat) =
        engine.chat(listOf(ChatMessage("user", "Hva er 2+2?")), maxTokens, 0.7f, listener)

    @Test fun loadsChatsAndStops() {
        val info = JSONObject(Load().also { engine.load(TestModel.file.path, 512, it) }.await().info!!)
        assertTrue(info.getString("description").startsWith("llama"))
        assertEquals(512, info.getInt("contextLength"))

        val chat = Chat().also { ask(20, it) }.await()
        assertEquals(true, chat.stats!!.getBoolean("ok"))
        assertEquals(20, chat.stats!!.getInt("generatedTokens"))
        assertTrue(chat.tokens > 0 && chat.text.isNotEmpty())

        val long = Chat { engine.stop() }.also { ask(400, it) }.await()
        assertEquals(true, long.stats!!.getBoolean("stopped"))
        assertTrue(long.stats!!.getInt("generatedTokens") < 400)
        engine.shutdown()
    }

    @Test fun aFileThatIsNotAModelFailsWithTheLibrarysReason() {
        val notModel = File.createTempFile("not-a-model", ".gguf").apply { writeText("hei") }
        val load = Load().also { engine.load(notModel.path, 512, it) }.await()
        assertEquals("Klarte ikke å lese språkmodellen. Filen er skadet eller ikke en GGUF-modell.", load.failure)
    }

    @Test fun chatBeforeLoadSaysTheModelIsNotLoaded() {
        assertEquals("Språkmodellen er ikke lastet.", Chat().also { ask(5, it) }.await().error)
    }
}
