/*
 * Declares the JNI functions. LlamaEngine uses them as a handle-based lifecycle: initialise the
 * backend, load a model and get a handle, generate with it, stop, then free.
 */
package io.welsalin.skolekunnskap

/** Kotlin-fasade for JNI-broen til det native biblioteket. */
object NativeLlama {

    /**
     * Runs the first time the object is used, so every native call loads the library beforehand.
     */
    init {
        System.loadLibrary("skolekunnskap")
    }

    external fun initBackend(nativeLibDir: String): String
    /**
     * LlamaEngine treats a return value of 0 as failure and reads the reason from lastError.
     */
    external fun loadModel(path: String, nCtx: Int, nThreads: Int): Long
    external fun freeModel(handle: Long)
    external fun requestStop(handle: Long)
    external fun modelInfo(handle: Long): String
    external fun lastError(): String

    /**
     * Kjører generering. roles og contents hører sammen parvis.
     * sink.onBytes får teksten bit for bit.
     * Returnerer JSON med "ok", og ved feil "error".
     */
    external fun generate(
        handle: Long,
        roles: Array<String>,
        contents: Array<String>,
        maxTokens: Int,
        temperature: Float,
        seed: Int,
        sink: TokenSink,
    ): String
}
