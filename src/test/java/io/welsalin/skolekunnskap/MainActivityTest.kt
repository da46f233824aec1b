package io.welsalin.skolekunnskap

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each job of the app, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val small = ModelCatalog.byId("llama3.2:1b")!!
    /**
     * The folder that install() links into and whose free space setUp registers.
     */
    private val models = RuntimeEnvironment.getApplication().getExternalFilesDir("models")!!.apply { mkdirs() }
    /** Started on first use, so that a test can install a model before. */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Before fun setUp() {
        Host.startRegistry()
        Host.registerFreeSpace(models)
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
    }

    /**
     * Lists views depth first, each view before its children.
     */
    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
    private fun row(m: ModelSpec) = views(activity.window.decorView.findViewWithTag(m.id)).filterIsInstance<TextView>()
    /**
     * With a model, the search stays inside that model's row, so the first button with the label
     * belongs to it.
     */
    private fun button(label: String, m: ModelSpec? = null) =
        (if (m != null) row(m) else views().filterIsInstance<Button>()).first { it is Button && it.text == label }
    /**
     * performClick returns true only when a click listener ran.
     */
    private fun click(label: String, m: ModelSpec? = null) = assertTrue(button(label, m).performClick())
    /**
     * Buttons are TextViews too, but they come after title, description, size and state, so index
     * 3 is always the state line.
     */
    private fun state(m: ModelSpec) = row(m)[3].text.toString()
    private fun install() = Files.createSymbolicLink(File(models, small.fileName).toPath(), TestModel.file.absoluteFile.toPath())
    /**
     * The "Laster ned" state appears only after the manifest step, so a DownloadManager request
     * exists for deliver to complete.
     */
    private fun downloadQueued() = Host.idleUntil { state(small).startsWith("Laster ned") }

    @Test fun downloadsAModelFromTheRegistry() {
        click("Last ned", small)
        downloadQueued()
        Host.deliver(activity)
        Host.idleUntil { state(small) == "Installert" }
        assertTrue(texts().contains("Modellen er lastet ned og klar til bruk."))
        // A finished download leaves a digest_ key for the model in the prefs.
        assertTrue(activity.getSharedPreferences("skolekunnskap", 0).contains("digest_" + small.id))
        assertTrue(button("Bruk", small).isEnabled)
        assertFalse(button("Last ned", small).isEnabled)
    }

    @Test fun cancelsADownload() {
        click("Last ned", small)
        downloadQueued()
        click("Avbryt", small)
        Host.idleUntil { state(small) == "Ikke lastet ned" }
        assertTrue(texts().contains("Avbrutt."))
        assertTrue(button("Last ned", small).isEnabled)
    }

    @Test fun importsAPickedFile() {
        click("Importer fil", small)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Plays the document picker returning the test model as a file URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(TestModel.file.absoluteFile)))
        Host.idleUntil { state(small) == "Installert" }
        assertTrue(texts().contains("Modellen er importert og klar til bruk."))
    }

    @Test fun deletesAModel() {
        install()
        click("Slett", small)
        assertEquals("Ikke lastet ned", state(small))
        assertFalse(File(models, small.fileName).exists())
    }

    @Test fun usesAModelAndChatsThenStopsALongAnswer() {
        install()
        click("Bruk", small)
        Host.idleUntil { state(small) == "I bruk" }
        // The description in the loaded model's info JSON starts with "llama", and the status line
        // shows it.
        assertTrue(texts().any { it.startsWith("Llama 3.2 (1B) er klar (llama") })

        views().filterIsInstance<EditText>().single().setText("Hva er 2+2?")
        click("Send")
        // The transcript is the only view whose text starts with "Du: ".
        val transcript = views().filterIsInstance<TextView>().first { it.text.startsWith("Du: ") }
        Host.idleUntil { button("Send").isEnabled }
        assertTrue(transcript.text.startsWith("Du: Hva er 2+2?\n\nSkolekunnskap: "))
        // The test model never emits its end token, so the answer runs to MainActivity's cap of
        // 1024 tokens.
        assertTrue(texts().contains("Ferdig etter 1024 token."))

        views().filterIsInstance<EditText>().single().setText("Fortell mer.")
        click("Send")
        val before = transcript.text.length
        // Waits for at least one token past the new prefix, so Stopp lands in the middle of an
        // answer rather than before it.
        Host.idleUntil { transcript.text.length > before + "Du: Fortell mer.\n\nSkolekunnskap: ".length }
        click("Stopp")
        Host.idleUntil { button("Send").isEnabled }
        assertTrue(texts().any { it.startsWith("Stoppet etter ") })
    }

    @Test fun sendingAnEmptyFieldSaysSoAndSendsNothing() {
        // The input field is still empty here, because nothing was typed.
        click("Send")
        assertTrue(texts().contains("Skriv et spørsmål først."))
        assertFalse(texts().any { it.startsWith("Du: ") })
    }
}
