package io.welsalin.skolekunnskap

import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowStatFs

/** The host's part, played here as Android and a device would play it under Robolectric. */
object Host {
    /**
     * Starts the registry stand-in from stubs/ once, serving the test model as library/llama3.2:1b
     * (the 3B tag is unknown to it), and points OllamaRegistry at it.
     */
    fun startRegistry() = registry

    private val registry: String by lazy {
        val models = File("target/registry/library/llama3.2").apply { mkdirs() }
        val link = File(models, "1b").toPath()
        Files.deleteIfExists(link)
        Files.createSymbolicLink(link, TestModel.file.absoluteFile.toPath())
        val java = File(System.getProperty("java.home"), "bin/java").path
        val stub = ProcessBuilder(java, "stubs/OllamaRegistryStub.java", "target/registry")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { stub.destroy() })
        stub.inputStream.bufferedReader().readLine().also { System.setProperty("skolekunnskap.registry", it) }
    }

    /** The device's free space on the volume of dir, which StatFs reports as 0 unless told. */
    fun registerFreeSpace(dir: File) {
        val blocks = (dir.usableSpace / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(dir, blocks, blocks, blocks)
    }

    /**
     * Plays DownloadManager for the first download of a test (Robolectric numbers them from 0):
     * writes the request's URI's bytes, or the given ones, to its destination and marks it done.
     */
    fun deliver(context: Context, bytes: ByteArray? = null) {
        val dm = context.getSystemService(DownloadManager::class.java)
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(dm).getRequest(0))
        val dest = File(request.destination.path!!)
        if (bytes != null) dest.writeBytes(bytes)
        else URL(request.uri.toString()).openStream().use { input -> dest.outputStream().use { input.copyTo(it) } }
        request.bytesSoFar = dest.length()
        request.totalSize = dest.length()
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    /** Runs the main looper, its clock moving on, until done() holds or a minute has passed. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(2)
        }
    }
}
