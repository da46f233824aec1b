/*
 * The app's one screen, built in code: each model of the catalog with its state and buttons, the
 * free space, and a chat with the model in use. It creates ModelStore and LlamaEngine and hands
 * their events, which arrive on worker threads, to the UI thread.
 */
package io.welsalin.skolekunnskap

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var store: ModelStore
    private lateinit var engine: LlamaEngine
    private lateinit var free: TextView
    private lateinit var status: TextView
    private lateinit var transcript: TextView
    private lateinit var input: EditText
    private lateinit var send: Button
    private lateinit var stop: Button
    /**
     * Holds one entry per catalog model, built in onCreate. refresh uses getValue, so it throws if
     * a model has no row.
     */
    private val rows = mutableMapOf<String, ModelRow>()
    /** Progress text of the model whose download, verification or import runs now. */
    private val progress = mutableMapOf<String, String>()
    /**
     * The whole history goes to the engine on each send. An answer is added only when it
     * completes, so an error leaves the question without a reply.
     */
    private val conversation = mutableListOf<ChatMessage>()
    /**
     * Collects the streamed tokens of the current answer. send clears it.
     */
    private val answer = StringBuilder()
    /**
     * True from send until onDone or onError. It disables Send and every Bruk button and enables
     * Stopp.
     */
    private var answering = false
    /**
     * Set only when a load succeeds, and cleared when that model is deleted. A failed load keeps
     * the model that was in use before.
     */
    private var inUse: String? = null
    /**
     * Keeps the chosen model across the picker, because the result arrives in a later callback. It
     * is never cleared.
     */
    private var importFor: ModelSpec? = null

    private class ModelRow(val state: TextView, val buttons: Map<String, Button>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Store events come from worker threads, so each one is posted to the UI thread before
         * onStoreEvent reads or changes the views.
         */
        store = ModelStore(this, getSharedPreferences("skolekunnskap", MODE_PRIVATE)) { name, json ->
            runOnUiThread { onStoreEvent(name, json) }
        }
        engine = LlamaEngine(applicationInfo.nativeLibraryDir, Runtime.getRuntime().availableProcessors())
        /**
         * Fills MemoryInfo in place. totalMem is divided by 1e9, so an 8 GB device gives about 8.0
         * and gets the larger model.
         */
        val memory = ActivityManager.MemoryInfo().also { getSystemService(ActivityManager::class.java).getMemoryInfo(it) }
        val recommended = ModelCatalog.recommended(memory.totalMem / 1e9)

        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        for (m in ModelCatalog.models) {
            // The tag lets a row be found by model id with findViewWithTag.
            val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = m.id; setPadding(0, 16, 0, 16) }
            row.addView(TextView(this).apply { text = m.title; textSize = 20f })
            row.addView(TextView(this).apply { text = m.description })
            val size = "Størrelse: ${FileUtil.formatGb(m.approxBytes)}"
            row.addView(TextView(this).apply { text = if (m == recommended) "$size – anbefalt for dette nettbrettet" else size })
            // The state line is the fourth TextView in the row, after title, description and size.
            val state = TextView(this).also { row.addView(it) }
            val bar = LinearLayout(this).also { row.addView(it) }
            // linkedMapOf keeps this order on screen. refresh finds the buttons by these same
            // labels, so a label must change in both places. Each click runs its action and then
            // refresh, so a delete shows "Ikke lastet ned" at once. Deleting the model in use also
            // unloads it from the engine.
            val buttons = linkedMapOf(
                "Last ned" to { store.startDownload(m) },
                "Avbryt" to { store.cancel() },
                "Importer fil" to { pickFile(m) },
                "Slett" to { store.delete(m); if (inUse == m.id) { engine.unload(); inUse = null } },
                "Bruk" to { use(m) },
            ).mapValues { (label, action) ->
                Button(this).apply { text = label; setOnClickListener { action(); refresh() } }.also { bar.addView(it) }
            }
            rows[m.id] = ModelRow(state, buttons)
            page.addView(row)
        }
        free = TextView(this).also { page.addView(it) }
        status = TextView(this).apply { setPadding(0, 16, 0, 16) }.also { page.addView(it) }
        transcript = TextView(this).also { page.addView(it) }
        input = EditText(this).apply { hint = "Skriv spørsmålet ditt her" }.also { page.addView(it) }
        val chatBar = LinearLayout(this).also { page.addView(it) }
        send = Button(this).apply { text = "Send"; setOnClickListener { send() } }.also { chatBar.addView(it) }
        stop = Button(this).apply { text = "Stopp"; setOnClickListener { engine.stop() } }.also { chatBar.addView(it) }
        setContentView(ScrollView(this).apply { addView(page) })
        /**
         * Sets the first enabled states before any store event arrives.
         */
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Polling runs only while the activity is in the foreground.
        store.resumePolling()
    }

    override fun onPause() {
        super.onPause()
        store.stopPolling()
    }

    override fun onDestroy() {
        super.onDestroy()
        engine.shutdown()
    }

    private fun refresh() {
        // Read once, so all rows judge against the same busy state.
        val busy = store.isBusy
        for (m in ModelCatalog.models) {
            val row = rows.getValue(m.id)
            val installed = store.isInstalled(m)
            // Progress text wins over the installed state while a job runs for that model.
            row.state.text = progress[m.id]
                ?: if (inUse == m.id) "I bruk" else if (installed) "Installert" else "Ikke lastet ned"
            row.buttons.getValue("Last ned").isEnabled = !busy && !installed
            // Cancel takes no model, so it is enabled only on the row with progress or a pending
            // download.
            row.buttons.getValue("Avbryt").isEnabled = progress.containsKey(m.id) || store.pendingModelId == m.id
            row.buttons.getValue("Importer fil").isEnabled = !busy
            row.buttons.getValue("Slett").isEnabled = !busy && installed
            // A model already in use cannot be loaded again, and no model can be loaded while an
            // answer streams.
            row.buttons.getValue("Bruk").isEnabled = installed && !answering && inUse != m.id
        }
        free.text = "Ledig plass: ${FileUtil.formatGb(store.freeBytes())}"
        send.isEnabled = !answering
        stop.isEnabled = answering
    }

    private fun onStoreEvent(name: String, json: JSONObject) {
        // Every event must carry modelId, since getString throws without it.
        val id = json.getString("modelId")
        when (name) {
            "download" -> progress[id] = if (json.getString("status") == "manifest") "Henter modellinformasjon …" else
                "Laster ned: ${FileUtil.formatGb(json.getLong("bytes"))} av ${FileUtil.formatGb(json.getLong("total"))}, " +
                    String.format(Locale.forLanguageTag("nb-NO"), "%.1f MB/s", json.getDouble("bps") / 1e6) +
                    " ${json.getString("label")}".trimEnd()
            "verify" -> progress[id] = "Kontrollerer filen: ${json.getInt("permille") / 10} %"
            "import" -> progress[id] = "Kopierer ${json.getString("name")}: ${FileUtil.formatGb(json.getLong("bytes"))}" +
                json.getLong("total").let { if (it > 0) " av ${FileUtil.formatGb(it)}" else "" }
            else -> {
                // Every other event ends the job. A done or cancel event gets a fixed text, and
                // any other event shows its message, or an empty text if it has none.
                progress.remove(id)
                status.text = when (name) {
                    "downloadDone" -> "Modellen er lastet ned og klar til bruk."
                    "importDone" -> "Modellen er importert og klar til bruk."
                    "downloadCancelled" -> "Avbrutt."
                    else -> json.optString("message")
                }
            }
        }
        refresh()
    }

    private fun pickFile(m: ModelSpec) {
        importFor = m
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_IMPORT
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        val m = importFor
        // A cancelled picker, a missing URI or another request code is ignored without a message.
        if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK && uri != null && m != null) {
            store.importFrom(uri, m)
            refresh()
        }
    }

    private fun use(m: ModelSpec) {
        status.text = "Laster ${m.title} …"
        // Loading runs off the UI thread. The status shows the loading line until a callback
        // replaces it.
        engine.load(store.file(m).path, m.nCtx, object : LlamaEngine.LoadListener {
            override fun onLoaded(infoJson: String) = runOnUiThread {
                inUse = m.id
                // Shows the description from the engine's info JSON, or nothing if it is absent.
                status.text = "${m.title} er klar (${JSONObject(infoJson).optString("description")})."
                refresh()
            }
            override fun onLoadFailed(message: String) = runOnUiThread { status.text = message }
        })
    }

    private fun send() {
        // Trimmed, so a question of spaces only counts as empty.
        val question = input.text.toString().trim()
        if (question.isEmpty()) {
            status.text = "Skriv et spørsmål først."
            return
        }
        input.setText("")
        // Passing a copy means later changes to conversation on the UI thread cannot alter the
        // list the engine reads.
        conversation += ChatMessage("user", question)
        // Tokens are appended after this prefix as they arrive.
        transcript.append("Du: $question\n\nSkolekunnskap: ")
        answer.setLength(0)
        answering = true
        refresh()
        engine.chat(conversation.toList(), MAX_TOKENS, TEMPERATURE, object : LlamaEngine.ChatListener {
            override fun onToken(text: String) = runOnUiThread {
                answer.append(text)
                transcript.append(text)
            }
            override fun onDone(statsJson: String) = runOnUiThread {
                // A stopped answer is kept in the history with the tokens it has so far.
                conversation += ChatMessage("assistant", answer.toString())
                val stats = JSONObject(statsJson)
                // With the test model, an answer that runs to the cap gives "Ferdig etter 1024
                // token."
                status.text = (if (stats.optBoolean("stopped")) "Stoppet" else "Ferdig") +
                    " etter ${stats.optInt("generatedTokens")} token."
                finishAnswer()
            }
            override fun onError(message: String) = runOnUiThread {
                status.text = message
                finishAnswer()
            }
        })
    }

    private fun finishAnswer() {
        // Adds a blank line after the answer before the next "Du:".
        transcript.append("\n\n")
        answering = false
        refresh()
    }

    companion object {
        /**
         * Must match the request code that onActivityResult checks.
         */
        private const val REQUEST_IMPORT = 1
        /**
         * The cap on tokens for each answer.
         */
        private const val MAX_TOKENS = 1024
        private const val TEMPERATURE = 0.7f
    }
}
