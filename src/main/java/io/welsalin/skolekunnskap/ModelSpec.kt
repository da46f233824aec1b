/*
 * Holds the fixed data for one model: where it is fetched from, the text shown to users, its size,
 * memory needs, file name and context length.
 */
package io.welsalin.skolekunnskap

data class ModelSpec(
    val id: String,
    val ollamaRepo: String,
    val ollamaTag: String,
    val title: String,
    val description: String,
    /** Omtrentlig nedlastingsstørrelse i byte. */
    val approxBytes: Long,
    /** Minste fysiske minne nettbrettet bør ha for å kjøre modellen. */
    val minRamGb: Double,
    /** Filnavn for modellen. */
    val fileName: String,
    /** Kontekstlengde i token. */
    val nCtx: Int,
)
