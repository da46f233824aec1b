/*
 * Lists the two downloadable model variants and picks one by id or by the device's memory. The
 * list is ordered from largest to smallest, and recommended depends on that order.
 */
package io.welsalin.skolekunnskap

/**
 * Modellene appen tilbyr. Begge er Llama 3.2.
 */
object ModelCatalog {

    val models = listOf(
        ModelSpec(
            id = "llama3.2",
            ollamaRepo = "library/llama3.2",
            ollamaTag = "latest",
            title = "Llama 3.2 (3B)",
            description = "Samme modell som Skolekunnskap på PC. Best svar, men trenger et nettbrett med minst 6 GB minne.",
            approxBytes = 2_020_000_000L,
            minRamGb = 5.5,
            fileName = "llama3.2-3b.gguf",
            nCtx = 4096,
        ),
        ModelSpec(
            id = "llama3.2:1b",
            ollamaRepo = "library/llama3.2",
            ollamaTag = "1b",
            title = "Llama 3.2 (1B)",
            description = "Mindre og raskere. Passer eldre nettbrett med 3–4 GB minne, men svarer enklere og tar oftere feil.",
            approxBytes = 1_320_000_000L,
            minRamGb = 2.8,
            fileName = "llama3.2-1b.gguf",
            nCtx = 4096,
        ),
    )

    /**
     * Returns null for an unknown or null id.
     */
    fun byId(id: String?): ModelSpec? = models.firstOrNull { it.id == id }

    /** Velger den første modellen nettbrettet har nok minne til, ellers den siste. */
    fun recommended(ramGb: Double): ModelSpec =
        models.firstOrNull { ramGb >= it.minRamGb } ?: models.last()
}
