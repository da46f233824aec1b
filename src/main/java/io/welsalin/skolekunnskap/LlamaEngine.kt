/*
 * Runs a native language model behind a single worker thread. load, chat, unload and the freeing
 * in shutdown are queued on that thread and run in the order they were called, so a model is never
 * freed while generate is using it. The model handle lives in an AtomicLong, where 0 means no
 * model is loaded. stop reads the handle directly and can cut a running generation short from
 * another thread. Listener callbacks always arrive on the worker thread.
 */
package io.welsalin.skolekunnskap

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject

/**
 * Tynt Kotlin-sjikt over den native språkmodellen.
 *
 * All tilstand eies av enginen. Lasting og generering serialiseres på samme
 * arbeidstråd. Avbryt kan kalles fra en annen tråd mens genereringen kjører.
 */
class LlamaEngine(private val nativeLibDir: String, private val threads: Int) {

    /**
     * Receives exactly one callback per load call.
     */
    interface LoadListener {
        fun onLoaded(infoJson: String)
        fun onLoadFailed(message: String)
    }

    /**
     * Receives onToken any number of times, then exactly one of onDone or onError.
     */
    interface ChatListener {
        fun onToken(text: String)
        fun onDone(statsJson: String)
        fun onError(message: String)
    }

    // Én arbeidstråd med 16 MB stabel.
    private val executor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(),
        ThreadFactory { r -> Thread(null, r, "llama", 16L * 1024 * 1024).apply { isDaemon = true } },
    )

    private val handle = AtomicLong(0)
    /**
     * Read and written only on the worker thread, so the backend is set up once, before the first
     * model loads.
     */
    private var backendReady = false

    @Volatile var loadedPath: String? = null
        private set
    @Volatile var loadedInfo: String = "{}"
        private set
    @Volatile var systemInfo: String = ""
        private set
    val isLoaded: Boolean get() = handle.get() != 0L

    /**
     * True only while a chat task runs on the worker thread, and reset in finally even if
     * generation throws.
     */
    @Volatile var busy = false
        private set

    /** Laster modell i bakgrunnen. Kaller listener på arbeidstråden. */
    fun load(path: String, nCtx: Int, listener: LoadListener) {
        executor.execute {
            try {
                if (!backendReady) {
                    systemInfo = NativeLlama.initBackend(nativeLibDir)
                    backendReady = true
                }
                // If the same path is already loaded, the cached info is returned and nothing is
                // reloaded.
                if (handle.get() != 0L && loadedPath == path) {
                    listener.onLoaded(loadedInfo)
                    return@execute
                }
                // The old model is freed before the new one loads, so both are never held at once.
                freeCurrent()
                val h = NativeLlama.loadModel(path, nCtx, threads)
                // A zero handle means loading failed. A blank native error falls back to the
                // default message.
                if (h == 0L) {
                    listener.onLoadFailed(NativeLlama.lastError().ifBlank { "Klarte ikke å laste språkmodellen." })
                } else {
                    handle.set(h)
                    loadedPath = path
                    loadedInfo = NativeLlama.modelInfo(h)
                    listener.onLoaded(loadedInfo)
                }
            } catch (t: Throwable) {
                listener.onLoadFailed("Klarte ikke å laste språkmodellen: ${t.message}")
            }
        }
    }

    /** Genererer svar. Strømmer token via listener.onToken. */
    fun chat(messages: List<ChatMessage>, maxTokens: Int, temperature: Float, listener: ChatListener) {
        executor.execute {
            val h = handle.get()
            if (h == 0L) { listener.onError("Språkmodellen er ikke lastet."); return@execute }
            busy = true
            try {
                val sink = Utf8Sink(listener)
                // The native call takes roles and contents as two parallel arrays, matched by
                // index.
                val roles = Array(messages.size) { messages[it].role }
                val contents = Array(messages.size) { messages[it].content }
                // Masking keeps 31 bits, so the seed is never negative.
                val seed = (System.nanoTime() and 0x7fffffff).toInt()
                val json = NativeLlama.generate(h, roles, contents, maxTokens, temperature, seed, sink)
                val obj = JSONObject(json)
                // The native JSON decides the outcome; if "error" is missing, the fallback text is
                // used.
                if (obj.optBoolean("ok")) listener.onDone(json)
                else listener.onError(obj.optString("error", "Ukjent feil."))
            } catch (t: Throwable) {
                listener.onError("Noe gikk galt: ${t.message}")
            } finally {
                busy = false
            }
        }
    }

    /**
     * Does not wait for generation to stop, and does nothing when no model is loaded.
     */
    fun stop() {
        val h = handle.get()
        if (h != 0L) NativeLlama.requestStop(h)
    }

    fun unload() {
        executor.execute { freeCurrent() }
    }

    fun shutdown() {
        // Stops the running generation first, so the queued free can run. executor.shutdown still
        // completes tasks that are already queued.
        stop()
        executor.execute { freeCurrent() }
        executor.shutdown()
    }

    private fun freeCurrent() {
        // getAndSet clears the handle at once, so isLoaded turns false and a handle can only be
        // freed once.
        val h = handle.getAndSet(0)
        if (h != 0L) NativeLlama.freeModel(h)
        loadedPath = null
        loadedInfo = "{}"
    }

    /** Gjør bytene fra native-koden om til tekst (UTF-8) og sender dem videre. */
    private class Utf8Sink(private val listener: ChatListener) : TokenSink {
        override fun onBytes(bytes: ByteArray) {
            listener.onToken(String(bytes, Charsets.UTF_8))
        }
    }
}
