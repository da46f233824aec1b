/*
 * Fetches a tag's manifest from the registry over HTTP and scans its layers for the first one
 * whose media type marks it as the model. It checks that layer's digest and returns the digest
 * together with the layer size. blobUrl turns such a digest into the address of the file. A
 * non-200 reply, a missing model layer or a malformed digest each surface as an IOException.
 */
package io.welsalin.skolekunnskap

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Looks up the model layer of a tagged model on Ollama's public registry.
 *
 * Reads the manifest for the tag and returns the digest and size of the
 * model layer, rejecting digests that are not in sha256 form.
 */
object OllamaRegistry {
    /**
     * The registry's base address: the system property skolekunnskap.registry points it elsewhere,
     * such as at the stand-in in stubs/; the public registry otherwise.
     */
    private val BASE: String get() = System.getProperty("skolekunnskap.registry", "https://registry.ollama.ai/v2/")
    private const val MODEL_LAYER = "application/vnd.ollama.image.model"

    /**
     * The digest keeps its "sha256:" prefix, so blobUrl can append it unchanged.
     */
    data class Layer(val digest: String, val size: Long)

    fun fetchModelLayer(repo: String, tag: String): Layer {
        val connection = (URL(BASE + repo + "/manifests/" + tag).openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty(
                "Accept",
                "application/vnd.docker.distribution.manifest.v2+json"
            )
            connection.setRequestProperty("User-Agent", "Skolekunnskap-Android/1.0")
            // Reading responseCode sends the request and may block for up to the timeouts set
            // above.
            val code = connection.responseCode
            if (code != 200) throw IOException("Ollama-registeret svarte " + code + ".")
            val root = JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
            val layers = root.getJSONArray("layers")
            for (i in 0 until layers.length()) {
                val item = layers.getJSONObject(i)
                // Layers of any other media type are skipped, and the first match ends the search.
                if (item.optString("mediaType") == MODEL_LAYER) {
                    val digest = item.getString("digest")
                    // Requires the prefix plus exactly 64 lowercase hex characters, so uppercase
                    // or truncated digests are rejected here.
                    if (!digest.matches(Regex("sha256:[0-9a-f]{64}"))) {
                        throw IOException("Ukjent kontrollsum i manifestet.")
                    }
                    return Layer(digest = digest, size = item.getLong("size"))
                }
            }
            throw IOException("Fant ikke modellfilen i manifestet.")
        } finally {
            // Runs on every exit path, including each throw above.
            connection.disconnect()
        }
    }

    /**
     * Plain concatenation: repo and digest are inserted without escaping.
     */
    fun blobUrl(repo: String, digest: String): String = BASE + repo + "/blobs/" + digest
}
