/*
 * Checks whether a file starts with the GGUF magic bytes, hashes a whole file with SHA-256 while
 * reporting progress and checking for cancellation, and formats byte counts as gigabytes. The file
 * check reads its header through readFully, because a single read may return fewer bytes than
 * asked for.
 */
package io.welsalin.skolekunnskap

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

object FileUtil {

    fun isGguf(header: ByteArray): Boolean =
        header.size >= 4 && header[0] == 'G'.code.toByte() &&
            header[1] == 'G'.code.toByte() &&
            header[2] == 'U'.code.toByte() &&
            header[3] == 'F'.code.toByte()

    /**
     * A file shorter than four bytes leaves zeros in the header buffer, so it fails the check; any
     * IOException also gives false.
     */
    fun isGguf(file: File): Boolean =
        try {
            FileInputStream(file).use { s ->
                val h = ByteArray(4)
                readFully(s, h)
                isGguf(h)
            }
        } catch (e: IOException) {
            false
        }

    /** Leser til bufferen er full eller strømmen slutter; InputStream.read kan gi deler. */
    fun readFully(s: InputStream, buf: ByteArray): Int {
        var n = 0
        while (n < buf.size) {
            val r = s.read(buf, n, buf.size - n)
            if (r < 0) break
            n += r
        }
        return n
    }

    /**
     * SHA-256 over hele filen, som streng-formen "sha256:<hex>".
     * cancelled sjekkes mellom bitene; ved avbrudd returneres null.
     */
    fun sha256(
        file: File,
        cancelled: () -> Boolean = { false },
        progress: (Int) -> Unit = {},
    ): String? {
        val md = MessageDigest.getInstance("SHA-256")
        // Clamped to at least 1 so an empty file cannot divide by zero; an empty file reads -1 at
        // once and never calls progress.
        val total = file.length().coerceAtLeast(1)
        var done = 0L
        var lastP = -1
        FileInputStream(file).buffered(1 shl 20).use { s ->
            val buf = ByteArray(1 shl 20)
            while (true) {
                // Returning from inside use still closes the stream.
                if (cancelled()) return null
                val r = s.read(buf)
                if (r < 0) break
                md.update(buf, 0, r)
                done += r
                // Progress is in tenths of a percent, 0 to 1000: after 1 MiB of a 2 GB file it is
                // 1000*1048576/2e9, which is 0. progress is called only when this value changes.
                val p = (1000 * done / total).toInt()
                if (p != lastP) {
                    lastP = p
                    progress(p)
                }
            }
        }
        return "sha256:" + md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Uses decimal gigabytes with a Norwegian decimal comma, so 2_020_000_000 gives "2,0 GB".
     */
    fun formatGb(bytes: Long): String =
        String.format(Locale.forLanguageTag("nb-NO"), "%.1f GB", bytes / 1e9)
}
