/*
 * Manages on-device language model files in a models directory: it downloads them from the Ollama
 * registry through the system DownloadManager, checks them against a SHA-256 digest, imports them
 * from a content Uri and deletes them. A download runs in stages. startDownload resolves the
 * manifest on a worker thread, enqueues the blob into a ".part" file and stores the download id,
 * model, digest and size in SharedPreferences. A main-thread Handler loop then polls
 * DownloadManager and emits progress, and on success verifyDownload hashes the part file on
 * another worker and renames it into place. Busy state combines the persisted pending model id
 * with the volatile workerBusy flag, so only one operation runs at a time, and workerCancel is the
 * shared stop signal the workers check. Every progress report and outcome goes out through emit as
 * an event name plus a JSON payload, from whichever thread is running.
 */
package io.welsalin.skolekunnskap

import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.OpenableColumns
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the models/ directory and the current download, verification, import and its progress.
 */
class ModelStore(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val emit: (String, JSONObject) -> Unit
) {
    /**
     * Lazily picks app-specific external storage, falls back to internal filesDir when external
     * storage returns null, and creates the directory on first access; every path in this class is
     * built from it.
     */
    val dir: File by lazy {
        (context.getExternalFilesDir("models") ?: File(context.filesDir, "models")).apply { mkdirs() }
    }

    /**
     * The poll loop and the post-enqueue handoff both run through this Handler, so poll state and
     * the throughput fields are updated on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val dm = context.getSystemService(DownloadManager::class.java)

    // Set while a worker thread (manifest, verify, import) is running.
    @Volatile
    private var workerBusy = false
    /**
     * Cooperative stop flag read by the manifest, verify and import workers; each worker resets it
     * to false when it starts, and cancel() sets it.
     */
    private val workerCancel = AtomicBoolean(false)

    // Throughput estimation for the progress label.
    private var lastBytes = 0L
    /**
     * Byte count and wall-clock time of the previous poll sample; lastTime 0 means there is no
     * sample yet, so the first poll only records a baseline.
     */
    private var lastTime = 0L
    /**
     * Smoothed bytes per second, reported as "bps" in download events.
     */
    private var bps = 0.0

    fun file(m: ModelSpec) = File(dir, m.fileName)

    /** A model counts as installed when its file is present and clearly larger than 100 MB. */
    fun isInstalled(m: ModelSpec): Boolean = file(m).let { it.isFile && it.length() > 100_000_000 }

    /**
     * Free space on the volume that holds dir; an IllegalArgumentException from StatFs yields 0,
     * which makes the space checks in startDownload and importFrom fail rather than proceed.
     */
    fun freeBytes(): Long = try {
        StatFs(dir.path).availableBytes
    } catch (e: IllegalArgumentException) {
        0L
    }

    /**
     * Read from prefs rather than memory, so a download queued before the process died still
     * counts as pending and resumePolling can pick it up.
     */
    val pendingModelId: String? get() = prefs.getString(K_DL_MODEL, null)

    /** True while anything is queued, manifesting, verifying or importing. */
    val isBusy: Boolean
        get() = pendingModelId != null || workerBusy

    // ---- Start -----------------------------------------------------------------------

    /** Resolves the Ollama manifest and enqueues the blob. Progress arrives via [emit]. */
    fun startDownload(m: ModelSpec) {
        // Returns without any event while another download, verification or import is under way.
        if (isBusy) return
        // Set synchronously before the thread starts, so a second call made right after this one
        // sees isBusy and returns.
        workerBusy = true
        workerCancel.set(false)
        emit("download", JSONObject().put("modelId", m.id).put("status", "manifest"))

        Thread({
            try {
                val layer = OllamaRegistry.fetchModelLayer(m.ollamaRepo, m.ollamaTag)
                // Requires the blob size plus 300 MB of headroom; for example, a
                // 4_000_000_000-byte layer needs 4_300_000_000 free bytes.
                val needed = layer.size + 300_000_000
                if (freeBytes() < needed) {
                    throw IOException(
                        "Det er for lite lagringsplass. Modellen trenger ${FileUtil.formatGb(needed)}, " +
                            "men bare ${FileUtil.formatGb(freeBytes())} er ledig."
                    )
                }
                // Checked after the network fetch, so a cancel() made during the manifest stage
                // stops the work before anything is enqueued.
                if (workerCancel.get()) throw CancelledException()

                val part = File(dir, m.fileName + ".part")
                // Removes any leftover partial file so DownloadManager writes to a fresh
                // destination.
                part.delete()
                val req = DownloadManager.Request(Uri.parse(OllamaRegistry.blobUrl(m.ollamaRepo, layer.digest)))
                    .setTitle("Skolekunnskap: ${m.title}")
                    .setDescription("Laster ned språkmodellen")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false)
                    .setDestinationUri(Uri.fromFile(part))
                    .addRequestHeader("User-Agent", "Skolekunnskap-Android/1.0")
                val downloadId = dm.enqueue(req)
                // Persists everything the poll loop and verification need; these keys are what let
                // the download outlive the process.
                prefs.edit()
                    .putLong(K_DL_ID, downloadId)
                    .putString(K_DL_MODEL, m.id)
                    .putString(K_DL_DIGEST, layer.digest)
                    .putLong(K_DL_SIZE, layer.size)
                    .apply()
                // A cancel() made between enqueue and the keys above found no id to remove.
                if (workerCancel.get()) {
                    dm.remove(downloadId)
                    clearPending()
                    throw CancelledException()
                }
                // Handoff on the main thread: busy state moves from workerBusy to the persisted
                // pending id, throughput estimation restarts, and the poll loop begins.
                main.post {
                    workerBusy = false
                    lastBytes = 0L
                    lastTime = 0L
                    bps = 0.0
                    resumePolling()
                }
            } catch (e: CancelledException) {
                // A cancellation or error in the manifest stage leaves no pending keys and no
                // download queued.
                workerBusy = false
                emit("downloadCancelled", JSONObject().put("modelId", m.id))
            } catch (e: Exception) {
                workerBusy = false
                emit("downloadError", JSONObject().put("modelId", m.id).put("message", networkMessage(e)))
            }
        }, "manifest").start()
    }

    /**
     * Works at any stage. It sets the stop flag for workers, removes a queued download, clears the
     * persisted keys and stops polling. The event here is emitted only when a download was
     * pending; a worker that sees the flag emits its own downloadCancelled.
     */
    fun cancel() {
        workerCancel.set(true)
        val id = prefs.getLong(K_DL_ID, -1)
        val model = pendingModelId
        if (id >= 0) dm.remove(id)
        clearPending()
        // Keeps an already-posted poll from running after the state has been cleared.
        main.removeCallbacks(poll)
        if (model != null) emit("downloadCancelled", JSONObject().put("modelId", model))
    }

    // ---- Progress polling (Handler loop, every 750 ms while a download is pending) ----

    private val poll = object : Runnable {
        // One poll tick: it reads the persisted id, queries DownloadManager, and then either emits
        // progress and reschedules itself, hands off to verification, or ends with an error or a
        // cancellation.
        override fun run() {
            val id = prefs.getLong(K_DL_ID, -1)
            val modelId = pendingModelId
            // With nothing pending, for example after cancel(), the loop ends without
            // rescheduling.
            if (modelId == null || id < 0) return

            var keepGoing = false
            val cursor = dm.query(DownloadManager.Query().setFilterById(id))
            try {
                // A missing row means the download was removed outside this class; it is reported
                // as a cancellation.
                if (cursor == null || !cursor.moveToFirst()) {
                    clearPending()
                    emit("downloadCancelled", JSONObject().put("modelId", modelId))
                    return
                }
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                val bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                // A non-positive total from DownloadManager, such as before the size is known, is
                // replaced by the manifest size stored in prefs.
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    .let { if (it > 0) it else prefs.getLong(K_DL_SIZE, 0) }

                when (status) {
                    // The loop ends here because keepGoing stays false; verification clears the
                    // pending keys and takes over the busy state.
                    DownloadManager.STATUS_SUCCESSFUL -> verifyDownload(modelId)
                    DownloadManager.STATUS_FAILED -> {
                        // Removes the failed record before clearing the keys, then reports the
                        // reason in Norwegian wording.
                        dm.remove(id)
                        clearPending()
                        emit(
                            "downloadError",
                            JSONObject().put("modelId", modelId).put("message", failedMessage(reason))
                        )
                    }
                    else -> {
                        val now = System.currentTimeMillis()
                        // Updates the rate only when a prior sample exists, time has moved forward
                        // and the byte count did not go backwards, which avoids division by zero
                        // and negative rates.
                        if (lastTime > 0 && now > lastTime && bytes >= lastBytes) {
                            val instant = (bytes - lastBytes) * 1000.0 / (now - lastTime)
                            // Exponential moving average. For example, 1_500_000 new bytes over
                            // 750 ms give an instant rate of 2_000_000 B/s; with a previous value
                            // of 1_000_000, the new bps is 0.8·1_000_000 + 0.2·2_000_000 =
                            // 1_200_000.
                            bps = if (bps == 0.0) instant else 0.8 * bps + 0.2 * instant
                        }
                        lastBytes = bytes
                        lastTime = now
                        // Paused downloads get the reason text, pending ones a waiting text, and
                        // running downloads an empty label.
                        val label = when (status) {
                            DownloadManager.STATUS_PAUSED -> pausedMessage(reason)
                            DownloadManager.STATUS_PENDING -> "Venter på å starte …"
                            else -> ""
                        }
                        emit(
                            "download",
                            JSONObject()
                                .put("modelId", modelId)
                                .put("status", if (status == DownloadManager.STATUS_PAUSED) "paused" else "running")
                                .put("bytes", bytes)
                                .put("total", total)
                                .put("bps", bps)
                                .put("label", label)
                        )
                        // Only pending, running and paused states reschedule the loop.
                        keepGoing = true
                    }
                }
            } finally {
                // Closes the cursor on every path, including the early return for a missing row.
                cursor?.close()
            }
            // Schedules the next tick 750 ms after this one finished, so ticks never overlap.
            if (keepGoing) main.postDelayed(this, 750)
        }
    }

    fun resumePolling() {
        // Removing before posting keeps at most one poll queued, so repeated calls never start
        // parallel loops.
        main.removeCallbacks(poll)
        if (prefs.getLong(K_DL_ID, -1) >= 0) main.post(poll)
    }

    /**
     * Stops only the loop; the download and its persisted keys remain, and resumePolling picks
     * them up again.
     */
    fun stopPolling() = main.removeCallbacks(poll)

    // ---- Verification (SHA-256 vs Ollama digest) -------------------------------------

    private fun verifyDownload(modelId: String) {
        // If the id is not in the catalog, the pending keys stay in place and nothing starts.
        val m = ModelCatalog.byId(modelId) ?: return
        val expected = prefs.getString(K_DL_DIGEST, null)
        val downloadId = prefs.getLong(K_DL_ID, -1)
        val part = File(dir, m.fileName + ".part")
        // workerBusy is set before clearPending, so isBusy never reads false between the two
        // steps.
        workerBusy = true
        workerCancel.set(false)
        // From here on cancel() finds no download id, so it can stop the hash only through
        // workerCancel.
        clearPending()

        Thread({
            try {
                emit("verify", JSONObject().put("modelId", m.id).put("permille", 0))
                // A null result from FileUtil.sha256 is treated as cancellation; a verify event is
                // emitted when done is a multiple of 10, which is every tenth permille.
                val actual = FileUtil.sha256(part, { workerCancel.get() }, { done ->
                    if (done % 10 == 0) emit("verify", JSONObject().put("modelId", m.id).put("permille", done))
                }) ?: throw CancelledException()
                // Without a stored digest the hash is accepted unchecked; a mismatch deletes the
                // part file so a retry starts clean.
                if (expected != null && actual != expected) {
                    part.delete()
                    throw IOException("Filen ble skadet under nedlastingen (kontrollsummen stemmer ikke). Prøv igjen.")
                }
                install(part, m)
                // Records the verified digest per model; importFrom removes this key because
                // imported files are not checked.
                prefs.edit().putString(K_DIGEST_PREFIX + m.id, actual).apply()
                // The DownloadManager record is dropped on the main thread only after a successful
                // install.
                if (downloadId >= 0) main.post { forgetDownload(downloadId) }
                workerBusy = false
                emit("downloadDone", JSONObject().put("modelId", m.id))
            } catch (e: CancelledException) {
                part.delete()
                workerBusy = false
                emit("downloadCancelled", JSONObject().put("modelId", m.id))
            } catch (e: Exception) {
                // Unlike cancellation, this path keeps the part file; only the digest mismatch
                // above deletes it.
                workerBusy = false
                emit(
                    "downloadError",
                    JSONObject().put("modelId", m.id).put("message", e.message ?: "Ukjent feil.")
                )
            }
        }, "verify").start()
    }

    /** Drops the DownloadManager record of a finished download. */
    private fun forgetDownload(id: Long) {
        try {
            dm.remove(id)
        } catch (_: Exception) {
        }
    }

    // ---- Import (a GGUF file or Ollama blob given as a content Uri) -------------------

    fun importFrom(uri: Uri, m: ModelSpec) {
        // Uses the same single-operation guard as startDownload.
        if (isBusy) return
        workerBusy = true
        workerCancel.set(false)
        Thread({
            val part = File(dir, m.fileName + ".part")
            try {
                val (expected, name) = contentMetadata(uri)
                // Runs only when the provider reports a size and requires 200 MB of headroom; with
                // a size of -1 the copy proceeds unchecked.
                if (expected > 0 && freeBytes() < expected + 200_000_000) {
                    throw IOException("Det er for lite lagringsplass til å kopiere modellen.")
                }
                emit("import", JSONObject().put("modelId", m.id).put("bytes", 0).put("total", expected).put("name", name))
                val input = context.contentResolver.openInputStream(uri)
                    ?: throw IOException("Klarte ikke å åpne filen.")
                input.use {
                    val head = ByteArray(4)
                    // Reads the first four bytes and rejects anything that is not GGUF before any
                    // output file is created.
                    if (FileUtil.readFully(input, head) < 4 || !FileUtil.isGguf(head)) {
                        throw IOException(
                            "Filen er ikke en GGUF-modellfil. Velg modellfilen fra Ollama " +
                                "(sha256-…) eller en .gguf-fil."
                        )
                    }
                    // Uses 1 MiB buffers for reading and writing; the header bytes already read
                    // are written first, so the copy matches the source byte for byte.
                    BufferedOutputStream(FileOutputStream(part), 1 shl 20).use { out ->
                        out.write(head)
                        val buf = ByteArray(1 shl 20)
                        // Starts at 4 because the header bytes have already been written.
                        var copied = 4L
                        var lastEmit = 0L
                        while (true) {
                            if (workerCancel.get()) throw CancelledException()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            copied += n
                            val now = System.currentTimeMillis()
                            // Limits import progress events to at most one every 300 ms.
                            if (now - lastEmit > 300) {
                                lastEmit = now
                                emit(
                                    "import",
                                    JSONObject().put("modelId", m.id).put("bytes", copied).put("total", expected).put("name", name)
                                )
                            }
                        }
                    }
                }
                // Uses the same 100 MB floor as isInstalled, so any file that gets installed also
                // counts as installed.
                if (part.length() < 100_000_000) throw IOException("Filen er for liten til å være en språkmodell.")
                install(part, m)
                // Drops any stored digest, since an imported file has no verified one.
                prefs.edit().remove(K_DIGEST_PREFIX + m.id).apply()
                workerBusy = false
                emit("importDone", JSONObject().put("modelId", m.id))
            } catch (e: CancelledException) {
                part.delete()
                workerBusy = false
                emit("downloadCancelled", JSONObject().put("modelId", m.id))
            } catch (e: Exception) {
                part.delete()
                workerBusy = false
                emit(
                    "downloadError",
                    JSONObject().put("modelId", m.id).put("message", e.message ?: "Klarte ikke å kopiere filen.")
                )
            }
        }, "import").start()
    }

    /**
     * Removes the installed file, any partial file and the stored digest; a pending download is
     * left untouched.
     */
    fun delete(m: ModelSpec) {
        file(m).delete()
        File(dir, m.fileName + ".part").delete()
        prefs.edit().remove(K_DIGEST_PREFIX + m.id).apply()
    }

    /**
     * File.renameTo behaves differently across platforms when the target exists, so the old file
     * is deleted first; a false return becomes an IOException.
     */
    private fun install(part: File, m: ModelSpec) {
        val target = file(m)
        target.delete()
        if (!part.renameTo(target)) throw IOException("Klarte ikke å lagre modellfilen.")
    }

    /** Size (-1 if unknown) and display name of the content behind [uri]. */
    private fun contentMetadata(uri: Uri): Pair<Long, String> {
        // Size stays -1 and name stays empty when the query returns null or no row; size also
        // stays -1 when the provider reports it as null.
        var size = -1L
        var name = ""
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME),
            null, null, null
        )?.use { if (it.moveToFirst()) {
            if (!it.isNull(0)) size = it.getLong(0)
            name = it.getString(1) ?: ""
        } }
        return size to name
    }

    /**
     * Removes only the pending-download keys; per-model digests are kept.
     */
    private fun clearPending() {
        prefs.edit()
            .remove(K_DL_ID).remove(K_DL_MODEL).remove(K_DL_DIGEST).remove(K_DL_SIZE)
            .apply()
    }

    // ---- Norwegian error wording -----------------------------------------------------

    private fun pausedMessage(reason: Int) = when (reason) {
        DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Venter på Wi-Fi …"
        DownloadManager.PAUSED_WAITING_TO_RETRY -> "Nettverksfeil – prøver igjen snart …"
        DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Venter på nettverk …"
        else -> "Satt på pause …"
    }

    /**
     * The named ERROR_ constants are checked first; codes from 400 to 599 are HTTP status codes
     * that DownloadManager reports in the reason column.
     */
    private fun failedMessage(reason: Int) = when (reason) {
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Det er for lite lagringsplass på nettbrettet."
        DownloadManager.ERROR_CANNOT_RESUME,
        DownloadManager.ERROR_HTTP_DATA_ERROR -> "Nedlastingen ble avbrutt av en nettverksfeil. Prøv igjen."
        DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "Ollama-registeret svarte ikke som forventet. Prøv igjen senere."
        DownloadManager.ERROR_FILE_ERROR -> "Klarte ikke å lagre filen."
        in 400..599 -> "Ollama-registeret svarte med feilkode $reason."
        else -> "Nedlastingen feilet (kode $reason)."
    }

    /**
     * Connection failures map to guidance messages; other exceptions, such as the low-storage
     * IOException, keep their own message.
     */
    private fun networkMessage(e: Exception) = when (e) {
        is UnknownHostException,
        is ConnectException ->
            "Fikk ikke kontakt med registry.ollama.ai. Kontroller nettverket – skolenettet kan blokkere adressen."
        is SocketTimeoutException -> "Tidsavbrudd mot registry.ollama.ai. Prøv igjen."
        else -> e.message ?: "Ukjent feil."
    }

    /**
     * Thrown by the workers so cancellation leads to downloadCancelled instead of downloadError.
     */
    private class CancelledException : Exception()

    /**
     * SharedPreferences keys: the first four describe the single pending download, and
     * K_DIGEST_PREFIX plus a model id stores that model's verified digest.
     */
    companion object {
        private const val K_DL_ID = "dl_id"
        private const val K_DL_MODEL = "dl_model"
        private const val K_DL_DIGEST = "dl_digest"
        private const val K_DL_SIZE = "dl_size"
        private const val K_DIGEST_PREFIX = "digest_"
    }
}
